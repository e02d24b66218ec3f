/*
 * Checks that a headset button press becomes a talk request only once the BLUETOOTH preference is
 * on. headsetButton reads private fields of PttButton, its BtHeadset and the platform MediaSession
 * to reach the session's callback stub. It calls onMediaButton on that stub as the system would,
 * with a KEYCODE_HEADSETHOOK key event. The main looper is then drained so the press is handled
 * before EventRecorder takes the events posted since the last take.
 */
package com.miverel.neotalk.bluetooth;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.session.MediaSession;
import android.os.Looper;
import android.os.Process;
import android.os.ResultReceiver;
import android.view.KeyEvent;

import androidx.preference.PreferenceManager;

import com.miverel.neotalk.EventRecorder;
import com.miverel.neotalk.Host;
import com.miverel.neotalk.models.PttButton;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Bluetooth headset's talk button asks to talk when the BLUETOOTH switch is on. */
@RunWith(RobolectricTestRunner.class)
public class HeadsetButtonTest
{
    /**
     * Reads a private field declared on exactly pClass and not on a superclass; a renamed field
     * throws NoSuchFieldException.
     */
    private static Object field(Class<?> pClass, Object pObject, String pName) throws ReflectiveOperationException
    {
        Field field = pClass.getDeclaredField(pName);
        field.setAccessible(true);
        return field.get(pObject);
    }

    /** What Android's media session service does with a headset button: hands it to the app's active session. */
    private static void headsetButton(PttButton pPttButton, int pAction) throws ReflectiveOperationException
    {
        BtHeadset headset = (BtHeadset) field(PttButton.class, pPttButton, "mBtHeadset");
        MediaSession session = (MediaSession) field(BtHeadset.class, headset, "mMediaSession");
        Object callback = field(MediaSession.class, session, "mCbStub");
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(pAction, KeyEvent.KEYCODE_HEADSETHOOK));
        // The caller package android and the system uid present the call as coming from the
        // system; the argument types must match the stub's onMediaButton, or getMethod throws
        // NoSuchMethodException.
        callback.getClass().getMethod("onMediaButton", String.class, int.class, int.class, Intent.class, int.class, ResultReceiver.class)
                .invoke(callback, "android", 0, Process.SYSTEM_UID, button, 0, null);
        // Runs whatever the press posted to the main looper, so its events exist before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void headsetButtonTalksOnlyWhenBluetoothIsOn() throws ReflectiveOperationException
    {
        Host host = new Host();
        PttButton pttButton = PttButton.getInstance(host.app, null);
        EventRecorder recorder = new EventRecorder();
        // Push-to-talk mode stays on throughout, so the BLUETOOTH switch is the only thing that
        // differs between the two halves.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("PUSH_TO_TALK_MODE", true).commit();

        headsetButton(pttButton, KeyEvent.ACTION_DOWN);
        headsetButton(pttButton, KeyEvent.ACTION_UP);
        // With BLUETOOTH unset, a full press and release posts nothing.
        assertEquals(emptyList(), recorder.take());

        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("BLUETOOTH", true).commit();
        headsetButton(pttButton, KeyEvent.ACTION_DOWN);
        // Down asks to talk and up asks to stop, one event each.
        assertEquals(asList("talk:true"), recorder.take());
        headsetButton(pttButton, KeyEvent.ACTION_UP);
        assertEquals(asList("talk:false"), recorder.take());
    }
}
