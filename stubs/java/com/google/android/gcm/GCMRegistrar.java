// Stand-in for the GCM client library (com.google.android.gcm, not served by any registry) and
// for the push service behind it: register() makes up a registration id, keeps it, and hands the
// registration intent to the app's GCMIntentService, as the push service would.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class GCMRegistrar {
    /** Intents the push service hands to the app's service, with their extras. */
    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String ACTION_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_ERROR = "error";
    public static final String EXTRA_MESSAGE_TYPE = "message_type";
    public static final String VALUE_DELETED_MESSAGES = "deleted_messages";
    public static final String EXTRA_TOTAL_DELETED = "total_deleted";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() { }

    /** The stored registration id, "" when the app is not registered. */
    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        String regId = "APA91b" + UUID.randomUUID().toString().replace("-", "");
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(PROPERTY_REG_ID, regId).apply();
        deliver(context, new Intent(ACTION_REGISTRATION).putExtra(EXTRA_REGISTRATION_ID, regId));
    }

    /** Hands an intent (registration or message) to the app's GCMIntentService, as the push service does. */
    public static void deliver(Context context, Intent intent) {
        intent.setClassName(context, context.getPackageName() + ".gcmlabs.GCMIntentService");
        context.startService(intent);
    }
}
