/*
 * Event carrying a single int state for the headset push-to-talk button; the possible values are
 * chosen by whoever posts it.
 */
package com.miverel.neotalk.eventbus;

//--------------------------------------------------------------------------------------------------
// when the Bthead set is pushed to talk
//--------------------------------------------------------------------------------------------------
public class EvtB_BtHeadsetPttButton {
    private int mState;

    public EvtB_BtHeadsetPttButton(int state) {
        super();
        mState = state;
    }

    public int getState() { return mState; }
}
