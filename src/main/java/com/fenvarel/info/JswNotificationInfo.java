package com.fenvarel.info;

/**
 * The gateway's notification setting (reply 50, command 49): push notifications on or off.
 */
public class JswNotificationInfo {

    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
