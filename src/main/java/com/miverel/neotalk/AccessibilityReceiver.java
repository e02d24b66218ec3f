/*
 * Broadcast receiver whose handler ignores every intent it receives and keeps no state.
 */
package com.miverel.neotalk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AccessibilityReceiver extends BroadcastReceiver {

    public AccessibilityReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
