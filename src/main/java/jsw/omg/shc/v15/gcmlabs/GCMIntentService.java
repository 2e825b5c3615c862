/*
 * Receives push messages through the GCM base service and turns each accepted one into an
 * on-screen notification. Registration hands the new ID to ServerUtilities, which stores it and
 * reports it to the push server. Incoming messages pass a two-second throttle;
 * generateNotification then builds a custom layout with the bundle's msg text and a timestamp, and
 * setRingtone picks the sound from the bundle's sound value. Every notification reuses one ID, so
 * a new alert replaces the previous one.
 */
package jsw.omg.shc.v15.gcmlabs;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.format.Time;
import android.widget.RemoteViews;

import com.google.android.gcm.GCMBaseIntentService;
import com.jswutils.MLog;

import jsw.omg.shc.v15.MainActivity;
import jsw.omg.shc.v15.R;

@SuppressLint("InlinedApi")
public class GCMIntentService extends GCMBaseIntentService {
    private static final MLog Log = new MLog(true);
    private static final String TAG = GCMIntentService.class.getSimpleName();

    /**
     * Static and shared across service instances, but rebuilt from scratch for every notification.
     */
    static NotificationCompat.Builder mBuilder;
    /**
     * Fixed ID, so each notify() call replaces the shown notification instead of adding another.
     */
    static int notifyId = 101;
    /**
     * Time of the last accepted message; it starts at 0, so the first message always passes the
     * throttle.
     */
    private static long mLastTime;

    public GCMIntentService() {
        // Passes the sender ID to the base class, which uses it for GCM registration.
        super(CommonUtilities.SENDER_ID);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.v(TAG, "onRegistered()");
        // The ID must be stored before registClient builds its request from it. registClient also
        // reads the context that ServerUtilities received in registerGCM, so that call must
        // already have happened in this process.
        ServerUtilities.regId = registrationId;
        ServerUtilities.getInstance().registClient();
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.v(TAG, "onUnregistered()");
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Bundle message = intent.getExtras();

        // ignore messages arriving within two seconds of the previous one
        long time = System.currentTimeMillis();
        // Because of Math.abs, messages are also dropped when the clock has moved back by less
        // than two seconds. Example: a message accepted at 1000 ms means one at 2500 is dropped
        // (gap 1500), while one at 3100 passes (gap 2100), since the gap is measured from the last
        // accepted message, not the dropped one.
        if (Math.abs(time - mLastTime) >= 2000) {
            mLastTime = time;
            Log.d("JswMsg", "Received message: " + message);   
            generateNotification(context, message);
        }
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.v(TAG, "Received deleted messages notification");
    }

    @Override
    public void onError(Context context, String errorId) {
        Log.v(TAG, "Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // log message
        Log.v(TAG, "Received recoverable error: " + errorId);
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Issues a notification to inform the user that server has sent a message.
     */
    private void generateNotification(Context context, Bundle message) {
        try {
            // Falls back to "no message" when the msg key is absent or mapped to null.
            String alarm = message.getString("msg", "no message");

            Log.d(TAG, "alarm = " +alarm);

            NotificationManager notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);

            RemoteViews view_custom = new RemoteViews(context.getPackageName(), R.layout.notification_jsw_cloud_message);
            String title = context.getString(R.string.app_name);
            view_custom.setTextViewText(R.id.textViewNotificationTitle, title);
            view_custom.setTextViewText(R.id.textViewNotificationContent, alarm);

            Time today = new Time(Time.getCurrentTimezone());
            today.setToNow();
            // Year/month/day, two spaces, then 24-hour hours:minutes, in the device's current time
            // zone.
            String strTime = today.format("%Y/%m/%d  %H:%M");
            view_custom.setTextViewText(R.id.textViewNotificationTime, strTime);

            Intent notificationIntent;
            notificationIntent = new Intent(context, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Request code 0 with no flags returns the same PendingIntent for repeated
            // notifications. Tapping opens MainActivity with CLEAR_TOP and SINGLE_TOP, so an
            // existing instance is brought to the top and given the intent instead of a new one
            // being stacked.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

            mBuilder = new NotificationCompat.Builder(context);
            mBuilder.setContent(view_custom);
            mBuilder.setContentIntent(contentIntent);
            mBuilder.setWhen(System.currentTimeMillis());
            mBuilder.setTicker(title);
            mBuilder.setPriority(Notification.PRIORITY_DEFAULT);
            mBuilder.setOngoing(false);
            mBuilder.setSmallIcon(R.mipmap.icon_push);

            mBuilder.setColor(context.getResources().getColor(android.R.color.black));

            Notification notify;
            notify = mBuilder.build();
            // Sound settings are written onto the built Notification object, so this call must
            // come after build() and before notify().
            setRingtone(message, notify);
            notify.contentView = view_custom;
            // AUTO_CANCEL removes the notification once the user taps it.
            notify.flags |= Notification.FLAG_AUTO_CANCEL;
            notify.flags |= Notification.FLAG_SHOW_LIGHTS;
            notificationManager.notify(notifyId, notify);

        } catch (Exception e) {
            // Any failure here, such as a missing service or resource, is printed, and the message
            // is dropped without reaching the base service.
            e.printStackTrace();
        }
    }

    private static int getNotificationIcon() {
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
        return  R.mipmap.ic_launcher;
    }

    private void setRingtone(Bundle message, Notification notify) {
        // A missing sound key reads as "no sound", which falls to the default branch and gets the
        // full default sound, vibration and lights.
        String sound = message.getString("sound", "no sound");
        Log.d(TAG, "sound= " + sound);

        switch (sound) {
            case "default":
                notify.defaults = Notification.DEFAULT_ALL;
                break;
            case "alarm.mp3":
                // Builds an android.resource URI from the package, type and entry names of
                // R.raw.alarm. Defaults are left unset in this branch, so only this sound applies,
                // not the default vibration or lights.
                Uri uriRing = Uri.parse("android.resource://" + getResources().getResourcePackageName(R.raw.alarm) + "/"
                        + getResources().getResourceTypeName(R.raw.alarm) + "/" + getResources().getResourceEntryName(R.raw.alarm));
                notify.sound = uriRing;
                break;
            default://the same as case "default" above
                notify.defaults = Notification.DEFAULT_ALL;
                break;
        }
    }
}
