/*
 * Builds the Robolectric harness shared by the app's UI tests. A test first calls startStandIns to
 * open a GatewayStandIn and a CameraStandIn under a new DID. It then calls launch, which starts
 * MainActivity with that DID, the name and a password in its intent; startApp does both steps and
 * waits for the dashboard. After that, tests drive the screen through view ids, and await and idle
 * run the paused main looper while the GatewayStandIn and CameraStandIn answer on their own
 * threads. stopApp runs after every test and tears down whatever was started, including the
 * GatewayProxy singleton.
 */
package jsw.omg.shc.v15;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.fenvarel.ifaces.IJswSubDevice;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jsw.omg.shc.v15.gateway.GatewayProxy;
import jsw.omg.shc.v15.page.transformer.TransformerFragment;
import standin.camera.CameraStandIn;
import standin.gateway.GatewayStandIn;

/** Starts the app from MainActivity against a gateway and a camera stand-in, and works its pages as a user. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w411dp-h1800dp")
public abstract class ShellTestBase {
    protected static final String PASSWORD = "123456", ADMIN = "0000", CAMERA_PASSWORD = "cam123456";
    /**
     * Static counter, so it keeps counting across all tests of the JVM that run through this
     * class.
     */
    private static int sCount;

    protected String did;
    protected GatewayStandIn gateway;
    protected CameraStandIn camera;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /** A gateway (with its five devices) and its camera, each under a DID of its own test. */
    protected void startStandIns(boolean encryptedLogin) throws Exception {
        // The counter plus the last five digits of nanoTime make each DID unique; the third test
        // at nanoTime ending 12345 gets "JSWGW-T3-12345".
        did = "JSWGW-T" + (++sCount) + "-" + System.nanoTime() % 100000;
        gateway = new GatewayStandIn(did, PASSWORD, ADMIN, encryptedLogin);
        camera = new CameraStandIn(did + "-CAM", CAMERA_PASSWORD, "RVDP-DSI", ADMIN);
        // The gateway is given the camera's DID and password exactly as the CameraStandIn was
        // built with them, so these two lines must stay in step.
        gateway.setCamera(did + "-CAM", CAMERA_PASSWORD);
    }

    /**
     * Reads did, so startStandIns must run first; setup() takes the activity through create, start
     * and resume, and keeping controller lets stopApp tear it down.
     */
    protected void launch(String password) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("did", did).putExtra("name", "Home").putExtra("password", password);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    /** Starts and waits for the dashboard's events and scenarios. */
    protected void startApp() throws Exception {
        startStandIns(false);
        launch(PASSWORD);
        // Waits until both dashboard lists show at least one row; rows returns an empty list while
        // a list view is missing, so this polls instead of throwing.
        await(() -> !rows(R.id.shellDashboardEventList).isEmpty() && !rows(R.id.shellDashboardScenarioList).isEmpty());
    }

    @After
    public void stopApp() {
        // Each step is guarded because a test can fail before launch or before startStandIns; the
        // proxy is stopped regardless, since getInstance hands every test the same object.
        if (controller != null) {
            activity.finish();
            controller.pause().stop().destroy();
        }
        GatewayProxy.getInstance().stop();
        if (gateway != null) gateway.close();
        if (camera != null) camera.close();
    }

    protected Fragment page() {
        // Returns the page hosted by the fragment tagged "transformer", which is where navigation
        // shows each screen.
        return ((TransformerFragment) activity.getSupportFragmentManager().findFragmentByTag("transformer")).getPage();
    }

    /** Runs the main looper (and its clock) until the condition holds, at most 20 s. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Each round moves the looper clock 20 ms and then sleeps 20 ms of real time, which lets
        // the socket threads of GatewayStandIn and CameraStandIn answer; the final assert
        // evaluates once more, so a timeout fails the test and an early success skips the loop.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(20);
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    protected static void idle(long millis) {
        // Advances the paused main looper's clock and runs the tasks that become due; idle(0) runs
        // only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        // Runs the work the click posted to the main looper before the test looks at the screen.
        idle(0);
    }

    /** The visible texts of each row of a list on screen, joined with " | "; a switch shows as [on]/[off]. */
    protected List<String> rows(int recyclerId) {
        List<String> rows = new ArrayList<>();
        RecyclerView list = activity.findViewById(recyclerId);
        // Covers only the row views the RecyclerView currently has attached, not every adapter
        // item; a null list gives an empty result.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collect(list.getChildAt(i), texts);
            rows.add(String.join(" | ", texts));
        }
        return rows;
    }

    /** The row on screen whose texts hold the given text. */
    protected View row(int recyclerId, String text) {
        RecyclerView list = activity.findViewById(recyclerId);
        List<String> rows = rows(recyclerId);
        // Index i of rows is child i of the list, because rows walks the same children in the same
        // order; the first row whose joined text contains text wins, so "Gate" also matches
        // "Gateway".
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError(text + " not in " + rows);
    }

    /**
     * Walks the tree depth-first in child order and skips an invisible or gone view together with
     * its whole subtree.
     */
    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Checked before TextView because CompoundButton extends it; a checked switch labelled
        // "Alarm" therefore adds "[on]", not "Alarm". A row holding "Door" and such a switch reads
        // "Door | [on]".
        if (view instanceof CompoundButton) {
            texts.add(((CompoundButton) view).isChecked() ? "[on]" : "[off]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().trim());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** What the system does once a texture view is on screen with its surface. */
    protected void surfaceAvailable(int textureViewId) {
        TextureView view = activity.findViewById(textureViewId);
        // Calls the view's own listener directly with a 640x360 surface, and idle(0) then runs
        // what that listener posts.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        idle(0);
    }

    protected void awaitCameraConnected() throws InterruptedException {
        // null until the device list has arrived
        await(() -> {
            // If the camera never reports connected, await fails the test after 20 s.
            IJswSubDevice camera = GatewayProxy.getInstance().getSubDeviceById(GatewayStandIn.CAMERA_ID);
            return camera != null && camera.isConnected();
        });
    }
}
