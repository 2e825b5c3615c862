package com.jswutils;

import android.util.Log;

/**
 * Logs through android.util.Log only when on. The tag may be a String, a Class (its simple name)
 * or any other object (the simple name of its class).
 */
public class MLog {

    private final boolean on;

    public MLog(boolean on) {
        this.on = on;
    }

    private static String tag(Object tag) {
        if (tag instanceof String) {
            return (String) tag;
        }
        if (tag instanceof Class) {
            return ((Class<?>) tag).getSimpleName();
        }
        return tag == null ? "null" : tag.getClass().getSimpleName();
    }

    public void v(Object tag, String msg) {
        if (on) Log.v(tag(tag), msg);
    }

    public void d(Object tag, String msg) {
        if (on) Log.d(tag(tag), msg);
    }

    public void i(Object tag, String msg) {
        if (on) Log.i(tag(tag), msg);
    }

    public void w(Object tag, String msg) {
        if (on) Log.w(tag(tag), msg);
    }

    public void e(Object tag, String msg) {
        if (on) Log.e(tag(tag), msg);
    }
}
