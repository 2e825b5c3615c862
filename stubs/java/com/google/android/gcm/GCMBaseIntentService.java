// Stand-in for the GCM client library (com.google.android.gcm, not served by any registry): the
// service base class that turns the push service's intents (see GCMRegistrar) into callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public abstract class GCMBaseIntentService extends IntentService {
    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + TextUtils.join(",", senderIds));
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected void onDeletedMessages(Context context, int total) {
    }

    protected abstract void onError(Context context, String errorId);

    /** Returns true to have the registration retried. */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        // Unlike the GCM library, which calls onUnregistered on an unregistration reply and
        // retries SERVICE_NOT_AVAILABLE through onRecoverableError, this stub calls neither and
        // sends every error to onError.
        if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
            String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
            String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
            if (regId != null) {
                onRegistered(context, regId);
            } else if (error != null) {
                onError(context, error);
            }
        } else if (GCMRegistrar.ACTION_MESSAGE.equals(intent.getAction())) {
            if (GCMRegistrar.VALUE_DELETED_MESSAGES.equals(intent.getStringExtra(GCMRegistrar.EXTRA_MESSAGE_TYPE))) {
                onDeletedMessages(context, intent.getIntExtra(GCMRegistrar.EXTRA_TOTAL_DELETED, 0));
            } else {
                onMessage(context, intent);
            }
        }
    }
}
