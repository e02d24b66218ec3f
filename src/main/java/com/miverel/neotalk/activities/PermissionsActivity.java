/*
 * Runs a two-step permission check and reports the outcome on the event bus. On the first start it
 * checks accessibility services, with a refusal allowed. Once that step has asked, it checks the
 * mandatory runtime permissions. If those are all granted, it posts a sticky
 * EvtB_Permissions(true) and finishes; otherwise it shows a dialog whose button posts
 * EvtB_Permissions(false) and finishes. mPermissionMgr always holds the manager of the step in
 * progress, so permission results and activity results are routed to it. Bus registration lasts
 * only from onStart to onStop.
 */
package com.miverel.neotalk.activities;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.miverel.neotalk.R;
import com.miverel.neotalk.eventbus.EvtB_Permissions;
import com.miverel.neotalk.eventbus.EvtB_QuitApp;
import com.miverel.utilities.AndroidPermissionsManager;
import com.miverel.utilities.PermissionModel;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * This activity is called to check android permissions.
 */
public class PermissionsActivity extends Activity {

    private static final String TAG = PermissionsActivity.class.getSimpleName();

    /**
     * Replaced by each check step, so it always refers to the step whose request is pending. It is
     * set to null once the mandatory permissions are granted.
     */
    private AndroidPermissionsManager mPermissionMgr;
    private boolean mCheckMandatory = false;
    /**
     * Makes the first check run once per instance, although onStart runs again after each return
     * to the foreground.
     */
    private boolean mFirstLaunch = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registered on each start, as onStop unregisters. An EvtB_QuitApp that was posted sticky
        // before this point is delivered at once and finishes this activity.
        EventBus.getDefault().register(this);

        if(mFirstLaunch) {

            mFirstLaunch = false;

            mPermissionMgr = new AndroidPermissionsManager(this);
            // This builds the step's own manager, replacing the one created on the line above.
            checkNotMandatoryPermissions();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the system result to the current step's manager, which matches it against the
        // request it made and then calls that step's listener.
        mPermissionMgr.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        // Any activity result, such as returning from a settings screen, restarts the chain at the
        // accessibility step, which then leads into the mandatory step again.
        checkNotMandatoryPermissions();
    }

    @Subscribe(sticky=true, threadMode = ThreadMode.MAIN)
    public void onEvent(EvtB_QuitApp evt) {
        // The subscription is sticky, so a quit posted while this activity was stopped still
        // finishes it as soon as onStart registers again.
        finish();
    }

    /**
     * Launch a check permissions request.
     */
    public void checkPermissions() {
        // Public entry that starts the chain from its first step, the same as the first start
        // does.
        checkNotMandatoryPermissions();
    }


    /*********************************************************************************************/

    private void checkNotMandatoryPermissions() {
        List<PermissionModel> permList = new ArrayList<>();

        // This entry names a Settings.Secure key rather than a manifest permission. Its third
        // argument is the accessibility settings screen instead of the app details screen used by
        // the mandatory entries.
        PermissionModel accessibilityPermissionModel = new PermissionModel(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, String.format(getResources().getString(R.string.permission_accessibility_service_explanation)), Settings.ACTION_ACCESSIBILITY_SETTINGS);
        accessibilityPermissionModel.setDialogTitle(getString(R.string.permission_accessibility_service_title));
        accessibilityPermissionModel.setPermissionRationale(false);
        permList.add(accessibilityPermissionModel);

        AndroidPermissionsManager.Listener listener = new AndroidPermissionsManager.Listener() {

            @Override
            public void onAllPermissionsAsked(boolean granted, List<PermissionModel> permissions) {

                Log.d(TAG, "Accessibility services permission was asked");

                mCheckMandatory = true;

                checkMandatoryPermissions();
            }

            @Override
            public void onError(String errorMsg) {
                Log.d(TAG, "onError: ");
            }
        };

        mPermissionMgr = new AndroidPermissionsManager(this, listener, permList);
        // Set to false here, while the mandatory step passes true.
        mPermissionMgr.quitOnFirstRefusal(false);
        mPermissionMgr.check();
    }

