package com.miverel.neotalk.eventbus;

//--------------------------------------------------------------------------------------------------
// when the Bthead set is pushed to talk
//--------------------------------------------------------------------------------------------------
public class EvtB_BtHeadsetPttButton {
    private int mState;

    public EvtB_BtHeadsetPttButton(int s) {
        super();
        mState = s;
    }

    public int getState() { return mState; }
}
