/*
 * Event with no fields; subscribers receive only its type.
 */
package com.miverel.neotalk.eventbus;

public class EvtB_Notification {}