    /**
     * Permissions to be checked at startup.
     * If a permission is not granted, user will not be able to use the application.
     */
    private void checkMandatoryPermissions() {
        List<PermissionModel> permList = new ArrayList<>();


        // Entries with an empty explanation string carry no explanatory text of their own.
        permList.add(new PermissionModel(Manifest.permission.INTERNET, "", Settings.ACTION_APPLICATION_DETAILS_SETTINGS));                                                                             // Permission des applications networks
        permList.add(new PermissionModel(Manifest.permission.MODIFY_AUDIO_SETTINGS, getString(R.string.permission_modify_audio_settings), Settings.ACTION_APPLICATION_DETAILS_SETTINGS));   // Permission des règles audio
        PermissionModel permissionAudioRecord = new PermissionModel(Manifest.permission.RECORD_AUDIO, getString(R.string.permission_record_audio), Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        permissionAudioRecord.setDialogTitle("Microphone");
        permList.add(permissionAudioRecord);
        permList.add(new PermissionModel(Manifest.permission.BLUETOOTH, "", Settings.ACTION_APPLICATION_DETAILS_SETTINGS));                                                                                // Permission pour Bluetooth
        permList.add(new PermissionModel(Manifest.permission.BLUETOOTH_ADMIN, "", Settings.ACTION_APPLICATION_DETAILS_SETTINGS));                                                                          // Permission admin pour Bluetooth
        permList.add(new PermissionModel(Manifest.permission.READ_PHONE_STATE, "", Settings.ACTION_APPLICATION_DETAILS_SETTINGS));                                                                         // Permission pour lire l'état du téléphone.

        AndroidPermissionsManager.Listener listener = new AndroidPermissionsManager.Listener() {

            @Override
            public void onAllPermissionsAsked(boolean granted, List<PermissionModel> permissions) {
                Log.d(TAG, "onAllPermissionsAsked");
                // On success the result is posted sticky, so a subscriber that registers after
                // this activity has finished still receives it.
                if(granted) {
                    mPermissionMgr = null;

                    EventBus.getDefault().postSticky(new EvtB_Permissions(true));
                    finish();
                } else {
                    // The negative label and listener are null, so the dialog has only the OK
                    // button. Because the dialog cannot be cancelled, tapping OK is the only way
                    // to post the refusal and close it.
                    showAlertDialog(getString(R.string.permission_needed_but_not_granted_title), getString(R.string.permission_needed_but_not_granted), getString(R.string.button_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    EventBus.getDefault().postSticky(new EvtB_Permissions(false));
                                    finish();
                                }
                            },
                            null, null
                    );
                }
            }

            @Override
            public void onError(String errorMsg) {
                Log.d(TAG, "onError: ");
            }
        };


        mPermissionMgr = new AndroidPermissionsManager(this, listener, permList);
        mPermissionMgr.quitOnFirstRefusal(true);
        mPermissionMgr.check();
    }

    /**
     * Shows a dialog
     *
     * @param title         Dialog title
     * @param message       Dialog message
     * @param label         Positive button's label
     * @param listener      Positive button's listener
     * @param label2        Negative button's label
     * @param listener2     Negative button's listener
     */
    public void showAlertDialog(String title, String message, String label, DialogInterface.OnClickListener listener, String label2, DialogInterface.OnClickListener listener2) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
        builder.setTitle(title);
        builder.setMessage(message).setCancelable(false);

        // label must not be null, since isEmpty is called on it. An empty label falls back to
        // "Ok".
        if(label.isEmpty()) {
            builder.setPositiveButton("Ok", listener);
        } else {
            builder.setPositiveButton(label, listener);
        }

        // A null label2 leaves out the negative button entirely, while an empty one falls back to
        // "Cancel".
        if(null != label2) {
            if(label2.isEmpty()) {
                builder.setNegativeButton("Cancel", listener2);
            } else {
                builder.setNegativeButton(label2, listener2);
            }
        }

        AlertDialog dialog = builder.create();
        // The window is reached after create() and before show(), so the grey background is in
        // place when the dialog first appears.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.LTGRAY));

        dialog.show();
    }
}
