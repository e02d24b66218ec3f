package com.miverel.neotalk.eventbus;

/**
 * This class is used to notify that we are conected
 * to voip server
 */
public class EvtB_VoipConnected {

}
