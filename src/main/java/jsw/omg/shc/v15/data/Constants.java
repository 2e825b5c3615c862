/*
 * Holds shared request codes and preference-key strings, plus indexed read access to two parallel
 * room arrays, one of keys and one of names. The room getters never throw on a bad index: a null
 * array, a negative index or a position past the end all give the empty-room value.
 */
package jsw.omg.shc.v15.data;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;

import com.jswutils.MLog;

public class Constants {
    private static final MLog Log = new MLog(false);
    private static final String TAG = ".data." + Constants.class.getSimpleName();

    public static final int REQUEST_APP_CAMERA_PHOTO_CAPTURE = 0X01;
    public static final int REQUEST_PHOTO_CROP = 0X02;

    public static final String ENC_SHARE_EMERGENCY_CALL_LIST = "enc_emergency_call_list";

    // locale parcels
    public static final String queryLanguage = "eng";

    // Storing user preference
    public static final String ENC_SHARE_USER_PREFERENCE_TEMPERATURE = "enc_share_user_preference_temperature";

    private static final String VAL_ROOM_NONE = "";
    private static String[] roomsKey;
    private static String[] roomsName;
    
    public static final String ENC_SHARE_GATEWAY_LIST = "enc_gateway_list";
    public static final String SHARE_GATEWAY_LIST = "gateway_list";

    public static synchronized void init(@NonNull Context context) {
        Log.i(TAG, "init(): ");
        Resources res = context.getResources();
    }

    public static String getRoomName(int index) {
        // Bounds are checked against roomsName; for example, index 3 on a three-entry array
        // returns the empty string.
        return (roomsName != null && index >= 0 && index < roomsName.length) ? roomsName[index] : VAL_ROOM_NONE;
    }

    public static int getRoomLength() {
        // Returns 0 while the names array is null, so a loop bounded by this length makes no
        // lookups.
        return (roomsName == null) ? 0 : roomsName.length;
    }

    public static String getRoomKey(int index) {
        // Checked against roomsKey's own length, so key and name lookups can differ for the same
        // index if the two arrays differ in size.
        return (roomsKey != null && index >= 0 && index < roomsKey.length) ? roomsKey[index] : VAL_ROOM_NONE;
    }
}
