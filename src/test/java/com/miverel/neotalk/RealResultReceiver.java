package com.miverel.neotalk;

import android.os.ResultReceiver;

import org.robolectric.annotation.Implements;

/**
 * Host part (registered in robolectric.properties): Robolectric's
 * own ResultReceiver shadow calls onReceiveResult on the sending thread; Android posts it to the
 * receiver's Handler. This empty shadow replaces it so the real ResultReceiver.send runs.
 */
@Implements(ResultReceiver.class)
public class RealResultReceiver
{
}
