/*
 * Shows the pairing guide for one sensor type and forwards the user's choice to a listener. The
 * type, name and location come from newInstance and are also saved in the argument bundle, which
 * onCreate reads back. onCreateView inflates the layout and initViewIDs finds the views. initViews
 * then fills the image, the second tip and the action bar title from the type, and attaches one
 * AddSensorOnClickListener to the pair button, the cancel button and the action bar. Pair, cancel
 * and help each pass the type, name and location to OnActionListener, which onDestroy clears.
 */
package jsw.omg.shc.v15.page.adding;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvarel.enums.JswSubDeviceModelEnum;
import com.jswutils.MLog;

import jsw.omg.shc.v15.R;
import jsw.omg.shc.v15.page.transformer.TransformerFragment;
import jsw.omg.shc.v15.view.ActionBarNormal;

public class SensorWizardGuideLineFragment extends Fragment implements TransformerFragment.KeyEventListener
{
	private static final MLog Log = new MLog(true);
	private final String TAG = this.getClass().getSimpleName() + "@" + Integer.toHexString(this.hashCode());


	/**
	 * Drives the switch in initViews and is passed unchanged to every listener callback.
	 */
	private JswSubDeviceModelEnum mSensorType;
	private String mSensorName;
	
	private ActionBarNormal actionbar;
	private View addSensorGuide;
	private View addSensorButtonPair;
	private View addSensorButtonCancel;

	private TextView guideTip1;
	private TextView guideTip2;
	private TextView guideTip3;

	private String mSensorLocation;

	
	/**
	 * Type name appended to the action bar title. Every branch of the switch in initViews sets it.
	 */
	private String pairTypeString;

	private AddSensorOnClickListener addSensorOnClickListener;

	private OnActionListener mListener;


