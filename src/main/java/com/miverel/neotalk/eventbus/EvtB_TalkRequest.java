/*
 * Event carrying one boolean talk request state, read via getState.
 */
package com.miverel.neotalk.eventbus;

public class EvtB_TalkRequest {

    private boolean mState;

    public EvtB_TalkRequest(boolean state) {
        mState = state;
    }

    public boolean getState() { return mState; }
}
