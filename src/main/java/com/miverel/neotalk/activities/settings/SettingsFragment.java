/*
 * Lets the user teach the app which hardware key acts as push-to-talk, alongside the other
 * settings loaded from the preference XML. Tapping the key-code preference opens a 10 s learning
 * window driven by a CountDownTimer. During that window a broadcast receiver listens for
 * key-pressed broadcasts, and the first nonzero code it gets is saved under "PTT_KEY_CODE" in the
 * default shared preferences, which closes the window. mKeyLearningActive is the flag that decides
 * whether incoming codes are kept, and showKeyCodeLearningState repaints the preference for both
 * the blinking and idle states.
 */
package com.miverel.neotalk.activities.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.miverel.neotalk.R;

public class SettingsFragment extends PreferenceFragmentCompat {
    private static final String TAG = SettingsFragment.class.getSimpleName();

    private Preference mKeyCodeLearningPref;
    private CountDownTimer    mKeyLearningTimer;
    private static final int KEY_LEARNING_DELAY = 10000;
    private boolean           mKeyLearningActive = false;
    private MessageReceiver mMessageReceiver;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.root_preferences, rootKey);

        // showKeyCodeLearningState uses this field directly, so the preference XML must define
        // this key.
        mKeyCodeLearningPref = findPreference("ptt_button_value_selected");
        if (mKeyCodeLearningPref != null)
        {
            mKeyCodeLearningPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startKeyLearning(getActivity());
                    return true;
                }
            });
        }
        IntentFilter intentFilter = new IntentFilter("com.miverel.neotalk.KEY_PRESSED");
        intentFilter.addAction("com.miverel.neotalk.KEY_RELEASED");
        mMessageReceiver = new MessageReceiver();
        // Not exported, so only broadcasts from this app reach the receiver. It stays registered
        // from here until onDestroy, whether or not learning is active.
        ContextCompat.registerReceiver(this.requireActivity(), mMessageReceiver, new IntentFilter(intentFilter), ContextCompat.RECEIVER_NOT_EXPORTED);
        
        // Create a new Timer Instance
        mKeyLearningTimer = new CountDownTimer(KEY_LEARNING_DELAY, 500) {
            @Override
            public void onTick(long l) {
                // Learning in progress: blink the title
                showKeyCodeLearningState(2);
            }
            
            @Override
            public void onFinish() {
                stopKeyLearning();
            }
        };
        // Learning done: show the stored key code
        showKeyCodeLearningState(1);
    }
    
    @Override
    public void onDestroy() {
        // A learning window still open would tick on a fragment with no activity.
        mKeyLearningTimer.cancel();
        if (mMessageReceiver != null) {
            this.requireActivity().unregisterReceiver(mMessageReceiver);
            mMessageReceiver = null;
        }
        super.onDestroy();
    }
    
    private class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.miverel.neotalk.KEY_PRESSED"))
            {
                Log.d(TAG,"EVENT_KEY_PRESSED : "+ intent.getIntExtra("KeyCode", 0));
                // A missing KeyCode extra arrives as 0, which setKeyCode treats as nothing
                // received.
                setKeyCode(intent.getIntExtra("KeyCode", 0));
            }
            else if (intent.getAction().equals("com.miverel.neotalk.KEY_RELEASED"))
            {
                // Releases are only logged; learning completes on the press.
                Log.d(TAG,"EVENT_KEY_RELEASED : "+ intent.getIntExtra("KeyCode", 0));
            }
        }
    }
    
    /**
     * Only arms the flag and the timer; the code itself arrives later through MessageReceiver and
     * setKeyCode.
     */
    private void startKeyLearning(Context context) {
        mKeyLearningActive = true;
        mKeyLearningTimer.start();
    }
    
    /**
     * Reached both on timeout and after a key is stored, so the title is restored from whichever
     * blink state it was in and the summary shows the current value.
     */
    private void stopKeyLearning() {
        mKeyLearningActive = false;
        mKeyLearningTimer.cancel();
        showKeyCodeLearningState(1);
    }
    
    private void setKeyCode(int keyCode) {
        Log.d(TAG,"setKeyCode : "+ keyCode);
        // Presses outside the learning window, or without a code, leave the stored value
        // untouched.
        if (!mKeyLearningActive || keyCode == 0)
            return;
        
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP))
            keyCode = KeyEvent.KEYCODE_UNKNOWN; // Volume keys are not accepted, key code set to 0
        // Written to the default shared preferences, not to the AppPreferences file, so readers of
        // the PTT key must look here.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(requireActivity()).edit();
        editor.putInt("PTT_KEY_CODE", keyCode);
        editor.apply();
        stopKeyLearning();
    }
    
    /**
     * State 2 toggles the title between the normal and the learning text. State 1 sets the normal
     * title and appends the stored code to the summary: a stored 131 gives "<summary> / 131",
     * while 0, such as a rejected volume key, gives the bare summary. Any other state value
     * changes nothing.
     */
    private void showKeyCodeLearningState(int state) {
        switch (state) {
            case 2:
                if (mKeyCodeLearningPref.getTitle().equals(getString(R.string.pref_push_to_talk_key_code_learning)))
                    mKeyCodeLearningPref.setTitle(getString(R.string.pref_push_to_talk_key_code));
                else
                    mKeyCodeLearningPref.setTitle(getString(R.string.pref_push_to_talk_key_code_learning));
                break;
            case 1:
                mKeyCodeLearningPref.setTitle(getString(R.string.pref_push_to_talk_key_code));
                int pttKeyCode = PreferenceManager.getDefaultSharedPreferences(requireActivity()).getInt("PTT_KEY_CODE", 0);
                if (pttKeyCode != 0) {
                    mKeyCodeLearningPref.setSummary(getString(R.string.pref_push_to_talk_key_code_summary) + " / " + pttKeyCode);
                } else
                    mKeyCodeLearningPref.setSummary(getString(R.string.pref_push_to_talk_key_code_summary));
                break;
        }
    }
}
