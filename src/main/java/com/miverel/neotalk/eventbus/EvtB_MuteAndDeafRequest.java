/*
 * Event holding one boolean request state, fixed at construction and read back through getState.
 */
package com.miverel.neotalk.eventbus;

//--------------------------------------------------------------------------------------------------
// demande de Mute  Deaf
//--------------------------------------------------------------------------------------------------
public class EvtB_MuteAndDeafRequest {

    private boolean mState;

    public EvtB_MuteAndDeafRequest(boolean state) {
        mState = state;
    }

    public boolean getState() { return mState; }
}
