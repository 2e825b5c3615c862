/*
 * Tests the push path end to end. GCM intents go through GCMRegistrar and are run on the test
 * thread with Robolectric's intent-service controller. ServerUtilities then sends reg_client and
 * reg_mapping requests over HTTP to a PushServerStandIn, which records them for the asserts. One
 * server instance is started lazily in setUp, shared by the tests of this class and closed once in
 * stopServer. RequestTask.doInBackground is also called directly to check its retry and stop
 * rules. GCMIntentService's notification is checked last, through the RemoteViews it builds.
 */
package jsw.omg.shc.v15.gcmlabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import jsw.omg.shc.v15.R;
import standin.push.PushServerStandIn;

/** GCM registration, push-server registration and mapping, and the pushed notification. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PushTest {
    /**
     * Static, so it is started at most once and the tests of this class talk to the same address.
     */
    private static PushServerStandIn server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // If start throws, server stays null and the next setUp tries again.
        if (server == null) {
            server = PushServerStandIn.start("localhost");
        }
        app = RuntimeEnvironment.getApplication();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    /** Hands an intent to the app's GCMIntentService the way the push service does, and runs it. */
    private Intent deliver(Intent intent) {
        // GCMRegistrar.deliver aims the intent at the package's .gcmlabs.GCMIntentService and
        // calls startService; Robolectric only records that call, so the recorded intent is taken
        // back and run synchronously through onHandleIntent.
        GCMRegistrar.deliver(app, intent);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
        return started;
    }

    /**
     * Polls real time only, with no looper idling: 400 rounds of 50 ms, at most about 20 s. The
     * conditions read the server's lists, which its own threads fill as the requests arrive.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void registrationReachesPushServerAndMapsGateway() throws Exception {
        ServerUtilities su = ServerUtilities.getInstance();
        // not registered yet: GCM registration first, then reg_client from onRegistered
        assertEquals("", su.registerGCM(app));
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals(GCMRegistrar.ACTION_REGISTRATION, registration.getAction());
        assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
        // Running the registration intent calls onRegistered with the id GCMRegistrar made up and
        // stored, which sets ServerUtilities.regId and sends reg_client off the test thread.
        Robolectric.buildIntentService(GCMIntentService.class, registration).create().handleIntent();
        String regId = GCMRegistrar.getRegistrationId(app);
        assertFalse(regId.isEmpty());
        assertEquals(regId, ServerUtilities.regId);
        await(() -> server.getClients().contains(regId));
        // Takes the newest recorded request as the reg_client one, so no other request may reach
        // the server between it and this line.
        Map<String, String> clientReq = server.getRequests().get(server.getRequests().size() - 1);
        assertEquals(app.getPackageName(), clientReq.get("appid"));
        assertEquals("gcm", clientReq.get("pst"));

        // registered: reg_client at once, no new GCM registration
        int clients = server.getClients().size();
        // With an id stored, registerGCM returns it at once and starts no service.
        assertEquals(regId, su.registerGCM(app));
        assertNull(shadowOf(app).getNextStartedService());
        // Expects one more client entry even though the id is the same, so the server keeps every
        // reg_client it receives rather than a set of ids.
        await(() -> server.getClients().size() == clients + 1);

        // the gateway mapping, with a name that must be escaped in the URL
        server.setServedDids("GW-000001-ABCDE");
        // The mapping is only accepted for served DIDs. It is sent asynchronously, hence the
        // await; the alias arriving as "My Home" shows its space survived the URL query encoding.
        assertTrue(su.registerAllDevice("GW-000001-ABCDE", "My Home"));
        await(() -> server.getMappings().size() == 1);
        Map<String, String> mapping = server.getMappings().get(0);
        assertEquals(regId, mapping.get("token"));
        assertEquals("GW-000001-ABCDE", mapping.get("did"));
        assertEquals(app.getPackageName(), mapping.get("appid"));
        assertEquals("My Home", mapping.get("alias"));
        assertFalse(mapping.get("cuid").isEmpty());
    }

    @Test
    public void requestTaskRetriesUntilExpectedReply() throws Exception {
        // An inner-class instance needs an outer ServerUtilities; doInBackground is called
        // directly, so all attempts run on the test thread.
        ServerUtilities.RequestTask task = ServerUtilities.getInstance().new RequestTask();
        String apns = server.getUrl() + "/apns.php?";
        List<Map<String, String>> requests = server.getRequests();

        // a reply without "Success" is retried, RETRY_COUNT attempts in all
        int before = requests.size();
        assertNull(task.doInBackground(ServerUtilities.RequestTask.OMG_REG_CLIENT, apns + "cmd=reg_client&token=&appid=x"));
        // Counts only this call's requests by their difference from before.
        assertEquals(ServerUtilities.RequestTask.RETRY_COUNT, requests.size() - before);

        // "Wrong DID" ends the mapping at the first reply
        before = requests.size();
        assertEquals("Wrong DID", task.doInBackground(ServerUtilities.RequestTask.OMG_REG_MAPPING,
                apns + "cmd=reg_mapping&token=T1&did=NOT-SERVED&appid=x&alias=a&cuid=c&pst=gcm"));
        // The mapping reply "Wrong DID" is returned as is and stops the retries after one request.
        assertEquals(1, requests.size() - before);

        // an unknown mode sends nothing
        before = requests.size();
        assertNull(task.doInBackground("reg_other", apns + "cmd=reg_client&token=T1"));
        assertEquals(before, requests.size());

        // nothing listening: every attempt fails, no result
        int port;
        // Binds a free port and closes it at once, so nothing listens there when the request is
        // sent and every attempt fails to connect.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        assertNull(task.doInBackground(ServerUtilities.RequestTask.OMG_REG_CLIENT,
                "http://localhost:" + port + "/apns.php?cmd=reg_client&token=T1"));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void pushedMessageShowsNotification() throws Exception {
        Thread.sleep(2000); // no message shown in the 2 s before
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the Android clock at the real time
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        long now = System.currentTimeMillis();
        deliver(new Intent(GCMRegistrar.ACTION_MESSAGE).putExtra("msg", "Door opened").putExtra("sound", "alarm.mp3"));
        Notification n = shadowOf(nm).getNotification(GCMIntentService.notifyId);
        // Inflates the notification's RemoteViews into a real view so the texts can be read by id.
        View shown = n.contentView.apply(app, null);
        assertEquals(app.getString(R.string.app_name), text(shown, R.id.textViewNotificationTitle));
        assertEquals("Door opened", text(shown, R.id.textViewNotificationContent));
        SimpleDateFormat minutes = new SimpleDateFormat("yyyy/MM/dd  HH:mm");
        String time = text(shown, R.id.textViewNotificationTime);
        // Accepts the minute of the moment before delivery or of now, so crossing a minute
        // boundary during delivery (sent at 10:59:59.9, shown 11:00) still passes; the pattern has
        // two spaces between date and time.
        assertTrue(time, time.equals(minutes.format(new Date(now))) || time.equals(minutes.format(new Date())));
        // The sound extra "alarm.mp3" becomes the raw resource "alarm" of the app, without its
        // extension.
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/raw/alarm"), n.sound);
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        // 2 s later another sound gives the defaults; a second message within 2 s is dropped
        Thread.sleep(2200); // the wall clock may be slewed against the sleep's
        deliver(new Intent(GCMRegistrar.ACTION_MESSAGE).putExtra("msg", "Window opened").putExtra("sound", "bell.mp3"));
        deliver(new Intent(GCMRegistrar.ACTION_MESSAGE).putExtra("msg", "Motion").putExtra("sound", "alarm.mp3"));
        // Both messages are posted under the same notifyId, so one entry remains; its "Window
        // opened" text below shows that "Motion" was dropped and did not replace it.
        assertEquals(1, shadowOf(nm).size());
        n = shadowOf(nm).getNotification(GCMIntentService.notifyId);
        assertEquals("Window opened", text(n.contentView.apply(app, null), R.id.textViewNotificationContent));
        // Any sound other than alarm gives no sound URI; the notification uses all defaults
        // instead.
        assertNull(n.sound);
        assertEquals(Notification.DEFAULT_ALL, n.defaults);
    }
}
