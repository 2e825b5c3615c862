package jsw.omg.shc.v15;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jsw.omg.shc.v15.gateway.GatewayProxy;
import jsw.omg.shc.v15.gcmlabs.GCMIntentService;
import jsw.omg.shc.v15.page.dashboard.DashboardFragment;

/** Start, login (plain and encrypted), devices, cameras, push; failed logins reach the user. */
public class StartTest extends ShellTestBase {

    /**
     * The push server's address (CommonUtilities.SERVER_URL) is read once per JVM and PushTest owns
     * it, so the registration is checked as far as the push service; the mapping that follows the
     * login is what the start (AppStart) prints.
     */
    @Test
    public void plainLoginShowsDashboardAndRegistersForPush() throws Exception {
        startApp();
        assertTrue(page() instanceof DashboardFragment);
        assertEquals("Home", text(R.id.shellDashboardTitle));
        assertEquals(5, GatewayProxy.getInstance().getSubDeviceListCount());
        Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GCMRegistrar.ACTION_REGISTRATION, registration.getAction());
        assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
    }

    /**
     * The notification's intent carries no gateway: the one the last launch stored opens. (The
     * values are stored here as a launch would: a second start in this JVM would register with a
     * push server whose address PushTest owns.)
     */
    @Test
    public void theNotificationOpensTheStoredGateway() throws Exception {
        startStandIns(false);
        RuntimeEnvironment.getApplication().getSharedPreferences("shell_gateway", 0).edit()
                .putString("did", did).putString("name", "Home").putString("password", PASSWORD).commit();
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)).setup();
        activity = controller.get();
        await(() -> rows(R.id.shellDashboardEventList).stream().anyMatch(r -> r.startsWith("Gateway")));
        assertEquals(did, GatewayProxy.getInstance().getDid());
        assertEquals("Home", text(R.id.shellDashboardTitle));
    }

    @Test
    public void encryptedLoginKeepsTheCameraConnected() throws Exception {
        startStandIns(true);
        launch(PASSWORD);
        awaitCameraConnected();
        await(() -> rows(R.id.shellDashboardEventList).stream().anyMatch(r -> r.startsWith("Gateway")));
    }

    private void assertLoginFailure(int message) throws InterruptedException {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(string(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void wrongPasswordIsShown() throws Exception {
        startStandIns(false);
        launch("654321");
        assertLoginFailure(R.string.shell_login_wrong_password);
    }

    @Test
    public void tooManyUsersIsShown() throws Exception {
        startStandIns(true);
        gateway.setMaxUsers(0);
        launch(PASSWORD);
        assertLoginFailure(R.string.shell_login_too_many_users);
    }
}
