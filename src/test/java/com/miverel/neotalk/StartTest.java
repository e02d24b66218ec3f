/*
 * Launches the app through its launcher intent on a fresh Host, with microphone, audio-settings
 * and phone-state permissions granted and the accessibility service enabled. The two runs differ
 * only in the stored neo UUID. An empty UUID takes the new-phone path, which is stepped until a
 * RegistrationController is on top. A non-empty UUID keeps SplashActivity showing, so its back
 * handling can be checked to close the app and broadcast QUIT_APP.
 */
package com.miverel.neotalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.widget.TextView;

import com.miverel.module.registration.RegistrationController;
import com.miverel.neotalk.activities.SplashActivity;
import com.miverel.neotalk.app.AppPreferences;
import com.miverel.neotalk.services.main.MainService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start, and quit from the splash. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    private Host start(String pNeoUuid)
    {
        Host host = new Host();
        // Stored before launch, so the splash sees it when it decides which path to take.
        AppPreferences.setNeoUuid(pNeoUuid);
        host.grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.READ_PHONE_STATE);
        host.enableAccessibility();
        host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        return host;
    }

    @Test
    public void newPhoneStartsInForegroundShowsSplashAndReachesRegistration()
    {
        Host host = start("");
        SplashActivity splash = (SplashActivity) host.activities.get(0);

        // runUntil stops after 30000 ms and returns false if registration never comes to the top.
        assertTrue(host.runUntil(() -> host.top(RegistrationController.class) != null, 30000));

        // getLastForegroundNotification is null unless MainService called startForeground, so a
        // non-null value proves it runs in the foreground.
        Notification notification = shadowOf(host.service(MainService.class, null)).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("NeoTalk", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("NeoTalk", ((TextView) splash.findViewById(R.id.tv_app_name)).getText().toString());
        assertEquals("1.2.0", ((TextView) splash.findViewById(R.id.tv_version)).getText().toString());
        assertEquals("Connecting to the server…", ((TextView) splash.findViewById(R.id.tv_status)).getText().toString());
        // The splash finishes once registration has opened over it.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void backOnSplashClosesTheApp()
    {
        // A registered phone: the splash stays while the app server is asked.
        Host host = start("uuid-of-a-registered-phone");
        // One step lets pending start-up work run before the splash is taken from the top.
        host.step();
        SplashActivity splash = host.top(SplashActivity.class);

        splash.onBackPressed();
        host.step();

        assertTrue(splash.isFinishing());
        assertTrue(host.appClosed());
        // Closing from the splash also broadcasts QUIT_APP, which other parts such as the
        // accessibility service react to.
        assertTrue(host.shadowApp.getBroadcastIntents().stream().anyMatch(i -> "com.miverel.neotalk.QUIT_APP".equals(i.getAction())));
    }
}
