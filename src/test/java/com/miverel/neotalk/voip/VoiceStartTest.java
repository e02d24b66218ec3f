/*
 * Runs the app's voice start from start to finish under Robolectric through the VoiceStart helper.
 * It then checks what is left behind in the PlumbleService, the database, the preferences, the
 * trust store and the activity stack. Each test builds its own Host, which is either fully started
 * or stopped at the certificate trust dialog, and end() tears that Host down after every test.
 * Waits go through Host.runUntil, which takes a condition and a time limit and returns whether the
 * condition held.
 */
package com.miverel.neotalk.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.miverel.neotalk.Host;
import com.miverel.neotalk.R;
import com.miverel.neotalk.activities.MainActivity;
import com.miverel.neotalk.activities.NeoDialogActivity;
import com.miverel.neotalk.app.AppPreferences;
import com.miverel.neotalk.db.DatabaseHandler;
import com.miverel.neotalk.models.Contact;

import java.io.File;
import java.security.KeyStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Voice start, untrusted certificate, reject. */
@RunWith(RobolectricTestRunner.class)
public class VoiceStartTest
{
    /**
     * Each test assigns this first, so end() tears down the same Host the test built.
     */
    private Host mHost;

    @After
    public void end()
    {
        // JUnit runs this even after a failed assertion, so what VoiceStart set up for one test is
        // ended before the next test starts.
        VoiceStart.end(mHost);
    }

    @Test
    public void voiceStartJoinsTheSavedChannelAndOpensTheMainScreen() throws Exception
    {
        mHost = VoiceStart.started(VoiceStart.ME);
        PlumbleService plumble = mHost.service(PlumbleService.class, null);
        assertTrue(plumble.isConnectionEstablished());
        assertEquals(VoiceStart.ME, plumble.getTargetServer().getUsername());
        // The voice login's password must equal VoiceStart.uuid for this Host.
        assertEquals(VoiceStart.uuid(mHost), plumble.getTargetServer().getPassword());

        // Channels under the customer channel stored (not that one), the saved channel ("1" when
        // none) joined, created first when missing.
        DatabaseHandler db = new DatabaseHandler(mHost.app);
        assertEquals("1", AppPreferences.getMyChannelName());
        // Joining completes later, so this polls until channel "1" exists and the contact's
        // channel id matches it.
        assertTrue(mHost.runUntil(() -> db.getChannel("1") != null && db.getContact(VoiceStart.ME).getVoipUserChannelId() == db.getChannel("1").getId(), 10000));
        assertEquals(AppPreferences.getMyRootChannelId(), db.getChannel("1").getParent());
        assertNull(db.getChannel("Acme"));
        Contact me = db.getContact(VoiceStart.ME);
        assertEquals(Contact.STATUS_ONLINE, me.getVoipUserState());
        assertTrue(me.getVoipUserSessionId() > 0);

        // The certificate trusted in the dialog is kept under the server's host name.
        KeyStore trusted = PlumbleTrustStore.getTrustStore(mHost.app);
        assertTrue(trusted.isCertificateEntry("voice.example"));
    }

    @Test
    public void cancellingTheUntrustedCertificateStaysDisconnected()
    {
        mHost = VoiceStart.begin(VoiceStart.ME);
        AlertDialog trust = VoiceStart.trustDialog(mHost);
        // The dialog title is the server host name, the same name the trusted certificate is
        // stored under in the first test.
        assertEquals("voice.example", ((TextView) trust.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());

        trust.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The condition never holds, so this waits out the full limit, letting a late connection
        // or screen change appear before the checks.
        mHost.runUntil(() -> false, 2000);
        assertFalse(mHost.service(PlumbleService.class, null).isConnectionEstablished());
        // Cancelling must not create the trust store file at all, not even an empty one.
        assertFalse(new File(PlumbleTrustStore.getTrustStorePath(mHost.app)).exists());
        assertNull(mHost.top(MainActivity.class));
    }

    @Test
    public void rejectByTheVoiceServerShowsItsReason()
    {
        mHost = VoiceStart.begin("not a valid name");
        // The positive button trusts the certificate, so the TLS step passes and the server's own
        // reject is what ends the attempt.
        VoiceStart.trustDialog(mHost).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(mHost.runUntil(() -> mHost.top(NeoDialogActivity.class) != null, 30000));
        String message = mHost.top(NeoDialogActivity.class).getIntent().getStringExtra("Msg");
        assertTrue(message, message.contains("Reject (InvalidUsername)"));
        assertNull(mHost.top(MainActivity.class));
    }

    @Test
    public void aChannelRequestRefusedByTheVoiceServerIsShown()
    {
        mHost = VoiceStart.begin(VoiceStart.ME);
        // A customer channel the voice web service does not know.
        AppPreferences.setMyRootChannelName("Unknown");
        VoiceStart.trustDialog(mHost).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(mHost.runUntil(() -> mHost.top(NeoDialogActivity.class) != null, 30000));
        String message = mHost.top(NeoDialogActivity.class).getIntent().getStringExtra("Msg");
        assertTrue(message, message.endsWith(mHost.app.getString(R.string.voip_channels_error)));
    }
}
