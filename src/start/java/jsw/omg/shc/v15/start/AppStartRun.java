/*
 * Runs MainActivity under Robolectric against a local push server, gateway and camera from the
 * standin packages. It then drives the app through login, a door event, the camera connecting and
 * a push message, and prints the dashboard rows and notifications as text. All three peers are
 * opened in one try-with-resources, so they close even when a wait gives up and the run returns
 * early. Screen text comes from walking the visible views (rows, collect, text). await advances
 * the main looper in small steps, so posted work and layout run while the peers answer on their
 * own threads.
 */
package jsw.omg.shc.v15.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.google.android.gcm.GCMRegistrar;

import jsw.omg.shc.v15.MainActivity;
import jsw.omg.shc.v15.R;
import jsw.omg.shc.v15.gateway.GatewayProxy;
import jsw.omg.shc.v15.gcmlabs.GCMIntentService;
import standin.camera.CameraStandIn;
import standin.gateway.GatewayStandIn;
import standin.push.PushServerStandIn;

/** Run by AppStart (not a test of the suite): the app from its start, as a user sees it. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w411dp-h914dp")
public class AppStartRun {
    /** The stand-ins' own settings; the app is given only what its launch intent carries. */
    private static final String GATEWAY_PASSWORD = "123456", CAMERA_DID = "JSWCAM-000001", CAMERA_PASSWORD = "cam123456";

    /**
     * Set once the activity is built; rows and printDashboard read views from it, so they must not
     * run before that.
     */
    private MainActivity activity;

    @Test
    public void run() throws Exception {
        // These are the values AppStart set from its arguments; the defaults match AppStart's, so
        // the run also works when started directly.
        String did = System.getProperty("appstart.did", "JSWGW-000001");
        String name = System.getProperty("appstart.name", "Home");
        String password = System.getProperty("appstart.password", "123456");
        // The gateway checks GATEWAY_PASSWORD while the app is given the password property, so any
        // other property value leads to the login-failure branch below.
        try (PushServerStandIn push = PushServerStandIn.start("localhost");
             GatewayStandIn gateway = new GatewayStandIn(did, GATEWAY_PASSWORD, "0000", true);
             CameraStandIn camera = new CameraStandIn(CAMERA_DID, CAMERA_PASSWORD, "RVDP-DSI", "0000")) {
            push.setServedDids(did);
            gateway.setCamera(CAMERA_DID, CAMERA_PASSWORD);
            // Adds one recorded event 20 * 60 * 1000 ms, that is twenty minutes, in the past.
            camera.addEvent(System.currentTimeMillis() - 20 * 60 * 1000, 0, CameraStandIn.EVENT_RECORD);
            System.out.println("== gateway " + did + " (" + name + "), camera " + CAMERA_DID + ", push server " + push.getUrl());

            Application app = RuntimeEnvironment.getApplication();
            Intent intent = new Intent(app, MainActivity.class)
                    .putExtra("did", did).putExtra("name", name).putExtra("password", password);
            // setup drives create, start and resume and makes the activity visible, so the
            // dashboard views exist when await starts reading them.
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
            activity = controller.get();
            // the push service hands the registration id to the app's service
            Intent registration = shadowOf(app).getNextStartedService();
            // With no started service, this registration step is skipped.
            if (registration != null) {
                Robolectric.buildIntentService(GCMIntentService.class, registration).create().handleIntent();
            }
            // Waits until both lists show at least one row, giving up after 20 seconds.
            if (!await(() -> !rows(R.id.shellDashboardEventList).isEmpty() && !rows(R.id.shellDashboardScenarioList).isEmpty(), 20)) {
                // On failure the latest dialog's message is printed as the login error; with no
                // dialog, only the empty dashboard is reported. The return still closes all three
                // peers.
                Dialog dialog = ShadowDialog.getLatestDialog();
                System.out.println(dialog == null ? "The dashboard did not fill." : "login failed: "
                        + text(dialog.findViewById(android.R.id.message)));
                return;
            }
            printDashboard();

            System.out.println("== the front door opens");
            gateway.reportSensor(GatewayStandIn.DOOR_ID, 2);
            // The whole list, as one string, is the baseline: the wait ends when any row text
            // changes, not only the top row.
            String top = String.valueOf(rows(R.id.shellDashboardEventList));
            await(() -> !String.valueOf(rows(R.id.shellDashboardEventList)).equals(top), 10);
            System.out.println("top event row: " + rows(R.id.shellDashboardEventList).stream().findFirst().orElse(""));

            System.out.println("== waiting for the camera to connect");
            // Needs both the proxy's connected flag and a row starting with Porch Camera, for up
            // to 30 seconds. The result is not checked, so the run goes on either way.
            await(() -> GatewayProxy.getInstance().getSubDeviceById(GatewayStandIn.CAMERA_ID).isConnected()
                    && rows(R.id.shellDashboardEventList).stream().anyMatch(r -> r.startsWith("Porch Camera")), 30);
            await(() -> !push.getMappings().isEmpty(), 15);
            printDashboard();
            System.out.println("push server: clients " + push.getClients().size() + ", gateway mappings " + push.getMappings());

            System.out.println("== the push service hands the app a message");
            // Robolectric's SystemClock does not follow the wall clock, so it is set to the
            // current time before the message is handled.
            SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
            GCMRegistrar.deliver(app, new Intent(GCMRegistrar.ACTION_MESSAGE).putExtra("msg", "Front Door opened").putExtra("sound", "alarm.mp3"));
            // deliver leaves a started service intent; handleIntent runs GCMIntentService on this
            // thread, so its notifications exist right after.
            Robolectric.buildIntentService(GCMIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
            for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
                List<String> texts = new ArrayList<>();
                // contentView is a RemoteViews; apply inflates it into real views so collect can
                // read its texts.
                collect(n.contentView.apply(app, null), texts);
                System.out.println("notification: " + String.join(" | ", texts) + " | sound " + n.sound);
            }

            // Finishing the activity and walking the controller through pause, stop and destroy
            // lets it release what it holds before the try closes the peers.
            activity.finish();
            controller.pause().stop().destroy();
        }
    }

    private void printDashboard() {
        System.out.println("---- dashboard: " + text(activity.findViewById(R.id.shellDashboardTitle)));
        System.out.println("events:");
        for (String row : rows(R.id.shellDashboardEventList)) System.out.println("  " + row);
        System.out.println("scenarios:");
        for (String row : rows(R.id.shellDashboardScenarioList)) System.out.println("  " + row);
    }

    /** The visible texts of each row on screen, joined with " | ". */
    private List<String> rows(int recyclerId) {
        List<String> rows = new ArrayList<>();
        RecyclerView list = activity.findViewById(recyclerId);
        // A missing list gives no rows, so callers see an empty list instead of an error.
        if (list == null) return rows;
        // Only children currently laid out count, so a row scrolled off screen is not listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collect(list.getChildAt(i), texts);
            rows.add(String.join(" | ", texts));
        }
        return rows;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // A CompoundButton is also a TextView; the else keeps its label out, so it shows only as
        // [on] or [off].
        if (view instanceof CompoundButton) texts.add(((CompoundButton) view).isChecked() ? "[on]" : "[off]");
        else if (view instanceof TextView && text(view).length() > 0) texts.add(text(view));
        // Children are visited in order, so texts follow view-tree order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private static String text(View view) {
        // Callers pass only TextViews; any other view fails the cast.
        return ((TextView) view).getText().toString().trim();
    }

    /** Runs the main looper (and the frames that lay out the lists) until the condition holds. */
    private static boolean await(BooleanSupplier condition, int seconds) throws InterruptedException {
        // The deadline is wall-clock. Each pass idles the main looper for 20 ms of Robolectric
        // time, then sleeps 20 ms of real time so the peers' threads can reply.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The condition is checked only after idling, so even a condition that already holds
            // lets one 20 ms step run first.
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }
}
