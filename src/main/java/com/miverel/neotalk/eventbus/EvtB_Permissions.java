package com.miverel.neotalk.eventbus;

/**
 * This class is used to notify whether the user has authorized all of our demand concerning
 * the permissions.
 * The event contains a true or false boolean is permissions what the user answered.
 */
public class EvtB_Permissions {

    private boolean mAllGranted;

    public EvtB_Permissions(boolean value) {
        mAllGranted = value;
    }

    public boolean isAllGranted() { return mAllGranted; }
}
