package com.miverel.neotalk.eventbus;

/**
 * This class is used to notify that an user changed his state.
 */
public class EvtB_UsersStateChanged {}
