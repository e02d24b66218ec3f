/*
 * Runs each test from the state VoiceStart.started builds for VoiceStart.ME, with the main
 * activity on top, and tears it down with VoiceStart.end afterwards. Tests drive the options menu,
 * the foreground notification's content intent and the back key. They read the navigation host's
 * primary fragment or current destination to see which screen is shown.
 */
package com.miverel.neotalk.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.miverel.neotalk.Host;
import com.miverel.neotalk.R;
import com.miverel.neotalk.activities.about.About;
import com.miverel.neotalk.activities.settings.SettingsFragment;
import com.miverel.neotalk.services.main.MainService;
import com.miverel.neotalk.voip.VoiceStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** About, the Settings menu, notification tap and quit from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{
    private Host mHost;
    private MainActivity mMain;

    @Before
    public void start()
    {
        mHost = VoiceStart.started(VoiceStart.ME);
        mMain = mHost.top(MainActivity.class);
    }

    @After
    public void end()
    {
        VoiceStart.end(mHost);
    }

    private Fragment shownFragment()
    {
        NavHostFragment host = (NavHostFragment) mMain.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // Navigation commits fragment changes asynchronously, so a step is needed before the
        // primary navigation fragment reflects the last click.
        mHost.step();
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    @Test
    public void menuOpensAboutWithVersionAndSerialAndSettings()
    {
        shadowOf(mMain).clickMenuItem(R.id.menu_about);
        About about = (About) shownFragment();
        // The version name and version code are shown together, with the code in brackets.
        assertEquals("Version 1.2.0 (11)", ((TextView) about.getView().findViewById(R.id.text_app_version)).getText().toString());
        assertEquals("Serial number: " + VoiceStart.ME, ((TextView) about.getView().findViewById(R.id.text_serial_number)).getText().toString());

        shadowOf(mMain).clickMenuItem(R.id.menu_settings);
        assertTrue(shownFragment() instanceof SettingsFragment);
        // Back leaves settings for the contacts screen, without quitting.
        mMain.onBackPressed();
        // Back from settings lands on the contactsController destination.
        assertEquals(R.id.contactsController, NavHostFragment.findNavController(shownFragment()).getCurrentDestination().getId());
        assertTrue(!mHost.appClosed() && !mMain.isFinishing());
    }

    @Test
    public void notificationTapBringsTheMainScreenBack() throws Exception
    {
        Notification notification = shadowOf(mHost.service(MainService.class, null)).getLastForegroundNotification();
        notification.contentIntent.send();
        // Sending the content intent brings up a new MainActivity instance, polled for up to 10 s.
        // The old instance finishes, and the splash is not shown on the way.
        assertTrue(mHost.runUntil(() -> mHost.top(MainActivity.class) != mMain && mHost.top(MainActivity.class) != null, 10000));
        assertTrue(mMain.isFinishing());
        assertNull(mHost.top(SplashActivity.class));
    }

    @Test
    public void backOnTheContactsScreenClosesTheApp()
    {
        mMain.onBackPressed();
        // Back on the contacts screen, the start destination, closes the app and broadcasts
        // QUIT_APP.
        assertTrue(mHost.runUntil(mHost::appClosed, 10000));
        assertTrue(mMain.isFinishing());
        assertTrue(mHost.shadowApp.getBroadcastIntents().stream().anyMatch(i -> "com.miverel.neotalk.QUIT_APP".equals(i.getAction())));
    }
}
