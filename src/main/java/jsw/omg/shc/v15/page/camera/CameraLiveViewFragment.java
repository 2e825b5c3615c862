/*
 * Shows one IP camera's live stream, or replays a recorded event, on a texture view, with controls
 * for sound, video, snapshots, recording, push-to-talk, door unlock and pan-tilt presets. When the
 * texture's surface becomes available, a short LiveViewThread posts to liveViewHandler. That
 * handler wraps the surface and calls runCameraPlay, which connects, starts the stream or
 * playback, or moves a running stream to the new surface. Camera events arrive through
 * CameraListener and become messages for handler, which updates the status text, arrows, snapshot
 * image, playback clock, sensor list and unlock toasts. newInstance must set the device fields
 * before the view is built; onResume registers the listener and requests the sensor list the
 * preset dialog needs, and onPause stops streaming and the clock.
 */
package jsw.omg.shc.v15.page.camera;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvarel.camera.p2p.extend.Ex_IOCTRLSensorSetup;
import com.fenvarel.camera.p2p.extend.SensorInfo;
import com.fenvarel.enums.CamRecordStatusEnum;
import com.fenvarel.enums.DeviceModelEnum;
import com.fenvarel.enums.GeneralResultEnum;
import com.fenvarel.enums.IpCamCmdEnum;
import com.fenvarel.enums.PlaybackStatusEnum;
import com.fenvarel.event.JswEventInfo;
import com.fenvarel.ifaces.IJswSubDevice;
import com.fenvarel.ifaces.IJswSubDeviceIpCamApi;
import com.fenvarel.ifaces.IJswSubDeviceIpCamObserver;
import com.fenvarel.ifaces.OnCameraListener;
import com.jswutils.CountDownTimer;
import com.jswutils.MLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import jsw.omg.shc.v15.R;
import jsw.omg.shc.v15.gateway.GatewayProxy;
import jsw.omg.shc.v15.utils.Customization;
import jsw.omg.shc.v15.utils.MessageTools;
import jsw.omg.shc.v15.view.ActionBarNormal;
import jsw.omg.shc.v15.view.JswTouchedTextureView;

/**
 * Instances are meant to come from newInstance, which fills camera, camApi, camObserver, mEvent
 * and playMode before any view is built; the view setup reads those fields directly.
 */
public class CameraLiveViewFragment extends Fragment {

	/**
	 * playMode values: MODE_LIVEVIEW streams live and MODE_PLAYBACK replays mEvent. The choice is
	 * made once in newInstance from whether an event was given.
	 */
	public static final int MODE_LIVEVIEW = 0;
	public static final int MODE_PLAYBACK = 1;

	/**
	 * Message.what codes for handler. Camera listener callbacks are turned into these messages so
	 * that the view updates run on the handler's thread.
	 */
	public static final int FETCH_PT_ACTION_CMD = 9;
	public static final int FETCH_CONNECTED = 152;
	public static final int FETCH_DISCONNECTED = 153;
	public static final int FETCH_SNAPSHOT = 2184;
	public static final int ONE_SECOND_UPDATE = 4369;

	/**
	 * Door unlock result codes. The success codes come from onCameraCommandSuccess and the
	 * wrong-password codes from onCameraCommandFail; each pair shares one toast in handler.
	 */
	public static final int UNLOCK_DOOR_01_AUTH_ADMIN_SUCCESS = 4609;
	public static final int UNLOCK_DOOR_02_AUTH_ADMIN_SUCCESS = 4610;
	public static final int UNLOCK_DOOR_01_AUTH_ADMIN_FAIL_WRONG_PASSWORD = 4611;
	public static final int UNLOCK_DOOR_02_AUTH_ADMIN_FAIL_WRONG_PASSWORD = 4612;

	/**
	 * Class name plus the hash in hex, so log lines from two instances can be told apart.
	 */
	private final String TAG = this.getClass().getSimpleName() + "@" + Integer.toHexString(this.hashCode());
	private static final MLog Log = new MLog(true);

	private int playMode = MODE_LIVEVIEW;
	/**
	 * Playback clock: starts at the event's time value and gains 1000 with each ONE_SECOND_UPDATE
	 * message.
	 */
	private long m_timeUTC = 0;
	/**
	 * Becomes true on the first playback snapshot, so the one-second clock is started only once.
	 */
	private boolean bPlaybackStarted = false;

	private IJswSubDevice camera = null;
	private Surface mSurface = null;
	private IJswSubDeviceIpCamApi camApi = null;
	private IJswSubDeviceIpCamObserver camObserver;
	private JswEventInfo mEvent;
	/**
	 * Stored preset positions parsed from the sensor-list response. It stays null until that
	 * response arrives after onResume asks for it.
	 */
	private List<SensorInfo> mSensorList = null;
	/**
	 * Rebuilt on each shortcut tap; the point and cancel handlers close whichever dialog this
	 * field holds at that moment.
	 */
	private Dialog ptzDialog = null;
	/**
	 * Latest frame received as a snapshot result outside live view. doSnapshot saves this frame
	 * because the texture view is not read in playback.
	 */
	private Bitmap lastFrame = null;
	/**
	 * Sound starts muted and video starts on; runCameraPlay overwrites bMuted when streaming
	 * begins.
	 */
	private boolean bMuted = true;
	private boolean bVideoOn = true;

	/**
	 * Current starter thread; startLiveView replaces it each time the surface becomes available.
	 */
	private LiveViewThread mLiveViewThread;

	private ActionBarNormal actionBar;
	private LinearLayout liveviewBackground;
	private LinearLayout liveviewFunctionSet;
	private LinearLayout liveviewInfoSet;
	private LinearLayout liveviewViewArea;
	
	private LinearLayout liveviewSnapshot;
	private LinearLayout liveviewSound;
	private LinearLayout liveviewRecoed;
	private LinearLayout liveviewShortcut;
	private LinearLayout liveviewVideo;
	
	private ImageView pt_arrow_up;
	private ImageView pt_arrow_down;
	private ImageView pt_arrow_left;
	private ImageView pt_arrow_right;
	private ImageView imgRecordNow;
	private ImageView imgTalk;
	private ImageView imgLowSpeed;
	private ImageView imgIntercom;
	private ImageView imgDoorLock1;
	private ImageView imgDoorLock2;
	private ImageView imgVideo;
	private ImageView imgSnapshot;
	private ImageView imgSound;
	private ImageView imgRecord;
	private ImageView imgShortcut;
	private TextView txtCameraName;
	private TextView txtConnectStatus;
	private TextView txtAdjustQualityTips;
	private TextView txtSound;
	private TextView txtVideo;
	private TextView txtSnapshot;
	private TextView txtRecord;
	private TextView txtShortcut;

