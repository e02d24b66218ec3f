/*
 * Walks PermissionsActivity, which MainService opens at start, through its steps: the
 * accessibility explanation, then the microphone explanation and system request, then the
 * phone-state request. start launches the service with an empty neo UUID, steps, and takes the
 * activity on top. click presses a dialog button and idles. answer plays the system's part in a
 * permission request. Dialogs are found as the latest one shown, so the order of clicks decides
 * which dialog each lookup returns.
 */
package com.miverel.neotalk.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.miverel.module.registration.RegistrationController;
import com.miverel.neotalk.Host;
import com.miverel.neotalk.R;
import com.miverel.neotalk.app.AppPreferences;
import com.miverel.neotalk.eventbus.EvtB_QuitApp;
import com.miverel.neotalk.services.main.MainService;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The permission chain MainService opens at start (accessibility step, then mandatory permissions). */
@RunWith(RobolectricTestRunner.class)
public class PermissionChainTest
{
    private Host mHost;
    private PermissionsActivity mActivity;

    private void start()
    {
        // An empty UUID makes the start path go through the permission chain and then on to
        // registration.
        AppPreferences.setNeoUuid("");
        mHost.service(MainService.class, new Intent());
        mHost.step();
        mActivity = mHost.top(PermissionsActivity.class);
    }

    private static String title(AlertDialog pDialog)
    {
        return shadowOf(pDialog).getTitle().toString();
    }

    private static String message(AlertDialog pDialog)
    {
        return shadowOf(pDialog).getMessage().toString();
    }

    private static void click(android.app.Dialog pDialog, int pWhich)
    {
        // The explanations are framework AlertDialogs, while the permission-needed notice is an
        // appcompat one; the two share no getButton, hence the cast by type.
        Button button = pDialog instanceof AlertDialog ? ((AlertDialog) pDialog).getButton(pWhich)
                : ((androidx.appcompat.app.AlertDialog) pDialog).getButton(pWhich);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user answers the system's permission request, which hands the answer back to the activity. */
    private ShadowActivity.PermissionsRequest answer(int pResult)
    {
        // Answers the most recent request the activity made, with one result per request, matching
        // the single-element results array below.
        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        if (pResult == PackageManager.PERMISSION_GRANTED)
            mHost.grant(request.requestedPermissions);
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {pResult});
        // The result goes in under the internal "@android:requestPermissions:" key with the
        // request code, as the system does, so the activity's permission-result handling runs.
        // Granting through Host first keeps checkSelfPermission in step with a granted answer.
        shadowOf(mActivity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
        return request;
    }

    @Test
    public void accessibilityStepOpensSettingsItsRefusalGoesOnAndRefusedMicrophoneClosesTheApp()
    {
        mHost = new Host();
        start();

        AlertDialog accessibility = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mActivity.getString(R.string.permission_accessibility_service_title), title(accessibility));
        assertEquals(mActivity.getString(R.string.permission_accessibility_service_explanation), message(accessibility));
        click(accessibility, DialogInterface.BUTTON_POSITIVE);
        mHost.step();
        // The positive button opens the accessibility settings, which Host records as the first
        // system intent.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, mHost.systemIntents.get(0).getAction());

        // Back from the settings without enabling the service: the chain asks again; Cancel refuses.
        mActivity.onActivityResult(1, Activity.RESULT_CANCELED, null);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(accessibility, again);
        click(again, DialogInterface.BUTTON_NEGATIVE);

        AlertDialog microphone = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Microphone", title(microphone));
        assertEquals(mActivity.getString(R.string.permission_record_audio), message(microphone));
        click(microphone, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = answer(PackageManager.PERMISSION_DENIED);
        // The microphone is asked alone and refused.
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);

        // The chain stops there: the phone permission is not asked.
        assertEquals(request, shadowOf(mActivity).getLastRequestedPermission());
        androidx.appcompat.app.AlertDialog needed = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mActivity.getString(R.string.permission_needed_but_not_granted),
                ((TextView) needed.findViewById(android.R.id.message)).getText().toString());
        // The app stays open until the user confirms the permission-needed notice.
        assertFalse(mHost.appClosed());

        click(needed, DialogInterface.BUTTON_POSITIVE);
        assertTrue(mActivity.isFinishing());
        mHost.step();
        // Confirming finishes the activity, and after a step Host reports the app closed.
        assertTrue(mHost.appClosed());
    }

    @Test
    public void quitReachesTheChainStartedAgain()
    {
        mHost = new Host();
        // Stopped while a settings screen covers it, started again on the way back.
        ActivityController<PermissionsActivity> chain = Robolectric.buildActivity(PermissionsActivity.class).setup().pause().stop().start();
        // The event is posted sticky, and the activity finishes right away on the post.
        EventBus.getDefault().postSticky(new EvtB_QuitApp());
        assertTrue(chain.get().isFinishing());
    }

    @Test
    public void grantedPermissionsLetTheStartupGoOn()
    {
        mHost = new Host();
        // With the service already enabled, the chain skips the accessibility step.
        mHost.enableAccessibility();
        start();

        // The service is enabled, so the first question is the microphone's explanation.
        AlertDialog microphone = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mActivity.getString(R.string.permission_record_audio), message(microphone));
        click(microphone, DialogInterface.BUTTON_POSITIVE);
        answer(PackageManager.PERMISSION_GRANTED);
        // No explanation for the phone state: asked at once.
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE}, answer(PackageManager.PERMISSION_GRANTED).requestedPermissions);

        assertTrue(mActivity.isFinishing());
        mHost.step();
        // With both permissions granted, the chain finishes and registration comes to the top
        // without closing the app.
        assertNotNull(mHost.top(RegistrationController.class));
        assertFalse(mHost.appClosed());
    }
}
