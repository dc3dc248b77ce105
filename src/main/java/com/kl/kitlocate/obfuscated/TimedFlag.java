/*
 * Abstract base that gives subclasses an id and a user-setting flag that only code in the same
 * package can change.
 */
package com.kl.kitlocate.obfuscated;

public abstract class TimedFlag {

    private boolean userSetting;

    public abstract long getId();

    public boolean isUserSetting() {
        return this.userSetting;
    }

    void setUserSetting(final boolean userSetting) {
        this.userSetting = userSetting;
    }

}