	private Button btnAdjustQuality;
	private Button btnEditSetting;

	private JswTouchedTextureView displaySurfaceView;
	private ImageView displayImageView;

	private Spinner spinSelectCam;

	/**
	 * Made visible by startLiveView when a surface arrives and streaming is being set up.
	 */
	private LinearLayout mWaitingSnapsoht;

	public interface OnActionListener {
		void onClickEditSetting(@NonNull IJswSubDevice cam);
	}

	private OnActionListener mListener;
	private ClickListener onClickListener = new ClickListener();
	private CameraListener mCameraListener = new CameraListener();
	private SurfaceListener mSurfaceListener = new SurfaceListener();

	/**
	 * Preset slot indices. The same index selects the sensor list entry, the dialog row and the
	 * value sent by savePtConfig or setPtConfig.
	 */
	private static final int POSITION0 = 0;
	private static final int POSITION1 = 1;
	private static final int POSITION2 = 2;

	/**
	 * Shortcut button handler: builds the three-point preset dialog, marks the saved points, and
	 * wires the record, go-to, calibration and cancel actions.
	 */
	private View.OnClickListener btnPtzAdvancedOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 根据 SENSOR 来判断
			if (camApi.getModelHelper().isSupportPTZ_Advanced() && mSensorList == null) {
				Log.w(TAG, "btnPtzOnClickListener, sensor list not ready.");
				return;
			}

			// Text color for the labels of points that already hold a saved position.
			int gotoTextColor = getResources().getColor(R.color.liveviewPtDialogTextSaved);

			ptzDialog = new Dialog(getActivity(), R.style.ptzDialog);
			ptzDialog.setContentView(R.layout.dialog_liveview_ptcontroller);

			ptzDialog.findViewById(R.id.imgRecordPoint1).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					recordPosition(POSITION0);

