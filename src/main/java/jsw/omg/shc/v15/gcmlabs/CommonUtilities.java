/*
 * Holds push-messaging settings and two helpers that broadcast a text under one shared action, so
 * any receiver registered for that action gets the text in the EXTRA_MESSAGE extra. The server URL
 * comes from a JVM system property when it is set, and otherwise from a built-in default.
 */
package jsw.omg.shc.v15.gcmlabs;

import android.content.Context;
import android.content.Intent;

public final class CommonUtilities {
    public static final String TAG = "WHS-Client";
    public static final String SERVER_URL = System.getProperty("push.server.url", "https://push-server.example");

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String DISPLAY_MESSAGE_ACTION = "com.p2pcamera.app02shc" +
            ".DISPLAY_MESSAGE";

    public static final String EXTRA_MESSAGE = "message";

    public static void displayMessage(Context context, String message) {
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }

    public static void gcmStateMessage(Context context, String message){
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, "GCM:" + message);
        context.sendBroadcast(intent);  
    }
}
