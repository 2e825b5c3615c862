/*
 * Registers this app and its devices with the push server over HTTP GET. registerGCM stores the
 * context and the GCM registration ID; if an ID is already present it calls registClient at once,
 * and otherwise GCM registration later ends in GCMIntentService.onRegistered, which calls
 * registClient. registClient and registerAllDevice build query strings, and getServerRequest sends
 * them on a background RequestTask that retries until the reply holds the expected marker. The
 * single instance, its context and the static regId are shared state, so registerGCM must run
 * before any other call that needs the context.
 */
package jsw.omg.shc.v15.gcmlabs;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

import com.google.android.gcm.GCMRegistrar;
import com.jswutils.MLog;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public final class ServerUtilities {
    private static final MLog Log = new MLog(true);
    private static final String TAG = ServerUtilities.class.getSimpleName();

    private static ServerUtilities uniqInstance = null;
    private Context mContext;
    public static String regId = "";

    /**
     * Lazy singleton; synchronized so two threads cannot each create an instance.
     */
    public static synchronized ServerUtilities getInstance() {
        if (uniqInstance == null) {
            uniqInstance = new ServerUtilities();
        }
        return uniqInstance;
    }

    private ServerUtilities() { }

    public class RequestTask extends AsyncTask<String, String, String> {
        /**
         * The hash code keeps log lines from concurrent tasks apart.
         */
        private final String TAG = ServerUtilities.TAG + "@" + getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
        public static final String OMG_REG_CLIENT = "reg_client";
        public static final String OMG_REG_MAPPING = "reg_mapping";

        public static final int RETRY_COUNT = 3;

        @Override
        protected String doInBackground(String... params) {
            // params[0] picks the request kind and params[1] is the full URL. There are up to
            // RETRY_COUNT (3) attempts, and an unknown kind breaks out at once and returns null.
            for (int i = 0; i < RETRY_COUNT; i++) {
                if (OMG_REG_CLIENT.equals(params[0])) {
                    String result = invokeRequest(params[1]);
                    if (result != null && (result.contains("Success"))) {
                        return result;
                    }
                } else if (OMG_REG_MAPPING.equals(params[0])) {
                    String result = invokeRequest(params[1]);
                    // "Wrong DID" is treated as a final answer, so it is returned rather than
                    // retried.
                    if ((result != null && (result.contains("mapping is OK")) ||
                      (result != null && (result.contains("Wrong DID"))))) {
                        return result;
                    }
                } else {
                    break;
                }
            }
            // Null after three attempts without a matching reply, or for an unknown request kind.
            return null;
        }

        @Override
        protected void onProgressUpdate(String... result) {
        }

        @Override
        protected void onPostExecute(String result) {
        }

        /**
         * Returns the body as UTF-8 text, null when the response has no entity, or the exception's
         * text on failure; doInBackground checks that text like any other reply.
         */
        private String invokeRequest(String req) {
            String resp = null;
            try {
                Log.i(TAG, "req=" + req);

                HttpGet httpget = new HttpGet(req);
                HttpClient httpclient = new DefaultHttpClient();
                HttpResponse response = httpclient.execute(httpget);
                HttpEntity resEntityGet = response.getEntity();

                if (resEntityGet != null) {
                    resp = EntityUtils.toString(resEntityGet, "utf-8");
                    Log.i(TAG, "resp=" + resp);
                }
            } catch (Exception e) {
                resp = e.toString();
            }
            return resp;
        }
    }

    public void getServerRequest(String option, String argument) throws IOException {
        // The argument must already be a query string; it is appended after "?" unchanged.
        String query = CommonUtilities.SERVER_URL + "/apns.php?" + argument;
        RequestTask request = new RequestTask();
        // Returns at once; the request runs on the task's background thread, and its reply is not
        // passed back to the caller.
        request.execute(option, query);
    }

    /**
     * Tries the telephony device ID first, then the Wi-Fi MAC address, and returns an empty string
     * when neither yields text. It reads mContext, so registerGCM must have set it.
     */
    private String getUniqueId() {
        String cuid = "";
        String id;
        TelephonyManager telephonyMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyMgr != null) {
            id = telephonyMgr.getDeviceId();
            if ((id != null) && id.length() > 0) {
                Log.d(TAG, "Get Telephone id =" + id);
                return id;
            }
        }

        WifiManager wifimanager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        if (wifimanager != null) {
            WifiInfo winfo = wifimanager.getConnectionInfo();
            if (winfo != null) {
                id = winfo.getMacAddress();
                if (id != null && id.length() > 0) {
                    Log.d(TAG, "Get Mac Address =" + id);
                    return id;
                }
            }
        }
        return cuid;
    }

    public boolean registerAllDevice(String did, String alias) {
        boolean result = false;
        String cuid = getUniqueId();
        // Without an ID, no request is sent and false is returned. True only means the request was
        // queued, not that the server accepted it.
        if (cuid.length() > 0) {
            String req = "cmd=reg_mapping" + "&token=" + regId + "&did=" + did + "&appid=" + mContext.getPackageName() + "&alias=" + Uri.encode(alias) + "&cuid=" + cuid + "&pst=gcm";
            Log.d(TAG, "registerAllDevice(): " + req);
            try {
                getServerRequest(RequestTask.OMG_REG_MAPPING, req);
                result = true;
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }
        return result;
    }

    public void registClient() {
        // The client record is always sent with alias 0 and whatever regId currently holds.
        String req = "cmd=reg_client" + "&token=" + regId + "&appid=" + mContext.getPackageName() + "&alias=0" + "&pst=gcm";
        try {
            getServerRequest(RequestTask.OMG_REG_CLIENT, req);
        } catch (IOException ie) {
            ie.printStackTrace();
        }
    }

    public String registerGCM(Context ctx) {
        mContext = ctx;
        regId = GCMRegistrar.getRegistrationId(ctx); //去查詢是否有註冊值

        Log.d(TAG, "registerGCM(): regId=" + regId);
        // GCMRegistrar returns an empty string when no ID is stored. In that case registration
        // runs asynchronously, this method returns the empty value, and registClient follows later
        // from onRegistered.
        if (regId.equalsIgnoreCase("")) {
            GCMRegistrar.register(mContext, CommonUtilities.SENDER_ID);
        } else {
            registClient();
        }

        return regId;
    }

}
