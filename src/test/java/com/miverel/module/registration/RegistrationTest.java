/*
 * Drives the registration screens under Robolectric against the stub app server through the Host
 * helper. Each test opens RegistrationController, types a phone number, and checks where the
 * number leads and what the user sees. Helpers build the screen with a listener that records
 * successes, type and submit a phone number, wait for toasts, find the "Wrong number?" link and
 * read the last SMS code from a log file. Most checks poll with runUntil, because the answers
 * arrive after the click returns.
 */
package com.miverel.module.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.miverel.module.registration.countries.Country;
import com.miverel.neotalk.Host;
import com.miverel.neotalk.activities.SplashActivity;
import com.miverel.neotalk.app.AppPreferences;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Phone entry, licence registration, SMS registration, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest
{
    /** Phones of the app server's customer (stubs/appserver/data.json). */
    private static final String SMS_PHONE = "0033612345682", LICENCE_PHONE = "0033612345679",
            TWO_LICENCES_PHONE = "0033612345680", ODD_METHOD_PHONE = "0033612345681", UNKNOWN_PHONE = "0033612345699";

    private Host mHost;
    /**
     * JUnit creates a new test instance for each test method, so this list starts empty in every
     * test.
     */
    private final List<String> mSucceeded = new ArrayList<>();

    /** The registration screen as MainService opens it, with a listener recording success. */
    private RegistrationController registrationScreen()
    {
        mHost = new Host();
        // Only registrationSucceed records anything: server, licence, phone and uuid joined by
        // spaces.
        RegistrationListener listener = new RegistrationListener()
        {
            @Override
            public void activityIsReady(RegistrationController controller)
            {
            }

            @Override
            public void onBackPressed()
            {
            }

            @Override
            public void register(String phone, String serialNumber)
            {
            }

            @Override
            public void registrationSucceed(String server, String licence, String phone, String uuid)
            {
                mSucceeded.add(server + " " + licence + " " + phone + " " + uuid);
            }

            @Override
            public void registrationFailed(String errorMessage)
            {
            }
        };
        // A listener cannot travel in an intent, so it is kept in RegistrationController and only
        // its index is passed as ListenerIndex.
        Intent intent = new Intent(mHost.app, RegistrationController.class)
                .putExtra("ListenerIndex", RegistrationController.addListener(listener))
                .putExtra("ProductAlias", "NEOTALK").putExtra("ServerAddress", "appserver.example");
        return mHost.launch(RegistrationController.class, intent);
    }

    private void typePhoneAndGo(Activity pScreen, String pPhone)
    {
        ((EditText) pScreen.findViewById(R.id.et_phone)).setText(pPhone);
        pScreen.findViewById(R.id.btn_next).performClick();
    }

    private boolean toastShown(String pText)
    {
        // Polls until the latest toast shows exactly this text, with 15000 as the runUntil limit;
        // an earlier toast with the same text that is still the latest also matches.
        return mHost.runUntil(() -> pText.equals(ShadowToast.getTextOfLatestToast()), 15000);
    }

    /** The one link of the screen's information text, checked to cover "Wrong number?". */
    private static ClickableSpan wrongNumberLink(Activity pScreen)
    {
        Spanned text = (Spanned) ((TextView) pScreen.findViewById(R.id.tv_info)).getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        assertEquals(pScreen.getString(R.string.incorrect_number), text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        return links[0];
    }

    private static String lastSmsCode(String pPhone) throws Exception
    {
        // Reads the whole log on each call and scans back from the last line, so the newest code
        // for that phone wins.
        List<String> lines = Files.readAllLines(Paths.get("/tmp/neotalk-sms.txt"));
        for (int i = lines.size() - 1; i >= 0; i--)
            if (lines.get(i).contains(" " + pPhone + ": "))
                return lines.get(i).substring(lines.get(i).lastIndexOf(' ') + 1);
        return null;
    }

    @Test
    public void phoneEntryPicksCountryAndRoutesToLicenceEntry()
    {
        RegistrationController screen = registrationScreen();
        // The country of the phone's locale (en-US) is picked first.
        assertEquals("US", ((Country) ((Spinner) screen.findViewById(R.id.spn_phone)).getSelectedItem()).getCode());
        // The number is typed in international form with 00 while US is still selected.
        typePhoneAndGo(screen, LICENCE_PHONE);

        // The field is rewritten with a plus, and the spinner moves to the number's country,
        // France, so the selection follows the number rather than the earlier choice.
        assertEquals("+33612345679", ((EditText) screen.findViewById(R.id.et_phone)).getText().toString());
        assertEquals("FR", ((Country) ((Spinner) screen.findViewById(R.id.spn_phone)).getSelectedItem()).getCode());
        assertTrue(mHost.runUntil(() -> mHost.top(EnterLicenceActivity.class) != null, 15000));
        Intent licence = mHost.top(EnterLicenceActivity.class).getIntent();
        // The licence screen receives the number as typed, with 00, not the rewritten +33 form.
        assertEquals(LICENCE_PHONE, licence.getStringExtra("numtel"));
        // This differs from the ServerAddress extra given to the screen, so it comes from the
        // phone lookup.
        assertEquals("a1.vendor.example", licence.getStringExtra("server"));
        assertEquals("NEOTALK", licence.getStringExtra("alias"));
    }

    @Test
    public void aScreenRecreatedAfterTheProcessDiedCloses()
    {
        mHost = new Host();
        // The listeners lived in the process's memory.
        ReflectionHelpers.setStaticField(RegistrationController.class, "mListeners", null);
        // With no listeners, index 0 points at nothing, and the screen is already finishing when
        // launch returns.
        assertTrue(mHost.launch(RegistrationController.class, new Intent(mHost.app, RegistrationController.class).putExtra("ListenerIndex", 0)).isFinishing());
    }

    @Test
    public void phoneEntryErrors()
    {
        RegistrationController screen = registrationScreen();

        // Not a number of the selected country: refused before any request.
        typePhoneAndGo(screen, "12");
        assertEquals(screen.getString(R.string.invalid_phone_number), ((EditText) screen.findViewById(R.id.et_phone)).getError().toString());

        // The same screen stays usable after each error, so the next number is typed into it.
        typePhoneAndGo(screen, UNKNOWN_PHONE);
        assertTrue(toastShown(screen.getString(R.string.phone_number_unknown)));

        typePhoneAndGo(screen, ODD_METHOD_PHONE);
        assertTrue(toastShown(screen.getString(R.string.registration_unknown_method)));

        // A number in several licences: the licence identifies the phone.
        typePhoneAndGo(screen, TWO_LICENCES_PHONE);
        assertTrue(mHost.runUntil(() -> mHost.top(EnterLicenceActivity.class) != null, 15000));

        // No app server answers.
        com.miverel.neoappserver.NeoAppServer.getInstance(screen).setServerAddress("server2.example:9");
        // With the server unreachable, even the unknown number gets the generic System error toast
        // instead of phone_number_unknown.
        typePhoneAndGo(screen, UNKNOWN_PHONE);
        assertTrue(toastShown("System error"));
    }

    @Test
    public void licenceRegistrationIsRefusedAndSuccessComesBackThroughTheResult()
    {
        RegistrationController screen = registrationScreen();
        typePhoneAndGo(screen, LICENCE_PHONE);
        assertTrue(mHost.runUntil(() -> mHost.top(EnterLicenceActivity.class) != null, 15000));
        EnterLicenceActivity licence = mHost.top(EnterLicenceActivity.class);

        ((EditText) licence.findViewById(R.id.et_licence)).setText("MA0000002");
        // The stub refuses this licence, so a toast appears and the licence screen stays open for
        // another try.
        licence.findViewById(R.id.btn_next).performClick();
        assertTrue(toastShown("Licence registration refused"));
        assertFalse(licence.isFinishing());

        // What a licence server accepting it would give back: the caller and its listener get it.
        licence.setResult(Activity.RESULT_OK, new Intent().putExtra("id", "uuid-1")
                .putExtra("server", "a1.vendor.example").putExtra("licence", "MA0000002"));
        // step runs the pending work so that the registration screen handles the result of the
        // finished licence screen.
        licence.finish();
        mHost.step();
        // The listener received the server, the licence, the phone from the first screen and the
        // id from the result.
        assertEquals("[a1.vendor.example MA0000002 " + LICENCE_PHONE + " uuid-1]", mSucceeded.toString());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("uuid-1", shadowOf(screen).getResultIntent().getStringExtra("id"));
        assertTrue(screen.isFinishing());
        // No progress dialog is left showing once registration ends.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    @Test
    public void licenceFormatIsCheckedAndAUsedLicenceSaysSo() throws Exception
    {
        RegistrationController screen = registrationScreen();
        typePhoneAndGo(screen, TWO_LICENCES_PHONE);
        assertTrue(mHost.runUntil(() -> mHost.top(EnterLicenceActivity.class) != null, 15000));
        EnterLicenceActivity licence = mHost.top(EnterLicenceActivity.class);
        EditText field = licence.findViewById(R.id.et_licence);
        // The number of dialogs shown so far; it must not grow while the format is wrong, which
        // shows that no request started.
        int dialogs = ShadowDialog.getShownDialogs().size();

        // An empty value, one digit too few, one digit too many and a wrong first letter are all
        // rejected, against the nine characters of MA0000001.
        for (String wrong : new String[] {"", "MA000000", "MA00000001", "XA0000003"})
        {
            field.setText(wrong);
            licence.findViewById(R.id.btn_next).performClick();
            assertEquals(wrong, licence.getString(R.string.invalid_licence_number), field.getError().toString());
            assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        }

        // MA0000001 holds a uuid once registered: the server has no place for another one.
        com.miverel.neotalk.voip.VoiceStart.uuid(mHost);
        field.setText("MA0000001");
        licence.findViewById(R.id.btn_next).performClick();
        // A well-formed licence leaves no error on the field.
        assertNull(field.getError());
        // ProgressDialog is itself an AlertDialog, so the wait excludes it to catch the answer
        // dialog rather than the busy indicator.
        assertTrue(mHost.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing(), 15000));
        assertEquals(licence.getString(R.string.uuid_already_exist), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        // "Wrong number?" goes back to the phone entry.
        wrongNumberLink(licence).onClick(licence.findViewById(R.id.tv_info));
        assertTrue(licence.isFinishing());
    }

    @Test
    public void smsRegistrationSavesTheAnswerAndRestartsOnTheSplash() throws Exception
    {
        mHost = new Host();
        // Permissions and accessibility are in place before the splash starts, and holdLicence is
        // set so that licence requests show up later in heldLicenceRequests.
        mHost.grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.READ_PHONE_STATE);
        mHost.enableAccessibility();
        mHost.holdLicence = true;
        mHost.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // The splash itself leads to the registration screen here, and the wait uses a longer
        // limit than the other waits.
        assertTrue(mHost.runUntil(() -> mHost.top(RegistrationController.class) != null, 30000));
        RegistrationController screen = mHost.top(RegistrationController.class);

        typePhoneAndGo(screen, SMS_PHONE);
        assertTrue(mHost.runUntil(() -> mHost.top(EnterSmsCodeActivity.class) != null, 15000));
        EnterSmsCodeActivity smsScreen = mHost.top(EnterSmsCodeActivity.class);
        // The progress dialog of the phone lookup must be gone once the SMS screen is up.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        // The code sent to this phone is taken from the SMS log.
        String code = lastSmsCode(SMS_PHONE);
        assertNotNull(code);
        assertTrue(((TextView) smsScreen.findViewById(R.id.tv_info)).getText().toString().contains(SMS_PHONE));
        wrongNumberLink(smsScreen);

        // A wrong code is refused with the server's message.
        String wrong = code.equals("0000") ? "1111" : "0000";
        ((EditText) smsScreen.findViewById(R.id.et_sms_code)).setText(wrong);
        // No button is clicked: setting the text alone makes the screen submit the code.
        assertTrue(toastShown("Invalid SMS code"));

        ((EditText) smsScreen.findViewById(R.id.et_sms_code)).setText(code);
        // The right code closes the SMS screen with RESULT_OK.
        assertTrue(mHost.runUntil(smsScreen::isFinishing, 15000));
        assertEquals(Activity.RESULT_OK, shadowOf(smsScreen).getResultCode());
        // step lets the result travel back, so the registration answer is saved before the
        // preferences are read.
        mHost.step();

        // The saved answer: a uuid, the server, the pseudo MA0000006 and the phone as typed with
        // 00.
        assertFalse(AppPreferences.getNeoUuid().isEmpty());
        assertEquals("a1.vendor.example", AppPreferences.getServerMiverel());
        assertEquals("MA0000006", AppPreferences.getMyPseudo());
        assertEquals(SMS_PHONE, AppPreferences.getMyPhoneNumber());
        // Startup again on the splash, now as a registered phone: it asks the licence.
        assertTrue(mHost.runUntil(() -> !mHost.heldLicenceRequests.isEmpty(), 30000));
        assertNotNull(mHost.top(SplashActivity.class));
        // After the restart the serial number is stored as well, equal to the pseudo.
        assertEquals("MA0000006", AppPreferences.getMySerialNumber());
    }
}
