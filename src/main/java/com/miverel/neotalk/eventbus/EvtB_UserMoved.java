package com.miverel.neotalk.eventbus;

/**
 * This class is used to notify that a user moved.
 */
public class EvtB_UserMoved {}