					if ((ptzDialog != null) && ptzDialog.isShowing()) {
						ptzDialog.dismiss();
					}
				}
			});

			ptzDialog.findViewById(R.id.imgRecordPoint2).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					recordPosition(POSITION1);

					if ((ptzDialog != null) && ptzDialog.isShowing()) {
						ptzDialog.dismiss();
					}
				}
			});

			ptzDialog.findViewById(R.id.imgRecordPoint3).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					recordPosition(POSITION2);

					if ((ptzDialog != null) && ptzDialog.isShowing()) {
						ptzDialog.dismiss();
					}
				}
			});

			// Calibration is offered only on advanced models; on other models the button is
			// hidden.
			if (camApi != null && camApi.getModelHelper().isSupportPTZ_Advanced()) {
				ptzDialog.findViewById(R.id.btnCalibration).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if ((ptzDialog != null) && ptzDialog.isShowing()) {
							ptzDialog.dismiss();
						}

						if (camApi != null) {
							// The command is sent first. The progress dialog only counts time and
							// does not track a reply from the camera.
							camApi.calibrationPT();

							// Non-cancelable, so the user waits out the ten seconds while the
							// camera calibrates.
							final ProgressDialog mpgDialog = new ProgressDialog(getContext(), ProgressDialog.THEME_HOLO_LIGHT);
							mpgDialog.setTitle(getString(R.string.liveview_pt_calibration_tips));
							mpgDialog.setMessage(getString(R.string.liveview_pt_calibration_wait));
							mpgDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							mpgDialog.setMax(10);
							mpgDialog.setProgress(1);
							mpgDialog.setCancelable(false);
							mpgDialog.setProgressNumberFormat(null);
							mpgDialog.setProgressPercentFormat(null);
							mpgDialog.show();

							// Each onTick raises the bar by one from its start of 1 toward the
							// maximum of 10. onFinish closes the dialog whatever the count has
							// reached.
							new CountDownTimer(10 * 1000, 1000) {
								int waitCount = 1;

								@Override
								public void onTick(long millis) {
									waitCount++;
									mpgDialog.setProgress(waitCount);
								}

								@Override
								public void onFinish() {
									mpgDialog.dismiss();
								}
							}.start();
						}
					}
				});
			} else {
				ptzDialog.findViewById(R.id.btnCalibration).setVisibility(View.GONE);
			}

			// An entry's isEnable marks a slot that holds a saved position. The size checks keep a
			// short list from being read past its end, so a list of size 2 styles at most the
			// first two points.
			if (mSensorList != null) {
				Log.i(TAG, "btnPtzOnClickListener: mSensorList.size() = " + mSensorList.size());
				for (int i = 0; i < mSensorList.size(); i++) {
					Log.i(TAG, " - isEnable() = " + mSensorList.get(i).isEnable());
				}

				if (mSensorList.size() > 0) {
					if (mSensorList.get(0).isEnable()) {
						ImageView iv = ptzDialog.findViewById(R.id.ivPtzPoint1);
						iv.setImageResource(R.mipmap.btn_n_home_spoint_liveview);

						TextView tv = ptzDialog.findViewById(R.id.tvPtzPoint1);
						tv.setTextColor(gotoTextColor);
					}
				}

				if (mSensorList.size() > 1) {
					if (mSensorList.get(1).isEnable()) {
						ImageView iv = ptzDialog.findViewById(R.id.ivPtzPoint2);
						iv.setImageResource(R.mipmap.btn_n_home_spoint_liveview);

						TextView tv = ptzDialog.findViewById(R.id.tvPtzPoint2);
						tv.setTextColor(gotoTextColor);
					}
				}

				if (mSensorList.size() > 2) {
					if (mSensorList.get(2).isEnable()) {
						ImageView iv = ptzDialog.findViewById(R.id.ivPtzPoint3);
						iv.setImageResource(R.mipmap.btn_n_home_spoint_liveview);

						TextView tv = ptzDialog.findViewById(R.id.tvPtzPoint3);
						tv.setTextColor(gotoTextColor);
					}
				}
			} else {
				// Without a list, every point is styled as saved, since plain PTZ can go to any
				// slot.
				Log.i(TAG, "btnPtzOnClickListener: mSensorList is null!");
				((ImageView) ptzDialog.findViewById(R.id.ivPtzPoint1)).setImageResource(R.mipmap.btn_n_home_spoint_liveview);
				((TextView) ptzDialog.findViewById(R.id.tvPtzPoint1)).setTextColor(gotoTextColor);
				
				((ImageView) ptzDialog.findViewById(R.id.ivPtzPoint2)).setImageResource(R.mipmap.btn_n_home_spoint_liveview);
				((TextView) ptzDialog.findViewById(R.id.tvPtzPoint2)).setTextColor(gotoTextColor);
				
				((ImageView) ptzDialog.findViewById(R.id.ivPtzPoint3)).setImageResource(R.mipmap.btn_n_home_spoint_liveview);
				((TextView) ptzDialog.findViewById(R.id.tvPtzPoint3)).setTextColor(gotoTextColor);
			}

			ptzDialog.findViewById(R.id.ptzLlGoToPoint1).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Plain PTZ without a list can go to any position. Advanced PTZ goes only to
					// positions the list holds and whose entry is enabled.
					if (camApi.getModelHelper().isSupportPTZ() && mSensorList == null) {
						gotoPosition(POSITION0);
						
						if ((ptzDialog != null) && ptzDialog.isShowing()) {
							ptzDialog.dismiss();
						}
					} else if (camApi.getModelHelper().isSupportPTZ_Advanced() &&
						mSensorList != null && mSensorList.size() > POSITION0 && mSensorList.get(POSITION0).isEnable()) {
						gotoPosition(POSITION0);

						if ((ptzDialog != null) && ptzDialog.isShowing()) {
							ptzDialog.dismiss();
						}
					}
				}
			});

			ptzDialog.findViewById(R.id.ptzLlGoToPoint2).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (camApi.getModelHelper().isSupportPTZ() && mSensorList == null) {
						gotoPosition(POSITION1);
						
						if ((ptzDialog != null) && ptzDialog.isShowing()) {
							ptzDialog.dismiss();
						}
					} else if (camApi.getModelHelper().isSupportPTZ_Advanced() &&
						mSensorList != null && mSensorList.size() > POSITION1 && mSensorList.get(POSITION1).isEnable()) {
						gotoPosition(POSITION1);

						if ((ptzDialog != null) && ptzDialog.isShowing()) {
							ptzDialog.dismiss();
						}
					}
				}
			});

			ptzDialog.findViewById(R.id.ptzLlGoToPoint3).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (camApi.getModelHelper().isSupportPTZ() && mSensorList == null) {
						gotoPosition(POSITION2);
						
						if ((ptzDialog != null) && ptzDialog.isShowing()) {
							ptzDialog.dismiss();
						}
					} else if (camApi.getModelHelper().isSupportPTZ_Advanced() &&
						mSensorList != null && mSensorList.size() > POSITION2 && mSensorList.get(POSITION2).isEnable()) {
						gotoPosition(POSITION2);

						if ((ptzDialog != null) && ptzDialog.isShowing()) {
							ptzDialog.dismiss();
						}
					}
				}
			});

			// Cancel only closes the dialog; nothing is sent to the camera.
			ptzDialog.findViewById(R.id.btnCancelPtzSetting).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if ((ptzDialog != null) && ptzDialog.isShowing()) {
						ptzDialog.dismiss();
					}
				}
			});

			ptzDialog.show();
		}

		private void recordPosition(int position) {
			if (camApi != null) {
				camApi.savePtConfig(position);

				// enable sensor function
				if (mSensorList != null && position < mSensorList.size()) {
					// The local entry is marked enabled so the dialog shows the point as saved on
					// its next opening without a new fetch.
					mSensorList.get(position).enablePosition(true);
				}
			}
		}

		// Moves the camera to the preset slot. Unlike recordPosition, it leaves the local list
		// unchanged.
		private void gotoPosition(int position) {
			if (camApi != null) {
				camApi.setPtConfig(position);
			}
		}
	};

	/**
	 * Push-to-talk: the intercom runs only while the button is held down.
	 */
	private View.OnTouchListener onIntercomTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// ACTION_MASK strips the pointer index, so down and up events still match the cases
			// during multi-touch.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {

				case MotionEvent.ACTION_DOWN:
					imgTalk.setVisibility(View.VISIBLE);
					v.setPressed(true);
					doInterCom(true);
					break;

				case MotionEvent.ACTION_UP:
					imgTalk.setVisibility(View.INVISIBLE);
					v.setPressed(false);
					doInterCom(false);
					break;
			}

			// Returning true consumes the down event, which is what makes this view receive the
			// matching up event.
			return true;
		}
	};

	/**
	 * Stream selector for models that have two cameras.
	 */
	private AdapterView.OnItemSelectedListener spinOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Only a change of index is sent, so a callback that reports the current index sends
			// nothing.
			if ((camApi != null) && (camApi.getCamIndex() != position)) {
				Log.d("LiveView", "Stream Change to cam index=" + position);
				camApi.setCamIndex(position);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * Updated by onRecordStatudChange and starts as UNKNOWN. Because doRecord starts recording
	 * only in IDLE, nothing is recorded until the camera reports a status.
	 */
	CamRecordStatusEnum recordStatus = CamRecordStatusEnum.UNKNOWN;

	/**
	 * One listener serves both the page buttons and the password dialog's OK and Cancel buttons,
	 * dispatching on the view id.
	 */
	private class ClickListener implements View.OnClickListener {

		/**
		 * Remembers which lock button opened the password dialog; OK uses it to choose between
		 * unlockDoor01 and unlockDoor02.
		 */
		@IdRes
		private int cameraDoorLockID = 0;
		private AlertDialog cameraAdminLoginQueryDialog;
		private EditText cameraAdminPasswordField;

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.imgSnapshot:
					doSnapshot(camera);
					break;

				case R.id.imgSound:
					// The flag is toggled first, then passed on; setSoung both sends the new state
					// and redraws the button.
					bMuted = !bMuted;
					setSoung(bMuted);
					break;

				case R.id.imgDoorLock1:
					cameraDoorLockID = R.id.imgDoorLock1;
					// A new dialog is built on each tap, replacing the field and dialog reference
					// that the OK handler reads.
					cameraAdminLoginQueryDialog = setupAdminPswVerifyDialogPhase1();
					cameraAdminLoginQueryDialog.show();
					break;

				case R.id.imgDoorLock2:
					cameraDoorLockID = R.id.imgDoorLock2;
					cameraAdminLoginQueryDialog = setupAdminPswVerifyDialogPhase1();
					cameraAdminLoginQueryDialog.show();
					break;

				case R.id.dialogButtonCancel:
					dismissAdminPswVerifyDialogPhase1();
					break;

				case R.id.dialogButtonOK:
					// Passing the check only means the camera is connected and a password was
					// typed. The camera judges the password, and its reply reaches handler as a
					// granted or rejected toast.
					boolean isSuccess = clickAdminPswVerifyDialogOkChecking();
					if (isSuccess) {
						dismissAdminPswVerifyDialogPhase1();

						if (cameraDoorLockID == R.id.imgDoorLock1) {
							camApi.unlockDoor01(cameraAdminPasswordField.getText().toString());

						} else if (cameraDoorLockID == R.id.imgDoorLock2) {
							camApi.unlockDoor02(cameraAdminPasswordField.getText().toString());
						}
					}
					break;

				case R.id.btnLiveviewEditSetting:
					if (mListener != null) {
						mListener.onClickEditSetting(camera);
					}
					break;

				case R.id.imgRecoed:
					doRecord();
					break;

				case R.id.imgVideo:
					bVideoOn = !bVideoOn;
					setVideo(bVideoOn);
					break;

				default:
					break;
			}
		}

		/**
		 * Returns true only when the camera is connected and the password field holds text; each
		 * failing case shows its own toast. A null field gives false with no toast.
		 */
		private boolean clickAdminPswVerifyDialogOkChecking() {
			boolean ok = false;

			if (!camera.isConnected()) {
				MessageTools.showToast(getContext(), R.string.liveview_tips_no_connection);
			} else {
				if (cameraAdminPasswordField != null) {
					Editable editableAdminCode = cameraAdminPasswordField.getText();
					if (TextUtils.isEmpty(editableAdminCode.toString())) {
						MessageTools.showToast(getContext(), R.string.toast_msg_camera_login_admin_password_wrong);
					} else {
						ok = true;
					}
				}
			}

			return ok;
		}

		/**
		 * Inflates the password layout and routes both of its buttons back to this listener.
		 * setCancelable(false) keeps the back key from closing the dialog, so Cancel is the way
		 * out.
		 */
		private AlertDialog setupAdminPswVerifyDialogPhase1() {
			View dialogView = View.inflate(CameraLiveViewFragment.this.getContext(), R.layout.dialog_camera_admin_password_verification, null);

			cameraAdminPasswordField = dialogView.findViewById(R.id.dialogFieldPassword);

			dialogView.findViewById(R.id.dialogButtonCancel).setOnClickListener(this);
			dialogView.findViewById(R.id.dialogButtonOK).setOnClickListener(this);

			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(CameraLiveViewFragment.this.getContext(), R.style.AppTheme_JswAlertDialog);
			dialogBuilder
					.setView(dialogView)
					.setCancelable(false);

			return dialogBuilder.create();
		}

		/**
		 * Does nothing when no dialog was built, so onStop can call it at any time. It returns
		 * false in every case.
		 */
		private boolean dismissAdminPswVerifyDialogPhase1() {
			if (cameraAdminLoginQueryDialog != null) {
				cameraAdminLoginQueryDialog.dismiss();
			}
			return false;
		}
	}

	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that creates
	 * the fragment. Every camera callback that touches views goes through here.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG, "msg: " + msg);
			switch (msg.what) {
				case FETCH_CONNECTED:
					if (txtConnectStatus != null) {
						txtConnectStatus.setTextColor(getResources().getColor(R.color.liveviewCameraStatusConnected));
						txtConnectStatus.setText(R.string.dashboard_camera_card_status_connected);
					}
					break;

				case FETCH_DISCONNECTED:
					// getActivity is checked because getResources needs a fragment that is
					// attached.
					if (txtConnectStatus != null && getActivity() != null) {
						txtConnectStatus.setTextColor(getResources().getColor(R.color.liveviewCameraStatusDisconnected));
						txtConnectStatus.setText(R.string.dashboard_camera_card_status_disconnected);
					}
					break;

				case FETCH_PT_ACTION_CMD:
					if (msg.obj != null) {
						// Byte 0 picks the arrow, and byte 1 is passed as step, which showPTArrow
						// does not use.
						byte[] pt_action = (byte[]) msg.obj;
						showPTArrow(pt_action[0], pt_action[1]);
					}
					break;

				case FETCH_SNAPSHOT:
					if (displayImageView != null && msg.obj != null) {
						displayImageView.setImageBitmap((Bitmap) msg.obj);
					}

					break;

				// Self-repeating tick: each message adds one second to m_timeUTC, shows the
				// result, and schedules the next message 1000 ms later. With event time T the
				// status shows T+1 s, then T+2 s on the next tick; onPause removes pending
				// messages.
				case ONE_SECOND_UPDATE:
					m_timeUTC += 1000;

					if (txtConnectStatus != null && getActivity() != null) {
						txtConnectStatus.setTextColor(getResources().getColor(R.color.liveviewCameraStatusConnected));
						txtConnectStatus.setText(getString(R.string.playback_playing) + ", " + Customization.parseUtcToString(m_timeUTC, "MM-dd-yyyy HH:mm:ss"));
					}

					handler.sendEmptyMessageDelayed(ONE_SECOND_UPDATE, 1000);
					break;

				case 181: // sensor list response (GET_RF_DEVICE_LIST_RESP)
					Log.i(TAG, "handler: GET_RF_DEVICE_LIST_RESP:");

					if (msg.obj != null) {
						Ex_IOCTRLSensorSetup ex_sensor_setup = new Ex_IOCTRLSensorSetup();
						mSensorList = ex_sensor_setup.getStoredPositionList((byte[]) msg.obj);

						Log.i(TAG, "handler: GET_RF_DEVICE_LIST_RESP: " + " mSensorList.size() = " + mSensorList.size());
					} else {
						Log.i(TAG, "handler: GET_RF_DEVICE_LIST_RESP: msg.obj is null");
					}
					break;

				// The result or error object carried in msg is not read; only the code picks the
				// toast.
				case UNLOCK_DOOR_01_AUTH_ADMIN_SUCCESS:
				case UNLOCK_DOOR_02_AUTH_ADMIN_SUCCESS:
					MessageTools.showToast(getContext(), R.string.liveview_tips_door_lock_granted);
					break;

				case UNLOCK_DOOR_01_AUTH_ADMIN_FAIL_WRONG_PASSWORD:
				case UNLOCK_DOOR_02_AUTH_ADMIN_FAIL_WRONG_PASSWORD:
					MessageTools.showToast(getContext(), R.string.liveview_tips_door_lock_rejected);
					break;
			}
		}
	};

	/**
	 * Also bound to the creating thread's looper. LiveViewThread posts onto it, so the Surface is
	 * built and streaming starts on that thread.
	 */
	private Handler liveViewHandler = new Handler();

	/**
	 * A thread that only posts liveViewRunnalble and ends; the real work runs on liveViewHandler.
	 */
	private class LiveViewThread extends Thread {
		final SurfaceTexture subSurface;

		final Runnable liveViewRunnalble = new Runnable() {
			@Override
			public void run() {
				// Wraps the texture in a Surface that the camera API draws the video into.
				mSurface = new Surface(subSurface);
				runCameraPlay();
			}
		};

		public LiveViewThread(SurfaceTexture surface) {
			subSurface = surface;
		}

		@Override
		public void run() {
			// Removing first keeps this runnable from being queued twice.
			liveViewHandler.removeCallbacks(liveViewRunnalble);
			liveViewHandler.post(liveViewRunnalble);
		}
	}

	/**
	 * Ties streaming to the lifetime of the texture view's surface.
	 */
	private class SurfaceListener implements TextureView.SurfaceTextureListener {

		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
			Log.d(TAG, "onSurfaceTextureAvailable()");
			startLiveView(surface);
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
			Log.d(TAG, "onSurfaceTextureSizeChanged()");
			displaySurfaceView.resetView();
		}

		/**
		 * The camera listener is unregistered before stopping, so no callbacks arrive for a
		 * surface that is gone. Returning false tells TextureView not to release the
		 * SurfaceTexture itself.
		 */
		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			camObserver.removeListener(mCameraListener);

			if (camApi != null && camera.isStreaming()) {
				Log.d(TAG, "Surface Distroyed Stop Stream");
				camApi.stopStream();
				camApi.changeSurface(null);
			}
			return false;
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {

		}
	}

	/**
	 * Receives camera events and hands each one to handler, or to runOnUiThread for the record
	 * icon, instead of touching views directly.
	 */
	private class CameraListener implements OnCameraListener {

		@Override
		public void onRecordStatudChange(CamRecordStatusEnum status) {
			// Stored first, so doRecord sees the new status before the icon is updated.
			recordStatus = status;
			Log.d(TAG, "Record status=" + status.toString());
			if (status == CamRecordStatusEnum.RECORDING) {
				showRecordNow(true);
			} else {
				showRecordNow(false);
			}
		}

		@Override
		public void onFirstVideoFrame() {
			handler.obtainMessage(FETCH_CONNECTED).sendToTarget();
		}

		@Override
		public void onDisconnect(GeneralResultEnum e) {
			handler.obtainMessage(FETCH_DISCONNECTED, e).sendToTarget();
		}

		@Override
		public void onPlaybackStatusChange(PlaybackStatusEnum playbackStatus) {
		}

		@Override
		public void onCameraCommandSuccess(IpCamCmdEnum cmd, Object result) {
			Log.d(TAG, "onCameraCommandSuccess(): to " + camera.getCamDid() + ", cmd=" + cmd);
			// Snapshot results are always shown in displayImageView. Outside live view they also
			// drive the playback clock and update lastFrame.
			if (cmd == IpCamCmdEnum.GET_SNAPSHOT) {
				handler.obtainMessage(FETCH_SNAPSHOT, result).sendToTarget();

				if (playMode != MODE_LIVEVIEW) {

					if (playMode == MODE_PLAYBACK) {

						// The first playback frame starts the clock; later frames only update
						// lastFrame.
						if (bPlaybackStarted == false) {
							bPlaybackStarted = true;

							handler.obtainMessage(ONE_SECOND_UPDATE).sendToTarget();
						}

					}

					lastFrame = (Bitmap) result;
				}
			} else if (cmd == IpCamCmdEnum.FETCH_PT_ACTION_CMD) {
				handler.obtainMessage(FETCH_PT_ACTION_CMD, result).sendToTarget();
			} else if (cmd == IpCamCmdEnum.FETCH_SENSOR_LIST) {
				Log.d(TAG, "IpCamCmdEnum.FETCH_SENSOR_LIST....");

				// 181 is the what code that handler reads as the sensor-list response.
				handler.obtainMessage(181, result).sendToTarget();
			} else if (cmd == IpCamCmdEnum.UNLOCK_DOOR_01) {
				handler.obtainMessage(UNLOCK_DOOR_01_AUTH_ADMIN_SUCCESS, result).sendToTarget();
			} else if (cmd == IpCamCmdEnum.UNLOCK_DOOR_02) {
				handler.obtainMessage(UNLOCK_DOOR_02_AUTH_ADMIN_SUCCESS, result).sendToTarget();
			}
		}

		@Override
		public void onCameraCommandFail(IpCamCmdEnum cmd, GeneralResultEnum err) {
			if (cmd == IpCamCmdEnum.UNLOCK_DOOR_01) {
				handler.obtainMessage(UNLOCK_DOOR_01_AUTH_ADMIN_FAIL_WRONG_PASSWORD, err).sendToTarget();
			} else if (cmd == IpCamCmdEnum.UNLOCK_DOOR_02) {
				handler.obtainMessage(UNLOCK_DOOR_02_AUTH_ADMIN_FAIL_WRONG_PASSWORD, err).sendToTarget();
			}
		}
	}

	/**
	 * Builds the fragment from the device and an optional event. The API and observer are looked
	 * up through GatewayProxy only when cam is not null. A null event selects live view; otherwise
	 * playback starts from the event's time value.
	 */
	public static CameraLiveViewFragment newInstance(IJswSubDevice cam, JswEventInfo event) {
		Bundle args = new Bundle();

		CameraLiveViewFragment fragment = new CameraLiveViewFragment();
		fragment.setArguments(args);
		fragment.camera = cam;
		fragment.mEvent = event;

		if (fragment.camera != null) {
			Log.d(fragment, "Get Camera API=" + cam.getCamDid());
			fragment.camApi = GatewayProxy.getInstance().getIpCamApi(fragment.camera);
			fragment.camObserver = GatewayProxy.getInstance().getIpCamObserver(fragment.camera);
		}

		if (event == null) {
			fragment.playMode = MODE_LIVEVIEW;
		} else {
			fragment.playMode = MODE_PLAYBACK;
			fragment.m_timeUTC = event.getTime().getTime();
		}

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Always uses the portrait layout. Landscape is handled by onConfigurationChanged, which
		// hides panels and resizes the video area instead of loading a new layout.
		View rootView = inflater.inflate(R.layout.fragment_liveview_portrait, container, false);
		initViewIDs(rootView);
		if (playMode == MODE_LIVEVIEW) {
			initViews();
		} else {
			initViewsPlayback();
		}
		return rootView;
	}

	/**
	 * Binds fields only. The surface listener set here is what later starts streaming, through
	 * onSurfaceTextureAvailable.
	 */
	private void initViewIDs(View rootView) {
		actionBar = rootView.findViewById(R.id.actionbar);
		liveviewBackground = rootView.findViewById(R.id.liveviewBackground);
		liveviewInfoSet = rootView.findViewById(R.id.liveviewInfoSet);
		liveviewViewArea = rootView.findViewById(R.id.liveviewViewArea);

		liveviewFunctionSet = rootView.findViewById(R.id.liveviewFunctionsSet);
		liveviewSnapshot = rootView.findViewById(R.id.liveviewSnapshot);
		liveviewSound = rootView.findViewById(R.id.liveviewSound);
		liveviewRecoed = rootView.findViewById(R.id.liveviewRecoed);
		liveviewShortcut = rootView.findViewById(R.id.liveviewShortcut);
		liveviewVideo = rootView.findViewById(R.id.liveviewVideo);
		pt_arrow_up = rootView.findViewById(R.id.imgBtnPtUp);
		pt_arrow_down = rootView.findViewById(R.id.imgBtnPtDown);
		pt_arrow_left = rootView.findViewById(R.id.imgBtnPtLeft);
		pt_arrow_right = rootView.findViewById(R.id.imgBtnPtRight);
		imgRecordNow = rootView.findViewById(R.id.imgRecordNow);
		imgTalk = rootView.findViewById(R.id.imgTalk);
		imgLowSpeed = rootView.findViewById(R.id.imgLowSpeed);
		imgIntercom = rootView.findViewById(R.id.imgIntercom);
		imgDoorLock1 = rootView.findViewById(R.id.imgDoorLock1);
		imgDoorLock2 = rootView.findViewById(R.id.imgDoorLock2);
		imgVideo = rootView.findViewById(R.id.imgVideo);
		imgSnapshot = rootView.findViewById(R.id.imgSnapshot);
		imgSound = rootView.findViewById(R.id.imgSound);
		imgRecord = rootView.findViewById(R.id.imgRecoed);
		imgShortcut = rootView.findViewById(R.id.imgShortcut);
		txtCameraName = rootView.findViewById(R.id.txvCameraName);
		txtConnectStatus = rootView.findViewById(R.id.txvConnectStatus);

		txtAdjustQualityTips = rootView.findViewById(R.id.textAdjustQualityTips);
		txtSound = rootView.findViewById(R.id.txvSound);
		txtVideo = rootView.findViewById(R.id.txvVideo);
		
		btnAdjustQuality = rootView.findViewById(R.id.btnLiveviewAdjustQuality);
		btnEditSetting = rootView.findViewById(R.id.btnLiveviewEditSetting);

		displayImageView = rootView.findViewById(R.id.displayViewSW);
		displaySurfaceView = rootView.findViewById(R.id.displayView);
		displaySurfaceView.setAlpha(1.0f);
		displaySurfaceView.setCamApi(camApi);
		displaySurfaceView.setSurfaceTextureListener(mSurfaceListener);
		displaySurfaceView.setVisibility(View.VISIBLE);


		spinSelectCam = rootView.findViewById(R.id.spinSelectCam);

		mWaitingSnapsoht = rootView.findViewById(R.id.msWaitingSnapsoht);
	}

	@SuppressLint("ClickableViewAccessibility")
	private void initViews() {
		txtCameraName.setText(camera.getName());
		hidePTArrow();
		displayImageView.setVisibility(View.GONE);
		txtAdjustQualityTips.setVisibility(View.INVISIBLE);
		btnAdjustQuality.setVisibility(View.INVISIBLE);

		imgRecordNow.setVisibility(View.INVISIBLE);
		imgTalk.setVisibility(View.INVISIBLE);
		imgLowSpeed.setVisibility(View.INVISIBLE);

		liveviewSnapshot.setVisibility(View.VISIBLE);
		liveviewSound.setVisibility(View.VISIBLE);
		imgIntercom.setVisibility(camApi != null && camApi.isSupportIntercom() ? View.VISIBLE : View.INVISIBLE);
		imgDoorLock1.setVisibility(camApi != null && camApi.getModelHelper().isSupportDoorLock1() ? View.VISIBLE : View.INVISIBLE);
		imgDoorLock2.setVisibility(camApi != null && camApi.getModelHelper().isSupportDoorLock2() ? View.VISIBLE : View.INVISIBLE);
		liveviewVideo.setVisibility(camApi != null && camApi.getModelHelper().isSupportVideoOnOff() ? View.VISIBLE : View.GONE);
		liveviewRecoed.setVisibility(camApi != null && camApi.getModelHelper().isSupportRecordNow() ? View.VISIBLE : View.GONE);
		liveviewShortcut.setVisibility(camApi != null && (camApi.getModelHelper().isSupportPTZ() || camApi.getModelHelper().isSupportPTZ_Advanced()) ? View.VISIBLE : View.GONE);
		// Only DWH and DWS models get the camera selector, though the adapter is attached either
		// way.
		if (camApi != null && (camApi.getDevModel() == DeviceModelEnum.DWH || camApi.getDevModel() == DeviceModelEnum.DWS)) {
			spinSelectCam.setVisibility(View.VISIBLE);
		} else {
			spinSelectCam.setVisibility(View.INVISIBLE);
		}

		ArrayAdapter<CharSequence> adapterSelectCam = ArrayAdapter.createFromResource(getActivity(), R.array.liveview_dwh_camera_selection_list, R.layout.spin_item_custom);
		spinSelectCam.setAdapter(adapterSelectCam);
		spinSelectCam.setOnItemSelectedListener(spinOnItemSelectedListener);

		imgIntercom.setOnTouchListener(onIntercomTouchListener);

		btnAdjustQuality.setOnClickListener(onClickListener);
		btnEditSetting.setOnClickListener(onClickListener);
		imgLowSpeed.setOnClickListener(onClickListener);
		imgSnapshot.setOnClickListener(onClickListener);
		imgSound.setOnClickListener(onClickListener);
		imgDoorLock1.setOnClickListener(onClickListener);
		imgDoorLock2.setOnClickListener(onClickListener);
		imgRecord.setOnClickListener(onClickListener);
		imgVideo.setOnClickListener(onClickListener);

		imgShortcut.setOnClickListener(btnPtzAdvancedOnClickListener);

	}

	@SuppressLint("ClickableViewAccessibility")
	private void initViewsPlayback() {
		actionBar.setTitle(Customization.getPlaybackTitle(mEvent));

		txtCameraName.setText(camApi.getCameraName());
		hidePTArrow();

		txtAdjustQualityTips.setVisibility(View.INVISIBLE);
		btnAdjustQuality.setVisibility(View.INVISIBLE);

		imgRecordNow.setVisibility(View.INVISIBLE);
		imgTalk.setVisibility(View.INVISIBLE);
		imgLowSpeed.setVisibility(View.INVISIBLE);

		liveviewSnapshot.setVisibility(View.VISIBLE);
		liveviewSound.setVisibility(View.VISIBLE);
		imgIntercom.setVisibility(View.INVISIBLE);
		imgDoorLock1.setVisibility(View.INVISIBLE);
		imgDoorLock2.setVisibility(View.INVISIBLE);
		liveviewRecoed.setVisibility(View.GONE);
		liveviewShortcut.setVisibility(View.GONE);
		liveviewVideo.setVisibility(View.GONE);

		spinSelectCam.setVisibility(View.INVISIBLE);

		btnEditSetting.setVisibility(View.INVISIBLE);

		imgSnapshot.setOnClickListener(onClickListener);
		imgSound.setOnClickListener(onClickListener);

	}

	private void hidePTArrow() {
		pt_arrow_up.setVisibility(View.GONE);
		pt_arrow_down.setVisibility(View.GONE);
		pt_arrow_left.setVisibility(View.GONE);
		pt_arrow_right.setVisibility(View.GONE);
	}

	/**
	 * ptCommand values 1 to 4 show the up, down, left or right arrow; any other value leaves all
	 * arrows hidden. step is not used.
	 */
	private void showPTArrow(int ptCommand, int step) {
		pt_arrow_up.setVisibility(View.GONE);
		pt_arrow_down.setVisibility(View.GONE);
		pt_arrow_left.setVisibility(View.GONE);
		pt_arrow_right.setVisibility(View.GONE);

		if (ptCommand == 1)
			pt_arrow_up.setVisibility(View.VISIBLE);
		else if (ptCommand == 2)
			pt_arrow_down.setVisibility(View.VISIBLE);
		else if (ptCommand == 3)
			pt_arrow_left.setVisibility(View.VISIBLE);
		else if (ptCommand == 4)
			pt_arrow_right.setVisibility(View.VISIBLE);

		// hide the arrows again after 0.3 sec
		new CountDownTimer(300, 100) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				hidePTArrow();
			}
		}.start();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		final boolean isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
		final int visibleSetting = isPortrait ? View.VISIBLE : View.GONE;

		WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();

		if (isPortrait) {
			lp.flags = lp.flags & (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			lp.flags = lp.flags | WindowManager.LayoutParams.FLAG_FULLSCREEN;
		}

		getActivity().getWindow().setAttributes(lp);

		actionBar.setVisibility(visibleSetting);
		liveviewInfoSet.setVisibility(visibleSetting);
		liveviewFunctionSet.setVisibility(visibleSetting);

		adjustVideoView(isPortrait);
	}

	/**
	 * Portrait keeps a 16:9 area across the screen width, so 1080 px wide gives 1080*9/16 = 607 px
	 * because integer division drops the .5. Landscape uses the full screen height.
	 */
	private void adjustVideoView(boolean isPortrait) {
		DisplayMetrics ms_displayM = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(ms_displayM);

		ViewGroup.LayoutParams layParams = liveviewViewArea.getLayoutParams();
		layParams.width = ms_displayM.widthPixels;
		layParams.height = isPortrait ? ms_displayM.widthPixels * 9 / 16 : ms_displayM.heightPixels;
		liveviewViewArea.setLayoutParams(layParams);
		liveviewViewArea.invalidate();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		if (isVisibleToUser && getContext() != null) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		}
	}

	/**
	 * Three outcomes. If the camera is not connected, GatewayProxy is asked to connect and nothing
	 * starts. If it is connected and idle with a surface, the listener is registered, sound is
	 * set, and stream or playback starts. Otherwise the listener is re-added and the running
	 * stream is moved to mSurface.
	 */
	private void runCameraPlay() {
		if (camApi != null) {
			if (camera.isConnected()) {
				if (!camera.isStreaming() && mSurface != null) {
					camObserver.addListener(mCameraListener);

					if (playMode == MODE_LIVEVIEW) {
						// In live view one model value starts with sound on and all others start
						// muted; playback always starts with sound on.
						switch (camApi.getModelHelper().getModel()) {
							case 603:
								bMuted = false;
								break;
							default:
								bMuted = true;
								break;
						}
						setSoung(bMuted);
						camApi.startStream(mSurface);
					} else {
						bMuted = false;
						setSoung(bMuted);
						camApi.startPlayback(mEvent, mSurface);
					}
				} else {
					if (camApi != null) {
						Log.d(TAG, "Change surface");
						camObserver.addListener(mCameraListener);
						camApi.changeSurface(mSurface);
					}
				}
			} else {
				Log.d(TAG, "Connect to Cam");
				// Only a connection is requested here; this call does not retry streaming itself.
				GatewayProxy.getInstance().setIpCamConnect(camera);
			}
		}
	}

	private void showRecordNow(final boolean recording) {
		// Called from camera callbacks, so the view change is posted to the UI thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				imgRecordNow.setVisibility(recording ? View.VISIBLE : View.INVISIBLE);
			}
		});
	}

	/**
	 * The label names the action the next tap performs: when muted, the unmute text is shown, and
	 * the reverse when sound is on. When camApi is null, nothing is sent and the button is left as
	 * it was.
	 */
	private void setSoung(boolean muted) {
		if (camApi != null) {
			camApi.setMute(muted);
			if (muted) {
				imgSound.setBackground(getResources().getDrawable(R.drawable.btn_selector_muted));
				txtSound.setText(R.string.liveview_btn_unmute);
			}
			else {
				imgSound.setBackground(getResources().getDrawable(R.drawable.btn_selector_unmuted));
				txtSound.setText(R.string.liveview_btn_mute);
			}
		}
	}

	/**
	 * Unlike the sound button, the label here names the current state.
	 */
	private void setVideo(boolean videoOn) {
		if (camApi != null) {
			camApi.setVideoOn(videoOn);
			if(videoOn) {
				imgVideo.setBackground(getResources().getDrawable(R.drawable.btn_selector_video_on));
				txtVideo.setText(R.string.liveview_btn_video_on);				
			}
			else {
				imgVideo.setBackground(getResources().getDrawable(R.drawable.btn_selector_video_off));
				txtVideo.setText(R.string.liveview_btn_video_off);
			}
		}
	}

	/**
	 * Only IDLE starts recording. RECORDING, FORMATING and NO_SDCARD each show a toast, and any
	 * other status, including the initial UNKNOWN, does nothing.
	 */
	private void doRecord() {

		if (recordStatus != CamRecordStatusEnum.IDLE) {
			if (recordStatus == CamRecordStatusEnum.RECORDING) {
				MessageTools.showToast(getContext(), R.string.liveview_tips_sdcard_recording);
			} else if (recordStatus == CamRecordStatusEnum.FORMATING) {
				MessageTools.showToast(getContext(), R.string.liveview_tips_sdcard_formating);
			} else if (recordStatus == CamRecordStatusEnum.NO_SDCARD) {
				MessageTools.showToast(getContext(), R.string.liveview_tips_no_sdcard);
			}
		} else {
			camApi.startRecord();
		}
	}

	/**
	 * Saves the current frame as a JPEG in the folder from Customization, then has the media
	 * scanner index the file so gallery apps can see it.
	 */
	private void doSnapshot(IJswSubDevice mCamera) {
		File dir = Customization.createScreenShotFile(mCamera);
		if (!dir.exists()) {
			try {
				// Only a SecurityException stops here. A folder that could not be made shows up
				// later as a failed write and the fail toast.
				dir.mkdirs();
			} catch (SecurityException e) {
				Log.d(TAG, "Fail to create folder");
				return;
			}
		}

		boolean bSucc = false;
		String strPicPath = dir.getAbsoluteFile().toString();
		String fileName = strPicPath + "/" + getFileNameWithTime();
		Bitmap frame = null;
		// Live view reads the texture view's current pixels. Playback uses lastFrame, which stays
		// null until a snapshot result arrives; while it is null, nothing is saved and no toast is
		// shown.
		if (playMode == MODE_LIVEVIEW) {
			frame = displaySurfaceView.getBitmap();
		} else {
			frame = lastFrame;
		}

		if (frame != null) {
			bSucc = saveImage(fileName, frame);
			MessageTools.showToast(getContext(), bSucc ? R.string.liveview_snapshot_save_success : R.string.liveview_snapshot_save_fail);
		}

		if (bSucc) {
			MediaScannerConnection.scanFile(getContext(), new String[]{fileName}, null, new MediaScannerConnection.OnScanCompletedListener() {
				public void onScanCompleted(String path, Uri uri) {
					System.out.println("ExternalStorage Scanned" + path + "\nuri=" + uri);
				}
			});
		}
	}

	/**
	 * Builds yyyyMMdd_HHmmss_millis.jpg from the current local time. Month, day, hour, minute and
	 * second are zero-padded to two digits but milliseconds are not, so 7 ms gives "_7.jpg" and
	 * 250 ms gives "_250.jpg". The month has 1 added because Calendar counts months from 0.
	 */
	public static String getFileNameWithTime() {
		Calendar c = Calendar.getInstance();
		int mYear = c.get(Calendar.YEAR);
		int mMonth = c.get(Calendar.MONTH) + 1;
		int mDay = c.get(Calendar.DAY_OF_MONTH);
		int mHour = c.get(Calendar.HOUR_OF_DAY);// 24小时制
		int mMinute = c.get(Calendar.MINUTE);
		int mSec = c.get(Calendar.SECOND);
		int mMilliSec = c.get(Calendar.MILLISECOND);

		StringBuffer sb = new StringBuffer();
		// 以日期+时间作文件名
		sb.append(mYear);
		if (mMonth < 10)
			sb.append('0');
		sb.append(mMonth);
		if (mDay < 10)
			sb.append('0');
		sb.append(mDay);
		sb.append('_');
		if (mHour < 10)
			sb.append('0');
		sb.append(mHour);
		if (mMinute < 10)
			sb.append('0');
		sb.append(mMinute);
		if (mSec < 10)
			sb.append('0');
		sb.append(mSec);
		sb.append("_");
		sb.append(mMilliSec);
		sb.append(".jpg");
		return sb.toString();
	}

	/**
	 * Returns true only when the stream opened and compress, flush and close all finished; a null
	 * or empty name gives false.
	 */
	private boolean saveImage(String fileName, Bitmap frame) {
		boolean bErr = false;
		FileOutputStream out = null;

		try {
			if (fileName != null && fileName.length() > 0) {
				try {
					out = new FileOutputStream(fileName);
				} catch (Exception fileerr) {
					// A failure to open leaves out null and skips the write, so finally has
					// nothing to close.
					bErr = true;
					Log.d(TAG, "Save image fail =" + fileerr.getMessage());
				}

				if (!bErr) {
					// Writes a JPEG at quality 80 out of 100.
					frame.compress(Bitmap.CompressFormat.JPEG, 80, out);
					out.flush();
					out.close();
				}
			} else {
				Log.d(TAG, "Save image name =" + fileName);
				return false;
			}
		} catch (Exception e) {
			bErr = true;
			Log.d(TAG, "Save image fail =" + e.getMessage());
			return false;
		} finally {
			// On success the stream was already closed above, so finally closes it only after an
			// error.
			if (bErr) {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return !bErr;
	}

	/**
	 * Each press and each release starts its own thread, so the camera call does not block the
	 * touch handler.
	 */
	public void doInterCom(final boolean on) {
		if (on) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					camApi.startIntercom();
				}
			}).start();
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					camApi.stopIntercom();
				}
			}).start();
		}
	}

	/**
	 * Shows the waiting view, ends any earlier starter thread still running, and starts a new one
	 * for this surface.
	 */
	private void startLiveView(SurfaceTexture surface) {
		mWaitingSnapsoht.setVisibility(View.VISIBLE);
		stopLiveView();
		mLiveViewThread = new LiveViewThread(surface);
		mLiveViewThread.start();
	}

	private void stopLiveView() {
		// interrupt only flags the thread; a post it has already made still runs.
		if (mLiveViewThread != null && mLiveViewThread.isAlive()) {
			mLiveViewThread.interrupt();
			mLiveViewThread = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		// Sized for portrait, since onPause locks portrait and the page resumes in it.
		adjustVideoView(true); // by default, portrait mode

		if (camApi != null) {
			Log.d(TAG, "Reset Camera listener DID=" + camera.getCamDid());
			// The listener is added before the sensor list is requested, because the answer comes
			// back through mCameraListener as what code 181.
			camObserver.addListener(mCameraListener);
			camApi.setCamIndex(0);
			if (camApi.getModelHelper().isSupportPTZ_Advanced()) {
				Log.d(TAG, "camApi.fetchSensorList()....");
				camApi.fetchSensorList();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stops the playback clock, which otherwise keeps re-posting itself after the page leaves.
		handler.removeMessages(ONE_SECOND_UPDATE);
		if (camApi != null) {

			if (playMode == MODE_LIVEVIEW) {
				camApi.stopStream();
			} else {
				camApi.stopPlayback();
			}
		}

		// Leaves the activity in portrait without fullscreen for whatever page is shown next.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
		lp.flags = lp.flags & (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getActivity().getWindow().setAttributes(lp);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Closes a password dialog left open, so it does not outlive the page.
		onClickListener.dismissAdminPswVerifyDialogPhase1();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Detaches the listener, so the texture view no longer calls into this fragment.
		displaySurfaceView.setSurfaceTextureListener(null);
	}

	private boolean isTablet() {
		// True for the large and extra-large screen size buckets.
		return (getContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * The listener receives the camera when edit-setting is tapped; with none set, the tap does
	 * nothing.
	 */
	public void setOnActionListener(OnActionListener listener) {
		mListener = listener;
	}
}
