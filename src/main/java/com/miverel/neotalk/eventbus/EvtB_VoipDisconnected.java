package com.miverel.neotalk.eventbus;

/**
 * This class is used to notify that we are disconnected
 * from voip server
 */
public class EvtB_VoipDisconnected {

}
