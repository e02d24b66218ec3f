package com.miverel.neotalk.eventbus;

/**
 * Cette classe permet de notifier :
 *   - quand la demande d'emission est effective
 *   - quelle à été libérée
 */
public class EvtB_Talking {
    public static final String EVT_TALK_ON   = "EVT_TALK_ON";
    public static final String EVT_TALK_OFF  = "EVT_TALK_OFF";
    public static final String ACT_TALK_OFF  = "ACT_TALK_OFF";
    public static final String ACT_TALK_OFN  = "ACT_TALK_OFN";

    private String mMsg;

    public EvtB_Talking(String msg) {
        mMsg = msg;
    }

    public String getMsg() { return mMsg; }
}
