/*
 * Drives the add device page: which device cards it lists, what a tap on a card does, the pairing
 * guide it opens, and the dialogs shown once the gateway already holds the most sirens or sensors.
 * Pairings land in the GatewayProxy singleton's sub-device list, which the tests read. pair() adds
 * devices straight through the proxy to reach a limit before the page is opened.
 */
package jsw.omg.shc.v15;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fenvarel.enums.JswSubDeviceModelEnum;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import jsw.omg.shc.v15.gateway.GatewayProxy;
import jsw.omg.shc.v15.page.adding.AddDeviceFragment;
import jsw.omg.shc.v15.page.adding.SensorWizardGuideLineFragment;
import jsw.omg.shc.v15.page.dashboard.DashboardFragment;

/** The add device page, its limits, and pairing through the guide. */
public class AddDeviceTest extends ShellTestBase {

    /**
     * Waits until the card list has rows, not only until the fragment shows, so callers can find a
     * card by its title.
     */
    private void openAddDevice() throws InterruptedException {
        click(R.id.shellDashboardAddDevice);
        await(() -> page() instanceof AddDeviceFragment && !rows(R.id.adddeviceSensorListContainer).isEmpty());
    }

    private void clickCard(String title) {
        row(R.id.adddeviceSensorListContainer, title).performClick();
        idle(0);
    }

    @Test
    public void cardsOfTheEnabledEntriesAndCancel() throws Exception {
        startApp();
        openAddDevice();
        assertEquals(Arrays.asList("Power Switch", "Indoor Siren", "Outdoor Siren", "Motion Sensor", "Smoke Detector",
                "Remote Control", "Door Sensor", "Water Sensor", "Keypad"), rows(R.id.adddeviceSensorListContainer));
        assertEquals(View.GONE, activity.findViewById(R.id.ll_class_camera).getVisibility());
        // a card not yet bound, or already removed, has no position: its tap does nothing
        RecyclerView list = activity.findViewById(R.id.adddeviceSensorListContainer);
        // A view holder that is created but never bound has no adapter position, so clicking its
        // item must leave the page as it is.
        list.getAdapter().onCreateViewHolder(list, list.getAdapter().getItemViewType(0)).itemView.performClick();
        assertTrue(page() instanceof AddDeviceFragment);
        click(R.id.buttonNegative);
        await(() -> page() instanceof DashboardFragment);
    }

    @Test
    public void guideCancelsBackAndPairsAMotionSensor() throws Exception {
        startApp();
        openAddDevice();
        clickCard("Motion Sensor");
        await(() -> page() instanceof SensorWizardGuideLineFragment);
        assertEquals("Add Motion Sensor", text(R.id.actionbarTitle));
        click(R.id.addSensorButtonCancel);
        await(() -> page() instanceof AddDeviceFragment);

        clickCard("Motion Sensor");
        await(() -> page() instanceof SensorWizardGuideLineFragment);
        // Recreating gives a new activity, so activity is fetched again and the guide must rebuild
        // with its title intact.
        controller.recreate(); // the system rebuilds the page, as after a restart
        activity = controller.get();
        await(() -> page() instanceof SensorWizardGuideLineFragment && page().getView() != null);
        assertEquals("Add Motion Sensor", text(R.id.actionbarTitle));
        click(R.id.addSensorButtonPair);
        await(() -> page() instanceof DashboardFragment);
        GatewayProxy proxy = GatewayProxy.getInstance();
        // Five devices exist before pairing, so the new sensor is the sixth and sits at index 5.
        await(() -> proxy.getSubDeviceListCount() == 6);
        assertEquals("Motion Sensor", proxy.getSubDevice(5).getName());
        assertEquals(JswSubDeviceModelEnum.MOTION_SENSOR, proxy.getSubDevice(5).getType());
    }

    /** Pairs devices one after the other, as the guide would. */
    private void pair(JswSubDeviceModelEnum type, int count) throws InterruptedException {
        GatewayProxy proxy = GatewayProxy.getInstance();
        for (int i = 0; i < count; i++) {
            // before is read afresh each round, so the wait is for exactly one new device and the
            // next pairing starts only after it.
            int before = proxy.getSubDeviceListCount();
            proxy.pairSubDevice(type, type.name() + i, "");
            await(() -> proxy.getSubDeviceListCount() == before + 1);
        }
    }

    private void assertLimitDialog(int title) throws InterruptedException {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(string(title), ((TextView) dialog.findViewById(R.id.dashboardDialogResultTitle)).getText().toString());
        // OK closes the dialog and must leave the add device page in place.
        dialog.findViewById(R.id.dialogButtonOK).performClick();
        idle(0);
        assertTrue(page() instanceof AddDeviceFragment);
    }

    @Test
    public void sirenAndSensorLimitsShowTheirDialogs() throws Exception {
        startApp();
        gateway.setPairDelay(0);
        // Three more indoor sirens make four, so even the outdoor siren card hits the siren limit.
        pair(JswSubDeviceModelEnum.SIREN_INDOOR, 3); // 4 sirens: the limit
        openAddDevice();
        clickCard("Outdoor Siren");
        assertLimitDialog(R.string.add_device_button_dialog_siren_maximum_title);

        click(R.id.buttonNegative);
        await(() -> page() instanceof DashboardFragment);
        // Twenty-five motion sensors bring the sensor count to 32, so the water sensor card shows
        // the sensor limit instead.
        pair(JswSubDeviceModelEnum.MOTION_SENSOR, 25); // 32 sensors: the limit
        openAddDevice();
        clickCard("Water Sensor");
        assertLimitDialog(R.string.add_device_button_dialog_sensor_maximum_title);
    }
}
