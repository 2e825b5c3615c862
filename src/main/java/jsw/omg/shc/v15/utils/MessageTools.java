/*
 * Shows a short toast for a string resource, so callers do not repeat the Toast call.
 */
package jsw.omg.shc.v15.utils;

import android.content.Context;
import android.widget.Toast;

public final class MessageTools {
    private MessageTools() { }

    public static void showToast(Context context, int stringResId) {
        Toast.makeText(context, stringResId, Toast.LENGTH_SHORT).show();
    }
}
