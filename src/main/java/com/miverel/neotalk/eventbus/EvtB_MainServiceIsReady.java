package com.miverel.neotalk.eventbus;

/**
 * This class is used to notify that the MainService object is ready
 */
public class EvtB_MainServiceIsReady {}
