/*
 * Drives the lock-screen talk button through Robolectric. setUp enables the accessibility service
 * through Host, creates the PttButton instance, takes the TalkButton out of the shadow window
 * manager and marks the keyguard locked. Each test then sends system or app broadcasts, or
 * synthetic touches, to the button. After each one it idles the main looper so that receivers and
 * posted work have run before the assertions read visibility, the icon resource or the window
 * layout params.
 */
package com.miverel.neotalk;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.miverel.neotalk.models.PttButton;
import com.miverel.neotalk.services.accessibility.TalkButton;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The talk button the accessibility service draws on the lock screen. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenButtonTest
{
    private Host mHost;
    private AccessibilityService mService;
    private TalkButton mButton;

    @Before
    public void setUp()
    {
        mHost = new Host();
        mService = mHost.enableAccessibility();
        // Called before any test, so the PttButton instance exists when taps and broadcasts reach
        // the button.
        PttButton.getInstance(mHost.app, null);
        // The button is taken from the windows the service added while being enabled. If none was
        // added, the field stays null and every test fails on its first use.
        mButton = lastTalkButton();
        // With the keyguard locked, screen-on broadcasts are what decide whether the button is
        // shown.
        shadowOf((KeyguardManager) mHost.app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
    }

    /**
     * Keeps the last TalkButton found, so if the service added more than one window with a button,
     * the most recently added one is used.
     */
    private TalkButton lastTalkButton()
    {
        TalkButton button = null;
        ShadowWindowManagerImpl windows = Shadow.extract(mService.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews())
            if (view instanceof TalkButton)
                button = (TalkButton) view;
        return button;
    }

    private void broadcast(String pAction)
    {
        mHost.app.sendBroadcast(new Intent(pAction));
        // Robolectric delivers broadcasts through the main looper, so idling here runs the
        // receivers before the caller asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void touch(int pAction, float pX, float pY)
    {
        long now = SystemClock.uptimeMillis();
        // Each event is obtained fresh, with down time and event time both set to now and meta
        // state 0.
        mButton.dispatchTouchEvent(MotionEvent.obtain(now, now, pAction, pX, pY, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** TalkButton times presses with the wall clock. */
    private void waitMillis(long pMillis) throws InterruptedException
    {
        Thread.sleep(pMillis);
        // Both clocks must move by the same amount. The sleep advances real time, and idleFor
        // advances the paused looper clock and runs any delayed callbacks that fall due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(pMillis));
    }

    private int iconId()
    {
        // getCreatedFromResId gives the drawable resource the current image was loaded from, so it
        // can be compared with R.drawable ids.
        return shadowOf(mButton.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void shownWhileLockedOnceAllowedAndGoneWithTheApp()
    {
        broadcast(Intent.ACTION_SCREEN_ON);
        // Without the SHOW_PTT_BUTTON broadcast, screen-on alone leaves the button hidden even
        // while locked.
        assertEquals(View.GONE, mButton.getVisibility());

        // MainService allows it once the main screen opens.
        broadcast("com.miverel.neotalk.SHOW_PTT_BUTTON");
        broadcast(Intent.ACTION_SCREEN_ON);
        assertEquals(View.VISIBLE, mButton.getVisibility());
        // ACTION_USER_PRESENT, sent on unlock, hides the button again.
        broadcast(Intent.ACTION_USER_PRESENT);
        assertEquals(View.GONE, mButton.getVisibility());

        // QUIT_APP makes the service stop itself and blank the enabled-accessibility-services
        // setting; after that, screen-on no longer shows the button.
        broadcast("com.miverel.neotalk.QUIT_APP");
        assertTrue(shadowOf(mService).isStoppedBySelf());
        assertEquals("", Settings.Secure.getString(mHost.app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES));
        broadcast(Intent.ACTION_SCREEN_ON);
        assertEquals(View.GONE, mButton.getVisibility());
    }

    @Test
    public void tapAsksToTalkAndTheIconFollowsTheTalkState() throws InterruptedException
    {
        EventRecorder recorder = new EventRecorder();
        assertEquals(R.drawable.ic_mic_off_white_24dp, iconId());

        // A 100 ms hold, far under the 600 ms used for the drag test, counts as a tap and records
        // exactly one talk:true request.
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        waitMillis(100);
        touch(MotionEvent.ACTION_UP, 10, 10);
        assertEquals(asList("talk:true"), recorder.take());

        // What MainService broadcasts when talking starts and stops.
        broadcast("com.miverel.neotalk.SET_PTT_BUTTON_ON");
        // SET_PTT_BUTTON_ON swaps in the open-mic icon, and OFF restores the muted one.
        assertEquals(R.drawable.ic_mic_white_24dp, iconId());
        broadcast("com.miverel.neotalk.SET_PTT_BUTTON_OFF");
        assertEquals(R.drawable.ic_mic_off_white_24dp, iconId());
    }

    @Test
    public void longPressDragsTheButtonAndItKeepsItsPlace() throws InterruptedException
    {
        EventRecorder recorder = new EventRecorder();

        touch(MotionEvent.ACTION_DOWN, 10, 10);
        // Holding 600 ms before moving turns the gesture into a drag, so no talk request is
        // recorded.
        waitMillis(600);
        touch(MotionEvent.ACTION_MOVE, 110, 210);
        touch(MotionEvent.ACTION_UP, 110, 210);

        assertEquals(asList(), recorder.take());
        WindowManager.LayoutParams moved = (WindowManager.LayoutParams) mButton.getLayoutParams();
        // The finger moved 100 right and 200 down from the down point, and the window ends at
        // x=100, y=200.
        assertEquals(100, moved.x);
        assertEquals(200, moved.y);

        // The next start of the service puts it back there.
        mButton = new TalkButton(mService);
        // A new TalkButton on the same service reads the stored position back into its layout
        // params.
        WindowManager.LayoutParams restored = (WindowManager.LayoutParams) mButton.getLayoutParams();
        assertEquals(100, restored.x);
        assertEquals(200, restored.y);
    }
}
