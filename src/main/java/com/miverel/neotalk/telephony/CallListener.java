/*
 * Turns phone call state into mute-and-deafen requests on the default EventBus. The constructor
 * gets the TelephonyManager and registers a call state listener straight away, so events start as
 * soon as an instance exists.
 */
package com.miverel.neotalk.telephony;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.miverel.neotalk.eventbus.EvtB_MuteAndDeafRequest;

import org.greenrobot.eventbus.EventBus;

public class CallListener
{
    private static final String TAG = CallListener.class.getSimpleName();

    private Context mContext;

    private TelephonyManager mTelephonyManager;
    private PhoneStateListener mPhoneStateListener;

    public CallListener(Context context) {
        this.mContext = context;
        initMembers();
    }

    private void initMembers() {
        mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        mPhoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // Indicates the state of the phone network activity.
                switch (state) {
                    // A ringing call and an active call both post a request with true; the two
                    // cases share one branch.
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                    case TelephonyManager.CALL_STATE_RINGING:
                        Log.d(TAG, "Telephony CallListener CALL STATE_OFFHOOK or STATE_RINGING");
                        EventBus.getDefault().post(new EvtB_MuteAndDeafRequest(true));
                        break;

                    // Returning to idle posts false, undoing the request; any other state value
                    // posts nothing.
                    case TelephonyManager.CALL_STATE_IDLE:
                        Log.d(TAG, "Telephony CallListener CALL STATE_IDLE");
                        EventBus.getDefault().post(new EvtB_MuteAndDeafRequest(false));
                        break;
                }
            }
        };

        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }
}
