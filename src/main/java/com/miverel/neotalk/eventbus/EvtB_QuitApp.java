package com.miverel.neotalk.eventbus;

/**
 * This class is used to notify that the user wants to quit the appp.
 */
public class EvtB_QuitApp {}
