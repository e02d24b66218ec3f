/*
 * Application subclass that saves the application Context in a static field when the process
 * starts, so code without a Context, such as AppPreferences, can reach it through getContext.
 * getVersion and isInForeground read package and process information through that same field, so
 * every static helper here requires onCreate to have run first. It also holds app-wide constants
 * such as the app alias and the company channel name.
 */
package com.miverel.neotalk.app;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.miverel.neotalk.services.main.MainService;

import java.util.List;

public class MainApp extends MultiDexApplication
{
    private static Context mContext;
    public static final String DEFAULT_ADDRESS_NEOAPPSERVER = "server2.example";
    public static final String APP_ALIAS                    = "NEOTALK";
    public static final String MY_COMPANY_CHANNEL_NAME      = "Root";
    private final static String TAG = MainApp.class.getSimpleName();
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        Log.d( TAG, "onCreate: First Launch");
        // The application context lives as long as the process, so keeping it in a static field
        // does not hold an Activity alive.
        mContext = getApplicationContext();
    }
    
    public static Context getContext()
    {
        return mContext;
    }
    
    public static String getVersion()
    {
        // Stays empty if the package lookup throws.
        String version = "";
        try
        {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            version = pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return version;
    }
    
    public static boolean isInForeground()
    {
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses)
        {
            // Uses the entry whose process name matches this app; returns false when no entry
            // matches.
            if (appProcess.processName.equals(mContext.getApplicationInfo().processName))
            {
                return appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        
        return false;
    }
    
    private void initMainService()
    {
        Intent intent = new Intent(this, MainService.class);
        startService(intent);
    }
}
