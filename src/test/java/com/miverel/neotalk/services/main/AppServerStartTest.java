/*
 * Starts the app from the launcher as a phone already registered with the app server and follows
 * the startup through SplashActivity. startRegistered gets the registration uuid and grants the
 * permissions, then turns accessibility on. Through holdLicence it chooses whether the licence
 * request is held back for the test to answer. One test lets the licence be refused, then checks
 * the settings saved on the way, the dialog shown and that the app closes. The other answers
 * LicenceOk itself and checks the contacts imported from the account.
 */
package com.miverel.neotalk.services.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.miverel.neotalk.Host;
import com.miverel.neotalk.R;
import com.miverel.neotalk.activities.NeoDialogActivity;
import com.miverel.neotalk.activities.SplashActivity;
import com.miverel.neotalk.app.AppPreferences;
import com.miverel.neotalk.db.DatabaseHandler;
import com.miverel.neotalk.models.Contact;
import com.miverel.neotalk.voip.VoiceStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Startup of a registered phone with the app server; contacts imported behind the licence. */
@RunWith(RobolectricTestRunner.class)
public class AppServerStartTest
{
    private Host mHost;

    private void startRegistered(boolean pHoldLicence)
    {
        mHost = new Host();
        // The uuid comes from VoiceStart, which registers the phone only once per JVM.
        AppPreferences.setNeoUuid(VoiceStart.uuid(mHost));
        mHost.grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.READ_PHONE_STATE);
        mHost.enableAccessibility();
        mHost.holdLicence = pHoldLicence;
        mHost.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    @After
    public void end()
    {
        VoiceStart.end(mHost);
    }

    @Test
    public void registeredStartSavesServerSettingsAndClosesOnLicenceRefusal()
    {
        startRegistered(false);
        SplashActivity splash = mHost.top(SplashActivity.class);
        // A one-element array lets the lambda below keep the message it saw.
        String[] dialog = {null};

        // Waits for three conditions at once: the app has closed, a dialog message was seen, and
        // the web-service port 8090 was saved; a dialog that later goes away still counts as seen.
        assertTrue(mHost.runUntil(() ->
        {
            NeoDialogActivity shown = mHost.top(NeoDialogActivity.class);
            if (shown != null)
                dialog[0] = shown.getIntent().getStringExtra("Msg");
            return mHost.appClosed() && dialog[0] != null && AppPreferences.getVoipServerWsPort() == 8090;
        }, 30000));

        // The dialog shows the not-authorized text, while the splash status still reads the
        // licence check.
        assertEquals(splash.getString(R.string.application_not_authorized), dialog[0]);
        assertEquals(splash.getString(R.string.launcher_status_check_licence), ((TextView) splash.findViewById(R.id.tv_status)).getText().toString());
        // The app-server host, the serial number, the voice host and port, server id 1 and the
        // root channel are all saved during startup.
        assertEquals("a1.vendor.example", AppPreferences.getServerMiverel());
        assertEquals(VoiceStart.ME, AppPreferences.getMySerialNumber());
        assertEquals("voice.example", AppPreferences.getVoipServerHost());
        assertEquals(64738, AppPreferences.getVoipServerPort());
        assertEquals(1, AppPreferences.getVoipServerId());
        assertEquals("Acme", AppPreferences.getMyRootChannelName());

        // Turned off and on, that screen still shows one dialog.
        ActivityController<NeoDialogActivity> shown = Robolectric.buildActivity(NeoDialogActivity.class, mHost.top(NeoDialogActivity.class).getIntent()).setup();
        // Counts the dialogs showing before a rebuilt NeoDialogActivity is paused and resumed; the
        // count must not grow.
        long showing = ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count();
        shown.pause().resume();
        assertEquals(showing, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
    }

    @Test
    public void contactsOfTheAccountAreImportedBehindTheLicence()
    {
        startRegistered(true);
        // The request is held, so the startup waits at the licence question until the test
        // answers.
        assertTrue(mHost.runUntil(() -> !mHost.heldLicenceRequests.isEmpty(), 30000));
        DatabaseHandler db = new DatabaseHandler(mHost.app);
        // A contact that is not in the account, stored first so that its removal by the import can
        // be checked.
        db.addContact(new Contact("Left the account", "0033600000000"));

        mHost.service(MainService.class, null).smSendEvent(MainService.Events.LicenceOk);

        // Waits for the import to store OTHER, then checks its name and phone, ME's name and that
        // the extra contact is gone.
        assertTrue(mHost.runUntil(() -> db.getContact(VoiceStart.OTHER) != null, 20000));
        Contact other = db.getContact(VoiceStart.OTHER);
        assertEquals(VoiceStart.OTHER_NAME, other.getName());
        assertEquals("0033612345682", other.getPhone());
        assertEquals(VoiceStart.ME_NAME, db.getContact(VoiceStart.ME).getName());
        assertNull(db.getContactByPhone("0033600000000"));
    }
}
