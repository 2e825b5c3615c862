/*
 * Starts the gateway session and shows the main fragment. onCreate saves any gateway details from
 * the launch intent to shared preferences and reads them back. It then registers itself as host
 * listener of the GatewayProxy singleton, starts the proxy, and adds the TransformerFragment
 * unless one survived a recreation. Back presses, key events and alarms are passed to that
 * fragment, and login failures are shown as dialogs. A successful login polls for the push
 * registration id and then maps the gateway. The proxy is stopped only when the activity is
 * finishing.
 */
package jsw.omg.shc.v15;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.fenvarel.enums.GeneralResultEnum;
import com.jswutils.MLog;

import jsw.omg.shc.v15.gateway.GatewayProxy;
import jsw.omg.shc.v15.gcmlabs.ServerUtilities;
import jsw.omg.shc.v15.page.transformer.TransformerFragment;

/**
 * The start. The launch intent carries the gateway's "did", "name" and "password"; they are kept,
 * so that the push notification, which carries none, opens the same gateway.
 */
public class MainActivity extends AppCompatActivity implements GatewayProxy.HostListener {
    private static final String TAG = "MainActivity";
    private static final MLog Log = new MLog(true);
    private static final String TAG_TRANSFORMER = "transformer";

    private final Handler mHandler = new Handler();
    private TransformerFragment mTransformer;
    private String mDid;
    private String mName;
    /**
     * Counts the checks made by mMapGateway; it is reset on each successful login.
     */
    private int mMappingTries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        SharedPreferences sp = getSharedPreferences("shell_gateway", MODE_PRIVATE);
        // Without a "did" extra, the values saved by an earlier launch are used, or the defaults
        // given below.
        if (intent.hasExtra("did")) {
            sp.edit().putString("did", intent.getStringExtra("did")).putString("name", intent.getStringExtra("name"))
                    .putString("password", intent.getStringExtra("password")).apply();
        }
        mDid = sp.getString("did", "");
        mName = sp.getString("name", "");
        Log.d(TAG, "onCreate(): " + mDid + ", " + mName);

        GatewayProxy proxy = GatewayProxy.getInstance();
        proxy.setHostListener(this);
        proxy.start(mDid, mName, sp.getString("password", ""));

        // After a recreation the fragment manager already holds the fragment under its tag, so
        // looking it up first avoids adding a second copy.
        mTransformer = (TransformerFragment) getSupportFragmentManager().findFragmentByTag(TAG_TRANSFORMER);
        if (mTransformer == null) {
            mTransformer = TransformerFragment.newInstance(mName);
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, mTransformer, TAG_TRANSFORMER).commit();
        }
        ServerUtilities.getInstance().registerGCM(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending mapping retries so that the runnable cannot run after the activity is
        // destroyed.
        mHandler.removeCallbacksAndMessages(null);
        // isFinishing is false on a configuration change, so the session keeps running across
        // recreations.
        if (isFinishing()) {
            GatewayProxy.getInstance().setHostListener(null);
            GatewayProxy.getInstance().stop();
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment handles the press first; the activity handles it only when the fragment
        // returns false.
        if (!mTransformer.onBackPressed()) super.onBackPressed();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return mTransformer.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    /** Maps the gateway to this phone on the push server once the push registration id is known. */
    private final Runnable mMapGateway = new Runnable() {
        @Override
        public void run() {
            // Checks at most 30 times, about a second apart. The first run raises the counter to
            // 1; once it reaches 30, no further retry is posted.
            if (ServerUtilities.regId.isEmpty()) {
                if (++mMappingTries < 30) mHandler.postDelayed(this, 1000);
                return;
            }
            Log.d(TAG, "registerAllDevice(): " + ServerUtilities.getInstance().registerAllDevice(mDid, mName));
        }
    };

    @Override
    public void onLoginResult(GeneralResultEnum error) {
        // A null error means the login succeeded.
        if (error == null) {
            mMappingTries = 0;
            mHandler.post(mMapGateway);
            return;
        }
        // A finishing activity shows no dialog.
        if (isFinishing()) return;
        // Any error other than AUTH_FAIL or TOO_MUCH_USERS is reported as no connection.
        int message = error == GeneralResultEnum.AUTH_FAIL ? R.string.shell_login_wrong_password
                : error == GeneralResultEnum.TOO_MUCH_USERS ? R.string.shell_login_too_many_users
                : R.string.shell_login_no_connection;
        new AlertDialog.Builder(this)
                .setTitle(R.string.shell_login_failed)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @Override
    public void onAlarmOn() {
        mTransformer.showAlarm();
    }

    @Override
    public void onAlarmOff() {
        mTransformer.closeAlarm();
    }
}
