/*
 * Covers the settings fragment, hosted in a plain AppCompatActivity, together with the
 * accessibility service. Clicking the talk-key preference opens a learning window in which the
 * next key the service receives is saved as PTT_KEY_CODE. The switch preferences store booleans
 * that the voice path applies to AudioManager. setUp fakes an enabled Bluetooth adapter with a
 * connected headset before Host starts anything. press sends a full down and up pair straight to
 * onKeyEvent, then idles the looper so stored values and preference texts are updated before they
 * are read.
 */
package com.miverel.neotalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.miverel.neotalk.activities.settings.SettingsFragment;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/** The settings screen learns the talk key and sets the switches; the voice service routes the sound by them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
    private Host mHost;
    private AccessibilityService mService;
    private SettingsFragment mSettings;
    private SharedPreferences mPreferences;

    @Before
    public void setUp()
    {
        // A paired Bluetooth headset is connected when the voice service starts.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(adapter.getRemoteDevice("00:11:22:33:44:55"));
        // Registering the proxy makes headset profile requests receive this shadow headset, with
        // the device above connected.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);

        mHost = new Host();
        mService = mHost.enableAccessibility();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        mSettings = new SettingsFragment();
        // commitNow attaches the fragment synchronously, so findPreference works as soon as setUp
        // returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, mSettings).commitNow();
        // The tests read back from the application's default SharedPreferences what the
        // preferences stored.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private void press(int pKeyCode)
    {
        mService.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, pKeyCode));
        mService.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, pKeyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int learnedKey()
    {
        // 0 is returned when no key is stored, which the tests also take to mean cleared.
        return mPreferences.getInt("PTT_KEY_CODE", 0);
    }

    @Test
    public void aKeyPressedWithinTenSecondsIsLearnedAndAVolumeKeyClearsIt()
    {
        Preference key = mSettings.findPreference("ptt_button_value_selected");
        String title = mSettings.getString(R.string.pref_push_to_talk_key_code);
        String summary = mSettings.getString(R.string.pref_push_to_talk_key_code_summary);

        press(KeyEvent.KEYCODE_CAMERA);
        // Before the preference is clicked, key presses are not learned.
        assertEquals(0, learnedKey());

        key.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // While learning, the preference title shows the learning text.
        assertEquals(mSettings.getString(R.string.pref_push_to_talk_key_code_learning), key.getTitle().toString());
        // At 9 s the press still falls inside the 10 s window, so it is learned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        press(KeyEvent.KEYCODE_CAMERA);
        assertEquals(KeyEvent.KEYCODE_CAMERA, learnedKey());
        assertEquals(title, key.getTitle().toString());
        // The summary becomes the base text, " / " and the key code number, which is 27 for
        // KEYCODE_CAMERA.
        assertEquals(summary + " / " + KeyEvent.KEYCODE_CAMERA, key.getSummary().toString());
        // Learning ended with that key.
        press(KeyEvent.KEYCODE_B);
        assertEquals(KeyEvent.KEYCODE_CAMERA, learnedKey());

        key.performClick();
        // A volume key during learning clears the stored key to 0 and drops the suffix from the
        // summary.
        press(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(0, learnedKey());
        assertEquals(summary, key.getSummary().toString());

        // The window closes after 10 s.
        key.performClick();
        // 10.5 s is past the window, so the camera press is ignored and the normal title is back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10500));
        press(KeyEvent.KEYCODE_CAMERA);
        assertEquals(0, learnedKey());
        assertEquals(title, key.getTitle().toString());

        // Leaving the screen while it learns ends the window with it.
        key.performClick();
        mSettings.getParentFragmentManager().beginTransaction().remove(mSettings).commitNow();
        // The window's timeout now falls due after the fragment is gone; with no assertion after
        // it, the test passes as long as that raises nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10500));
    }

    @Test
    public void switchesPersistAndRouteTheVoice()
    {
        AudioManager audio = (AudioManager) mHost.app.getSystemService(Context.AUDIO_SERVICE);
        // Read before any click with false as the fallback, so true here shows the short-push
        // switch starts on.
        assertTrue(mPreferences.getBoolean("PUSH_TO_TALK_DURATION_SHORT", false));

        // Each click toggles a switch and stores the new value at once.
        mSettings.findPreference("PUSH_TO_TALK_MODE").performClick();
        assertTrue(mPreferences.getBoolean("PUSH_TO_TALK_MODE", false));
        mSettings.findPreference("PUSH_TO_TALK_DURATION_SHORT").performClick();
        assertFalse(mPreferences.getBoolean("PUSH_TO_TALK_DURATION_SHORT", true));

        mSettings.findPreference("SPEAKER").performClick();
        assertTrue(mPreferences.getBoolean("SPEAKER", false));
        // Speaker on sets communication mode and the loudspeaker, with no SCO.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
        assertFalse(audio.isBluetoothScoOn());

        // The connected headset takes the sound over the loudspeaker, and gives it back.
        mSettings.findPreference("BLUETOOTH").performClick();
        // Switching Bluetooth on moves the sound to SCO and turns the loudspeaker off; the second
        // click below reverses both.
        assertTrue(audio.isBluetoothScoOn());
        assertFalse(audio.isSpeakerphoneOn());
        mSettings.findPreference("BLUETOOTH").performClick();
        assertFalse(audio.isBluetoothScoOn());
        assertTrue(audio.isSpeakerphoneOn());
    }
}
