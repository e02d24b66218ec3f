package com.miverel.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the permissions of a list of PermissionModel one after the other, in list order.
 * A runtime permission goes through the system request, its explanation (when there is one) shown
 * first. The Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES entry counts as granted when an
 * accessibility service of this application is enabled; otherwise a dialog (title, explanation)
 * opens the model's settings action with startActivityForResult, and the activity's
 * onActivityResult decides what follows; Cancel refuses it.
 * When every model has been asked, or at the first refusal with quitOnFirstRefusal(true), the
 * listener gets onAllPermissionsAsked(granted, refused models).
 */
public class AndroidPermissionsManager
{
    public interface Listener
    {
        void onAllPermissionsAsked(boolean pGranted, List<PermissionModel> pPermissions);
        void onError(String pErrorMsg);
    }

    public static final int REQUEST_CODE_PERMISSION = 1001;
    public static final int REQUEST_CODE_SETTINGS = 1002;

    private final Activity mActivity;
    private final Listener mListener;
    private final List<PermissionModel> mPermissions;
    private final List<PermissionModel> mRefused = new ArrayList<>();
    private boolean mQuitOnFirstRefusal = false;
    private int mIndex;

    public AndroidPermissionsManager(Activity pActivity)
    {
        this(pActivity, null, new ArrayList<PermissionModel>());
    }

    public AndroidPermissionsManager(Activity pActivity, Listener pListener, List<PermissionModel> pPermissions)
    {
        mActivity = pActivity;
        mListener = pListener;
        mPermissions = pPermissions;
    }

    public void quitOnFirstRefusal(boolean pQuit)
    {
        mQuitOnFirstRefusal = pQuit;
    }

    /**
     * Starts the chain from the first model.
     */
    public void check()
    {
        mIndex = 0;
        mRefused.clear();
        askNext();
    }

    /**
     * To be called from the activity's onRequestPermissionsResult: answers the pending runtime
     * request. An empty result (request cancelled) is a refusal.
     */
    public void onRequestPermissionsResult(int pRequestCode, String[] pPermissions, int[] pGrantResults)
    {
        if (pRequestCode != REQUEST_CODE_PERMISSION || mIndex >= mPermissions.size())
            return;

        if (pGrantResults != null && pGrantResults.length > 0 && pGrantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            mIndex++;
            askNext();
        }
        else
        {
            refuse();
        }
    }

    private void askNext()
    {
        while (mIndex < mPermissions.size())
        {
            PermissionModel model = mPermissions.get(mIndex);
            if (isGranted(model))
            {
                mIndex++;
                continue;
            }

            if (isSettingsEntry(model))
                askSettings(model);
            else
                askRuntimePermission(model);
            return;
        }

        done(mRefused.isEmpty());
    }

    private void refuse()
    {
        mRefused.add(mPermissions.get(mIndex));
        if (mQuitOnFirstRefusal)
        {
            done(false);
        }
        else
        {
            mIndex++;
            askNext();
        }
    }

    private void done(boolean pGranted)
    {
        if (mListener != null)
            mListener.onAllPermissionsAsked(pGranted, new ArrayList<>(mRefused));
    }

    private static boolean isSettingsEntry(PermissionModel pModel)
    {
        return Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES.equals(pModel.getPermission());
    }

    private boolean isGranted(PermissionModel pModel)
    {
        if (isSettingsEntry(pModel))
            return isAccessibilityServiceEnabled();
        return mActivity.checkSelfPermission(pModel.getPermission()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The setting lists the enabled services as "package/class" entries separated by ':'.
     */
    private boolean isAccessibilityServiceEnabled()
    {
        String enabled = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (TextUtils.isEmpty(enabled))
            return false;

        for (String entry : enabled.split(":"))
        {
            ComponentName component = ComponentName.unflattenFromString(entry);
            if (component != null && component.getPackageName().equals(mActivity.getPackageName()))
                return true;
        }
        return false;
    }

    private void askSettings(final PermissionModel pModel)
    {
        explain(pModel, (pDialog, pWhich) ->
        {
            try
            {
                mActivity.startActivityForResult(new Intent(pModel.getSettingsAction()), REQUEST_CODE_SETTINGS);
            }
            catch (ActivityNotFoundException e)
            {
                if (mListener != null)
                    mListener.onError(e.getMessage());
                refuse();
            }
        }, (pDialog, pWhich) -> refuse());
    }

    private void askRuntimePermission(final PermissionModel pModel)
    {
        if (!pModel.isPermissionRationale() || TextUtils.isEmpty(pModel.getExplanation()))
            requestPermission(pModel);
        else
            explain(pModel, (pDialog, pWhich) -> requestPermission(pModel), null);
    }

    /**
     * The model's title and explanation, with OK and, when pCancelListener is given, Cancel.
     */
    private void explain(PermissionModel pModel, DialogInterface.OnClickListener pOkListener, DialogInterface.OnClickListener pCancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(pModel.getDialogTitle());
        builder.setMessage(pModel.getExplanation());
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, pOkListener);
        if (pCancelListener != null)
            builder.setNegativeButton(android.R.string.cancel, pCancelListener);
        builder.show();
    }

    private void requestPermission(PermissionModel pModel)
    {
        mActivity.requestPermissions(new String[] {pModel.getPermission()}, REQUEST_CODE_PERMISSION);
    }
}
