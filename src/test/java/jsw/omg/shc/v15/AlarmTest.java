/*
 * Raises alarms on the gateway and checks the alarm page that opens. It covers the header text for
 * the alarm type, the elapsed-minutes counter, and the camera and event rows. Back keeps the page,
 * while disarm or the gateway turning the alarm off returns to the dashboard. The emergency call
 * ends in a dial intent.
 */
package jsw.omg.shc.v15;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import jsw.omg.shc.v15.page.alarm.AlarmViewFragment;
import jsw.omg.shc.v15.page.dashboard.DashboardFragment;

/** The alarm page opens on the gateway's alarm; disarm, call, and an unknown alarm type. */
public class AlarmTest extends ShellTestBase {

    /**
     * Each test starts the app here, then waits until the alarm page has its view so its widgets
     * can be read.
     */
    private void alarm(int type) throws Exception {
        startApp();
        gateway.alarmOn(type);
        await(() -> page() instanceof AlarmViewFragment && page().getView() != null);
        idle(0);
    }

    @Test
    public void alarmShowsTypeCamerasAndEventsAndDisarmCloses() throws Exception {
        alarm(5);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.alarmViewHeader).getVisibility());
        assertEquals(string(R.string.alarm_view_state_05), text(R.id.alarmViewHeaderDescription));
        idle(2000); // after 2 s the page shows the minutes since the alarm began and asks for the recent events
        assertEquals("0 " + string(R.string.alarm_view_counter_unit), text(R.id.actionbarRightText));
        // Five rows: the camera row first, then events starting with the gateway's disarm.
        await(() -> rows(R.id.alarmViewListContainer).size() == 5);
        List<String> rows = rows(R.id.alarmViewListContainer);
        assertTrue(rows.get(0), rows.get(0).startsWith("Porch Camera | "));
        assertTrue(rows.get(1), rows.get(1).startsWith("Gateway | " + string(R.string.event_status_disarm)));

        activity.onBackPressed(); // back does not leave an alarm
        idle(0);
        assertTrue(page() instanceof AlarmViewFragment);

        click(R.id.alarmViewButtonDisarm);
        await(() -> page() instanceof DashboardFragment);
    }

    @Test
    public void callOpensTheDialerWithTheEmergencyNumber() throws Exception {
        alarm(1);
        assertEquals(string(R.string.alarm_view_state_01), text(R.id.alarmViewHeaderDescription));
        // The button shows the call text followed by the number 911.
        assertEquals(string(R.string.alarm_view_button_call_text) + " 911", text(R.id.alarmViewButtonCall));
        click(R.id.alarmViewButtonCall);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(string(R.string.alarm_view_button_call_text) + " 911",
                ((TextView) dialog.findViewById(R.id.alarmViewDialogTarget)).getText().toString());
        dialog.findViewById(R.id.dialogButtonOK).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel://911", dial.getDataString());
    }

    @Test
    public void unknownAlarmTypeHidesTheHeaderAndCounter() throws Exception {
        // With type 9 the page hides both the header and the counter, and turning the alarm off
        // still returns to the dashboard.
        alarm(9);
        assertEquals(View.GONE, activity.findViewById(R.id.alarmViewHeader).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.actionbarRightText).getVisibility());
        gateway.alarmOff();
        await(() -> page() instanceof DashboardFragment);
    }
}
