/*
 * Turns a SubDeviceStatusEnum value into its localized text: the switch only picks a string
 * resource id, and one getString call at the end reads it from the given Context.
 */
package jsw.omg.shc.v15.utils;

import android.content.Context;

import com.fenvarel.enums.SubDeviceStatusEnum;

import jsw.omg.shc.v15.R;

public final class Translation {
    private Translation() { }

    /** The text of an event status: res/values/strings_view.xml, event_status_<status>. */
    public static String getEventStatusString(SubDeviceStatusEnum status, Context context) {
        int id;
        // status must not be null, since a switch on a null enum reference throws
        // NullPointerException.
        switch (status) {
            case UNKNOWN: id = R.string.event_status_unknown; break;
            case ON: id = R.string.event_status_on; break;
            case OFF: id = R.string.event_status_off; break;
            case LOCK: id = R.string.event_status_lock; break;
            case UNLOCK: id = R.string.event_status_unlock; break;
            case MOTION: id = R.string.event_status_motion; break;
            case TEMPER: id = R.string.event_status_temper; break;
            case CAMERA: id = R.string.event_status_camera; break;
            case LOW_BATTERY: id = R.string.event_status_low_battery; break;
            case OUT_OF_RANGE: id = R.string.event_status_out_of_range; break;
            case CONNECTED: id = R.string.event_status_connected; break;
            case DISCONNECTED: id = R.string.event_status_disconnected; break;
            case STREAMING: id = R.string.event_status_streaming; break;
            case RECORD: id = R.string.event_status_record; break;
            case SUPERVISION: id = R.string.event_status_supervision; break;
            case DISARM: id = R.string.event_status_disarm; break;
            case ARM: id = R.string.event_status_arm; break;
            case PARTARM: id = R.string.event_status_partarm; break;
            case EXITDELAY: id = R.string.event_status_exitdelay; break;
            case ENTRYDELAY: id = R.string.event_status_entrydelay; break;
            case SERVICE_MODE: id = R.string.event_status_service_mode; break;
            case TEST_MODE: id = R.string.event_status_test_mode; break;
            case PANIC: id = R.string.event_status_panic; break;
            case MAX: id = R.string.event_status_max; break;
            // Any constant without a case here shows the unknown text instead of failing.
            default: id = R.string.event_status_unknown; break;
        }
        // getString resolves against the context's current configuration, so the text follows the
        // device language.
        return context.getString(id);
    }
}
