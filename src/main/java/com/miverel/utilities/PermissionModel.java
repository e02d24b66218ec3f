package com.miverel.utilities;

/**
 * One entry of a permission chain run by AndroidPermissionsManager: a runtime permission name, or
 * a Settings.Secure entry that only a settings screen can change (its settings action).
 */
public class PermissionModel
{
    private String mPermission;
    private String mExplanation;
    private String mSettingsAction;
    private String mDialogTitle;
    /**
     * For a runtime permission: the explanation, when there is one, is shown before the system
     * request.
     */
    private boolean mPermissionRationale = true;

    public PermissionModel(String pPermission, String pExplanation, String pSettingsAction)
    {
        mPermission = pPermission;
        mExplanation = pExplanation;
        mSettingsAction = pSettingsAction;
    }

    public String getPermission()
    {
        return mPermission;
    }

    public String getExplanation()
    {
        return mExplanation;
    }

    public String getSettingsAction()
    {
        return mSettingsAction;
    }

    public String getDialogTitle()
    {
        return mDialogTitle;
    }

    public void setDialogTitle(String pDialogTitle)
    {
        mDialogTitle = pDialogTitle;
    }

    public boolean isPermissionRationale()
    {
        return mPermissionRationale;
    }

    public void setPermissionRationale(boolean pPermissionRationale)
    {
        mPermissionRationale = pPermissionRationale;
    }

    @Override
    public String toString()
    {
        return mPermission;
    }
}
