/*
 * Turns presses of a push-to-talk control into talk requests posted on the EventBus. Presses
 * arrive either as Bluetooth headset events delivered through the bus or as broadcasts carrying a
 * key code, and each is checked against freshly reloaded preferences. updateTalkState moves the
 * shared mCurrentTalkState according to the chosen mode, and sendTalkRequest posts that state as
 * an EvtB_TalkRequest. A single instance is kept in a static field; the first getInstance call
 * creates it, registers it on the bus and registers the broadcast receiver.
 */
package com.miverel.neotalk.models;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.miverel.neotalk.AccessibilityReceiver;
import com.miverel.neotalk.app.MainApp;
import com.miverel.neotalk.bluetooth.BtHeadset;
import com.miverel.neotalk.eventbus.EvtB_BtHeadsetPttButton;
import com.miverel.neotalk.eventbus.EvtB_TalkRequest;
import com.miverel.neotalk.voip.NeoVoipServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PttButton {

    private static final String TAG = PttButton.class.getSimpleName();

    public static final String PREF_KEY_PUSH_TO_TALK_MODE = "PUSH_TO_TALK_MODE";
    public static final String PREF_KEY_PUSH_TO_TALK_DURATION_SHORT = "PUSH_TO_TALK_DURATION_SHORT";
    public static final String PREF_KEY_PTT_KEY_CODE = "PTT_KEY_CODE";

    /**
     * The check is a strict greater-than, so a hold of exactly 1000 ms is not a long push.
     */
    private static final long LONG_PUSH_MIN_DURATION = 1000; // Duration in ms to consider a "long push"

    private static final int BUTTON_ACTION_DOWN = 1;
    private static final int BUTTON_ACTION_UP = 2;

    private AccessibilityReceiver mAccessibilityReceiver;
    private Context mContext;
    private BtHeadset mBtHeadset;
    private int mKeyCode;
    private boolean mPushDurationShort; // True to toggle on any push, else only on a "long push"
    private boolean mPushToTalkMode;    // False for "a shot" to talk / "a shot" to stop
    private boolean mUseBluetooth;
    /**
     * The talk state that updateTalkState changes and sendTalkRequest posts; it starts false.
     */
    private boolean mCurrentTalkState;
    /**
     * Elapsed realtime of the last press in a-shot mode, or -1 before any press; it is not cleared
     * on release.
     */
    private long mLongPushStartTimestamp;

    private static PttButton mInstance;
    private NeoVoipServer mNeoVoipServer;

    /**
     * The first call's context and server are kept, and the arguments passed on later calls are
     * ignored.
     */
    public static PttButton getInstance(Context context, NeoVoipServer voipServer) {
        if (mInstance == null)
            mInstance = new PttButton(context, voipServer);
        return mInstance;
    }

    @Subscribe
    public void onEvent(EvtB_BtHeadsetPttButton event) {
        // Preferences are reread on every event, so changed settings take effect without
        // recreating the instance.
        getPreferences();

        if (mUseBluetooth) {
            Log.d(TAG, "EvtB_BtHeadsetPttButton : " + event.getState());

            // Other values change nothing but still resend the current talk state.
            if (event.getState() == BtHeadset.BUTTON_PRESSED)
                updateTalkState(BUTTON_ACTION_DOWN);
            else if (event.getState() == BtHeadset.BUTTON_RELEASED)
                updateTalkState(BUTTON_ACTION_UP);

            sendTalkRequest();
        }
    }


    public void setKeyEvent(int keyCode, int keyEvent) {
        getPreferences();

        // A stored key code of 0 turns key handling off; only the configured key code updates and
        // resends the state.
        if (mKeyCode != 0) {
            if (keyCode == mKeyCode) {
                if (keyEvent == KeyEvent.ACTION_DOWN)
                    updateTalkState(BUTTON_ACTION_DOWN);
                else if (keyEvent == KeyEvent.ACTION_UP)
                    updateTalkState(BUTTON_ACTION_UP);

                sendTalkRequest();
            }
        }
    }

    public void setCurrentTalkState(boolean currentTalkState) {
        mCurrentTalkState = currentTalkState;
    }


    /**
     * The value lasts only until the next getPreferences call, which every key or headset event
     * makes, so the stored PTT_KEY_CODE preference replaces it.
     */
    public void setKeyCode(int keyCode) {
        mKeyCode = keyCode;
    }

    private PttButton(Context context, NeoVoipServer voipServer) {
        EventBus.getDefault().register(this);

        mContext = context;
        mNeoVoipServer = voipServer;
        mBtHeadset = new BtHeadset(mContext);

        mCurrentTalkState = false;
        // -1 marks that no press has been seen yet, so in long-push mode a release without an
        // earlier press never toggles.
        mLongPushStartTimestamp = -1;

        getPreferences();
        initAccessibilityServiceReceiver();
    }

    private void getPreferences() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainApp.getContext());
        mKeyCode = sp.getInt(PREF_KEY_PTT_KEY_CODE, 0);
        mPushToTalkMode = sp.getBoolean(PREF_KEY_PUSH_TO_TALK_MODE, false);
        mPushDurationShort = sp.getBoolean(PREF_KEY_PUSH_TO_TALK_DURATION_SHORT, true);
        // The defaults are key code 0, a-shot mode, a toggle on any push, and Bluetooth off.
        mUseBluetooth = sp.getBoolean("BLUETOOTH", false);
    }

    private void initAccessibilityServiceReceiver() {
        mAccessibilityReceiver = new AccessibilityReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.miverel.neotalk.KEY_PRESSED")) {
                    int keyCode = intent.getIntExtra("KeyCode", 0);
                    Log.d(TAG, "EVENT_KEY_PRESSED : " + keyCode);
                    setKeyEvent(keyCode, KeyEvent.ACTION_DOWN);
                } else if (intent.getAction().equals("com.miverel.neotalk.KEY_RELEASED")) {
                    int keyCode = intent.getIntExtra("KeyCode", 0);
                    Log.d(TAG, "EVENT_KEY_RELEASED : " + keyCode);
                    setKeyEvent(keyCode, KeyEvent.ACTION_UP);
                } else if (intent.getAction().equals("com.miverel.neotalkPTT_BUTTON_ICON_CLICKED")) {
                    Log.d(TAG, "EVENT_PTT_BUTTON_ICON_CLICKED");
                    // The icon click posts the opposite of what the server reports rather than
                    // using mCurrentTalkState, and it leaves mCurrentTalkState unchanged.
                    if (isTalking()) {
                        EventBus.getDefault().post(new EvtB_TalkRequest(false));
                    } else {
                        EventBus.getDefault().post(new EvtB_TalkRequest(true));
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter("com.miverel.neotalk.KEY_PRESSED");
        filter.addAction("com.miverel.neotalk.KEY_RELEASED");
        filter.addAction("com.miverel.neotalkPTT_BUTTON_ICON_CLICKED");
        // Registered as not exported, so broadcasts from other apps are not delivered to this
        // receiver.
        ContextCompat.registerReceiver(mContext, mAccessibilityReceiver, new IntentFilter(filter),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private boolean isTalking() {
        return mNeoVoipServer != null && mNeoVoipServer.isTalking();
    }

    /**
     * In push-to-talk mode, a press sets talking and a release clears it. In a-shot mode, a press
     * only records the time, and a release toggles the state on every push or, when long pushes
     * are required, only after a hold longer than LONG_PUSH_MIN_DURATION. For example, a press at
     * 5000 ms and a release at 6200 ms give 1200 > 1000, so the state toggles, while a release at
     * 5800 ms leaves it as it was.
     */
    private void updateTalkState(int buttonAction) {
        if (mPushToTalkMode) {
            // Talk while the button is held down
            if (buttonAction == BUTTON_ACTION_DOWN)
                mCurrentTalkState = true;
            else if (buttonAction == BUTTON_ACTION_UP)
                mCurrentTalkState = false;
        } else {
            // A shot mode
            if (buttonAction == BUTTON_ACTION_DOWN) {
                // Long push start
                mLongPushStartTimestamp = SystemClock.elapsedRealtime();
            } else if (buttonAction == BUTTON_ACTION_UP) {
                if (mPushDurationShort) {
                    // Toggle
                    mCurrentTalkState = !mCurrentTalkState;
                } else {
                    // Toggle only after a long push
                    if (mLongPushStartTimestamp != -1) {
                        if (SystemClock.elapsedRealtime() - mLongPushStartTimestamp > LONG_PUSH_MIN_DURATION) {
                            mCurrentTalkState = !mCurrentTalkState;
                        }
                    }
                }
            }
        }
    }

    /**
     * Posts on every call, even when the state did not change, so subscribers receive a repeat of
     * the current request.
     */
    private void sendTalkRequest() {
        if (mCurrentTalkState)
            EventBus.getDefault().post(new EvtB_TalkRequest(true));
        else
            EventBus.getDefault().post(new EvtB_TalkRequest(false));
    }
}
