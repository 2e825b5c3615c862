/*
 * Checks the dashboard's two lists against the gateway's data. Events run newest first, and a new
 * sensor report goes to the top. A long press enters edit mode and back leaves it. The scenario
 * list is grouped under device-type titles, and its enable switch goes to the gateway and returns
 * as a new scenario list.
 */
package jsw.omg.shc.v15;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.fenvarel.info.JswScenario;

import org.junit.Test;

import java.util.List;

import jsw.omg.shc.v15.gateway.GatewayProxy;
import jsw.omg.shc.v15.page.dashboard.DashboardFragment;
import standin.gateway.GatewayStandIn;

/** The dashboard's event list and scenario list. */
public class DashboardTest extends ShellTestBase {

    @Test
    public void eventsNewestFirstAndNewSensorEventOnTop() throws Exception {
        startApp();
        // the gateway's events, newest first (10, 30, 60 minutes ago)
        List<String> rows = rows(R.id.shellDashboardEventList);
        assertTrue(rows.toString(), rows.get(0).startsWith("Gateway | " + string(R.string.event_status_disarm)));
        assertTrue(rows.toString(), rows.get(1).startsWith("Hall Motion | " + string(R.string.event_status_motion) + " | Hall"));
        assertTrue(rows.toString(), rows.get(2).startsWith("Front Door | " + string(R.string.event_status_unlock) + " | Hall"));

        // A door sensor report with value 2 shows as an unlock event at the top.
        gateway.reportSensor(GatewayStandIn.DOOR_ID, 2);
        await(() -> rows(R.id.shellDashboardEventList).get(0).startsWith("Front Door | " + string(R.string.event_status_unlock) + " | Hall"));
    }

    @Test
    public void longPressSwitchesToEditModeAndBackLeavesIt() throws Exception {
        startApp();
        View first = row(R.id.shellDashboardEventList, "Gateway");
        assertEquals(View.GONE, first.findViewById(R.id.eventSelectCheckBox).getVisibility());
        // A long press shows the selection check boxes on the rows.
        first.performLongClick();
        await(() -> row(R.id.shellDashboardEventList, "Gateway").findViewById(R.id.eventSelectCheckBox).getVisibility() == View.VISIBLE);

        // Back first leaves edit mode: the dashboard stays and the activity does not finish.
        activity.onBackPressed();
        await(() -> row(R.id.shellDashboardEventList, "Gateway").findViewById(R.id.eventSelectCheckBox).getVisibility() == View.GONE);
        assertTrue(page() instanceof DashboardFragment);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void scenarioSectionsAndTheSwitchReachTheGateway() throws Exception {
        startApp();
        // Each section title row comes before its scenarios: the gateway's Sunrise and Sunset,
        // then the door sensor's.
        List<String> rows = rows(R.id.shellDashboardScenarioList);
        assertEquals(string(R.string.add_device_sensor_title_gateway), rows.get(0));
        assertEquals("Sunrise | [on]", rows.get(1));
        assertEquals("Sunset | [on]", rows.get(2));
        assertEquals(string(R.string.add_device_sensor_title_mag), rows.get(3));
        assertTrue(rows.toString(), rows.get(4).startsWith("Front Door | Hall"));

        // Keeps the current list object, since a new object is the sign that the gateway sent its
        // menu again.
        List<JswScenario> menu = GatewayProxy.getInstance().getScenarioList();
        row(R.id.shellDashboardScenarioList, "Sunset").findViewById(R.id.scenarioEnableSwitch).performClick();
        // the gateway keeps the change and sends its menu again
        await(() -> GatewayProxy.getInstance().getScenarioList() != menu);
        await(() -> rows(R.id.shellDashboardScenarioList).contains("Sunset | [off]"));
        // Sunset sits at index 2 after the update; only it is disabled, and Sunrise stays on.
        JswScenario sunset = GatewayProxy.getInstance().getScenarioList().get(2);
        assertEquals("Sunset", sunset.getMainDevice().getName());
        assertFalse(sunset.isEnabled());
        assertTrue(rows(R.id.shellDashboardScenarioList).contains("Sunrise | [on]"));
    }
}