	/**
	 * Arguments are stored in fields and in the argument bundle, from which onCreate reads them
	 * back when the framework recreates the fragment. mSensorType must be non-null, because
	 * initViews switches on it and switching on a null enum throws NullPointerException.
	 */
	public static SensorWizardGuideLineFragment newInstance(JswSubDeviceModelEnum addSensorType, String sensorName, String sensorLocation)
	{
		SensorWizardGuideLineFragment fragment = new SensorWizardGuideLineFragment();
		fragment.mSensorType = addSensorType;
		fragment.mSensorName = sensorName;
		fragment.mSensorLocation = sensorLocation;
		Bundle args = new Bundle();
		// The keys "type", "name" and "location" must match the reads in onCreate, or a recreated
		// fragment loses its state.
		args.putSerializable("type", addSensorType);
		args.putString("name", sensorName);
		args.putString("location", sensorLocation);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Public no-argument constructor so the framework can recreate the fragment, which then gets
	 * its state only from the arguments bundle.
	 */
	public SensorWizardGuideLineFragment()
	{
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without arguments, the fields keep what newInstance set, or stay null if the fragment
		// was built with the plain constructor.
		if (getArguments() != null)
		{
			mSensorType = (JswSubDeviceModelEnum) getArguments().getSerializable("type");
			mSensorName = getArguments().getString("name");
			mSensorLocation = getArguments().getString("location");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_sensor_wizard_guide_line, container, false);

		// Order matters: initViews uses the views that initViewIDs looks up.
		initViewIDs(rootView);
		initViews();

		return rootView;
	}


	private void initViewIDs(View rootView)
	{
		actionbar = rootView.findViewById(R.id.actionbar);
		// A boolean resource decides whether the action bar's right icon is visible.
		if (getResources().getBoolean(R.bool.config_jsw_youtube_help_entrance_icon))
		{
			actionbar.setRightIconVisibility(View.VISIBLE);
		}
		else
			actionbar.setRightIconVisibility(View.INVISIBLE);


		addSensorGuide = rootView.findViewById(R.id.addSensorGuide);
		addSensorButtonPair = rootView.findViewById(R.id.addSensorButtonPair);
		addSensorButtonCancel = rootView.findViewById(R.id.addSensorButtonCancel);

		guideTip1 = rootView.findViewById(R.id.guideTip1);
		guideTip2 = rootView.findViewById(R.id.guideTip2);
		guideTip3 = rootView.findViewById(R.id.guideTip3);

	}

	private void initViews()
	{
		// Switching on a null mSensorType throws NullPointerException before any view is filled.
		// The two sirens share the plug-adaptor tip, and five types share the remove-plastic tip.
		switch (mSensorType)
		{
			// The layout's addSensorGuide view must be an ImageView, or each cast below throws
			// ClassCastException.
			case SIREN_INDOOR:
				((ImageView)this.addSensorGuide).setImageResource(R.mipmap.image_connect_indoorsiren_adddevice);
				guideTip2.setText(getString(R.string.pair_device_class_sensor_tips_plug_adaptor));
				pairTypeString = getString(R.string.add_device_sensor_title_siren_In);
				break;
			case SIREN_OUTDOOR:
				((ImageView)this.addSensorGuide).setImageResource(R.mipmap.image_connect_outdoorsiren_adddevice);
				guideTip2.setText(getString(R.string.pair_device_class_sensor_tips_plug_adaptor));
				pairTypeString = getString(R.string.add_device_sensor_title_siren_Out);
				break;
			case POWER_SWITCH:
				((ImageView)this.addSensorGuide).setImageResource(R.mipmap.image_connect_power_adddevice);
				guideTip2.setText(getString(R.string.pair_device_class_sensor_tips_power_switch));
				pairTypeString = getString(R.string.add_device_sensor_title_power);
				break;
			case MOTION_SENSOR:
				((ImageView)this.addSensorGuide).setImageResource(R.mipmap.image_connect_pir_adddevice);
				guideTip2.setText(getString(R.string.pair_device_class_sensor_tips_remove_plastic));
				pairTypeString = getString(R.string.add_device_sensor_title_pir);
				break;
			case SMOKE_SENSOR:
				((ImageView)this.addSensorGuide).setImageResource(R.mipmap.image_connect_smoke_adddevice);
				guideTip2.setText(getString(R.string.pair_device_class_sensor_tips_insert_battery));
				pairTypeString = getString(R.string.add_device_sensor_title_smoke);
				break;
			case DOOR_SENSOR:
				((ImageView)this.addSensorGuide).setImageResource(R.mipmap.image_connect_mag_adddevice);
				guideTip2.setText(getString(R.string.pair_device_class_sensor_tips_remove_plastic));
				pairTypeString = getString(R.string.add_device_sensor_title_mag);
				break;
			case REMOTE_KEY:
				((ImageView)this.addSensorGuide).setImageResource(R.mipmap.image_connect_remote_adddevice);
				guideTip2.setText(getString(R.string.pair_device_class_sensor_tips_remove_plastic));
				pairTypeString = getString(R.string.add_device_sensor_title_remote);
				break;
			case WATER_LEVEL:
				((ImageView)this.addSensorGuide).setImageResource(R.mipmap.image_connect_water_adddevice);
				guideTip2.setText(getString(R.string.pair_device_class_sensor_tips_remove_plastic));
				pairTypeString = getString(R.string.add_device_sensor_title_water);
				break;
			case KEYPAD_JSW:
				((ImageView)this.addSensorGuide).setImageResource(R.mipmap.image_connect_keypad_adddevice);
				guideTip2.setText(getString(R.string.pair_device_class_sensor_tips_remove_plastic));
				pairTypeString = getString(R.string.add_device_sensor_title_keypad);
				break;
			// These types get no image, tip or title suffix.
			case TEMPERATURE:
			case ACCELERO_METER:
			case IPCAM:
				pairTypeString = "";
				break;
			// Any other type gets the literal suffix "default", so for example the title becomes
			// the action word followed by "default".
			default:
				pairTypeString = "default";
				break;
		}



		// Title is the action word, a space, then the type name.
		actionbar.setTitle(getString(R.string.pair_device_action_add) + " " + pairTypeString);

		// One listener instance serves both buttons, told apart by view id, and also receives the
		// action bar callbacks.
		addSensorOnClickListener = new AddSensorOnClickListener();
		actionbar.setActionListener(addSensorOnClickListener);

		addSensorButtonPair.setOnClickListener(addSensorOnClickListener);
		addSensorButtonCancel.setOnClickListener(addSensorOnClickListener);

	}

	@Override
	public void onResume()
	{
		super.onResume();
	
	}

	@Override
	public void onPause()
	{
		super.onPause();
		
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Once this is cleared, clicks reach no one, so every call site checks for null.
		mListener = null;

	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		return false;
	}
	
	@Override
	public boolean onBackPressed()
	{
		return false;
	}

	public void setOnActionListener(OnActionListener listener)
	{
		mListener = listener;
	}

	/**
	 * Each callback receives the same three values the fragment was created with.
	 */
	public interface OnActionListener
	{
		public void onClickToWizardPair(JswSubDeviceModelEnum sensorType, @NonNull String sensorName, String sensorLocation); // 显示Pair界面
		public void onClickCancelToWizardHome(@NonNull JswSubDeviceModelEnum sensorType, @NonNull String sensorName, String sensorLocation); // 返回WizardHome界面
		public void onClickHelp(@NonNull JswSubDeviceModelEnum sensorType, @NonNull String sensorName, String sensorLocation); // 显示帮助界面
	}
	
	private class AddSensorOnClickListener implements View.OnClickListener, ActionBarNormal.ActionListener{

		@Override
		public void onClick(View v)
		{
			// Dispatch is by view id, and clicks from any other view are ignored.
			switch (v.getId())
			{
				case R.id.addSensorButtonPair:
					if (mListener != null) {
						mListener.onClickToWizardPair(mSensorType, mSensorName, mSensorLocation);
					}
					break;

				case R.id.addSensorButtonCancel:
					if (mListener != null) {
						mListener.onClickCancelToWizardHome(mSensorType, mSensorName, mSensorLocation);
					}
					break;
					
				default:
					break;
			}
		}

		@Override
		public void onClickLeftButton() {

		}

		@Override
		public void onClickRightButton() {
			// The help callback carries the same type, name and location as pair and cancel.
			if (mListener != null) {
				mListener.onClickHelp(mSensorType, mSensorName, mSensorLocation);
			}
		}
	}


	/**
	 * One constant per guide type plus NONE.
	 */
	public enum HELP {
		NONE,
		POWER_SWITCH,
		INDOOR_SIREN,
		OUTDOOR_SIREN,
		PIR,
		SMOKE,
		REMOTE,
		MAG,
		WATER_DETECTOR,
		KEYPAD
	}
}
