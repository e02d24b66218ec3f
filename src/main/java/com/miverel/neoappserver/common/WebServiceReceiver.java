/*
 * Passes results that a background service sends through Android's ResultReceiver on to a Receiver
 * callback, choosing the callback by status code.
 */
package com.miverel.neoappserver.common;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class WebServiceReceiver extends ResultReceiver {

    private static final String TAG = WebServiceReceiver.class.getSimpleName();
    private Receiver mReceiver;
    public static final int STATUS_RUNNING = 0;
    public static final int STATUS_FINISHED = 1;
    public static final int STATUS_ERROR = 2;

    public interface Receiver {
        void onDataReceived(Bundle resultData);
        void onErrorReceived(Bundle resultData);
    }

    public WebServiceReceiver(Receiver receiver) {
        // The no-argument Handler binds to the Looper of the constructing thread, which must have
        // one; callbacks then run on that thread.
        super(new Handler());
        this.mReceiver = receiver;
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // STATUS_RUNNING or any other code matches no case, so no callback runs.
        switch (resultCode) {
            case STATUS_FINISHED:
                mReceiver.onDataReceived(resultData);
                break;

            case STATUS_ERROR:
                mReceiver.onErrorReceived(resultData);
                break;

        }
    }
}
