package com.miverel.utilities;

import android.provider.Settings;

import com.miverel.neotalk.app.MainApp;

/**
 * Device facts read from the system.
 */
public class OperatingSystem
{
    /**
     * The device identifier. Apps cannot read the IMEI itself (it needs a privileged permission),
     * so this is the identifier Android gives each device and app signing key (ANDROID_ID).
     */
    public static String getImei()
    {
        return Settings.Secure.getString(MainApp.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
