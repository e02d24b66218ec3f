/*
 * Checks how key events handed to the accessibility service's onKeyEvent become talk requests.
 * settings writes the learned key code and the two mode switches into default shared preferences.
 * key feeds one event and idles the main looper. push holds a key for a span of looper time
 * between down and up. EventRecorder collects talk:true and talk:false entries, and each take
 * returns only what arrived since the previous take.
 */
package com.miverel.neotalk;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import androidx.preference.PreferenceManager;

import com.miverel.neotalk.models.PttButton;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The learned hardware key, forwarded by the accessibility service, asks PttButton to talk per the mode switches. */
@RunWith(RobolectricTestRunner.class)
public class PttKeyTest
{
    /**
     * The camera key acts as the learned key; KEYCODE_A stands for any other key.
     */
    private static final int KEY = KeyEvent.KEYCODE_CAMERA;

    private Host mHost;
    private AccessibilityService mService;
    private EventRecorder mRecorder;

    @Before
    public void setUp()
    {
        mHost = new Host();
        mService = mHost.enableAccessibility();
        PttButton.getInstance(mHost.app, null);
        mRecorder = new EventRecorder();
    }

    private void settings(int pKeyCode, boolean pHoldToTalk, boolean pAnyPush)
    {
        // commit writes synchronously, so the service reads the new values on the very next key
        // event.
        PreferenceManager.getDefaultSharedPreferences(mHost.app).edit().putInt("PTT_KEY_CODE", pKeyCode)
                .putBoolean("PUSH_TO_TALK_MODE", pHoldToTalk).putBoolean("PUSH_TO_TALK_DURATION_SHORT", pAnyPush).commit();
    }

    private void key(int pAction, int pKeyCode)
    {
        mService.onKeyEvent(new KeyEvent(pAction, pKeyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user holds the key down for pMillis. */
    private void push(int pKeyCode, long pMillis)
    {
        key(KeyEvent.ACTION_DOWN, pKeyCode);
        // Only the looper clock moves here, and that is the clock the hold length is measured on,
        // as the 800 ms and 1500 ms pushes show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(pMillis));
        key(KeyEvent.ACTION_UP, pKeyCode);
    }

    @Test
    public void learnedKeyTalksWhileHeldOtherKeysDoNothing()
    {
        // Hold-to-talk on: key down starts talking and key up stops it.
        settings(KEY, true, true);

        key(KeyEvent.ACTION_DOWN, KEY);
        assertEquals(asList("talk:true"), mRecorder.take());
        key(KeyEvent.ACTION_UP, KEY);
        assertEquals(asList("talk:false"), mRecorder.take());

        push(KeyEvent.KEYCODE_A, 100);
        assertEquals(emptyList(), mRecorder.take());

        // No key learned: no key talks.
        settings(0, true, true);
        push(KEY, 100);
        assertEquals(emptyList(), mRecorder.take());
    }

    @Test
    public void withoutHoldToTalkEachPushSwitchesTalking()
    {
        settings(KEY, false, true);

        // The press repeats the current state, the release switches it.
        push(KEY, 100);
        // Starting from not talking, the press reports false again and the release switches to
        // true; the second push mirrors this from true to false.
        assertEquals(asList("talk:false", "talk:true"), mRecorder.take());
        push(KEY, 100);
        assertEquals(asList("talk:true", "talk:false"), mRecorder.take());
    }

    @Test
    public void withLongPushOnlyAPushOverOneSecondSwitches()
    {
        settings(KEY, false, false);

        push(KEY, 800);
        // With short pushes off, 800 ms is under one second, so the release repeats false; 1500 ms
        // is over it, so the release switches to true.
        assertEquals(asList("talk:false", "talk:false"), mRecorder.take());
        push(KEY, 1500);
        assertEquals(asList("talk:false", "talk:true"), mRecorder.take());
    }
}
