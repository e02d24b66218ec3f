/*
 * Persists the app's account, channel, server and launch-state values in a private
 * SharedPreferences file named "AppPreferences", each under one of the fixed key strings declared
 * at the top. Nearly every accessor is static and opens the file through MainApp.getContext(), so
 * MainApp.onCreate must have run before any call. A few instance methods are reached through the
 * lazily created singleton from getInstance and read the same file. Every setter commits with
 * apply(), which updates the in-memory values at once and writes to disk in the background, so a
 * getter called right after a setter already sees the new value. Getters return a fixed default
 * for keys never written.
 */
package com.miverel.neotalk.app;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences
{
    /**
     * Every key below lives in this one file, which is separate from the default shared
     * preferences used by the settings screen.
     */
    private static final String PREF_NAME = "AppPreferences";
    private static final String KEY_ACTIVITY_NAME = "ActivityName";
    private static final String KEY_SERVER_MIVEREL = "ServerMiverel";
    private static final String KEY_FIRST_TIME_LAUNCH = "FirstTimeLaunch";
    private static final String KEY_FIRST_LAUNCH = "FirstLaunch";
    private static final String KEY_PUSH_TOKEN = "PushToken";
    private static final String KEY_MIVEREL_UUID = "MiverelUuid";
    private static final String KEY_MY_SERIAL_NUMBER = "MySerialNumber";
    private static final String KEY_MY_PHONE_NUMBER = "MyPhoneNumber";
    private static final String KEY_MY_PASSWORD = "MyPassword";
    private static final String KEY_MY_CONTACT_NAME = "MyContactName";
    private static final String KEY_MY_CONTACT_ID = "MyContactId";
    private static final String KEY_MY_CONTACT_SESSION_ID = "MyContactSessionId";
    private static final String KEY_MY_COMPANY_CHANNEL_NAME = "MyCompanyChannelName";
    private static final String KEY_MY_COMPANY_CHANNEL_ID = "MyCompanyChannelId";
    private static final String KEY_MY_ROOT_CHANNEL_ID = "MyRootChannelId";
    private static final String KEY_MY_ROOT_CHANNEL_NAME = "MyRootChannelName";
    private static final String KEY_MY_CHANNEL_NAME = "MyChannelName";
    private static final String KEY_MY_CONTACT_STATE = "MyContactState";
    private static final String KEY_MY_GROUP_CHANNEL_ID = "MyGroupChannelId";
    private static final String KEY_MY_GROUP_CHANNEL_NAME = "MyGroupChannelName";
    private static final String KEY_MY_CURRENT_GROUP = "MyCurrentGroup";
    private static final String KEY_MY_CURRENT_INVITATION = "MyCurrentInvitation";
    private static final String KEY_NAME_PHONE_SEPARATOR = "NamePhoneSeparator";
    private static final String KEY_VOIP_SERVER_HOST = "VoipServer";
    private static final String KEY_VOIP_SERVER_PORT = "VoipServerPort";
    private static final String KEY_VOIP_SERVER_WS_PORT = "VoipServerWsPort";
    private static final String KEY_VOIP_SERVER_ID = "VoipServerId";
    private static final String KEY_VOIP_SERVER_PASSWORD = "VoipServerPassword";
    private static final String KEY_VOIP_MY_CONTACT_NAME = "MyVoipContactName";
    private static final String KEY_NEO_PTT_SERVER = "neoPttServer";
    private static final String KEY_SPLASH_TIMEOUT = "SplashTimeout";

    /**
     * The singleton holds no values of its own; instance and static methods share the stored file
     * as their only state.
     */
    private static AppPreferences mInstance;
    private String mBasePath;
    
    
    /**
     * synchronized so two threads calling this at the same time cannot each create an instance.
     */
    public static synchronized AppPreferences getInstance() {
        if (mInstance == null)
        {
            mInstance = new AppPreferences();
        }
        return mInstance;
    }
    
    /**
     * Only drops the static reference; stored values remain, and the next getInstance builds a new
     * object.
     */
    public void destroy()
    {
        mInstance = null;
    }
    
    private AppPreferences()
    {
    }


    public void setActivityName(String strActivityName)
    {
        setPreference(KEY_ACTIVITY_NAME, strActivityName);
    }
    
    public String getActivityName()
    {
        // Empty string when no activity name has been stored.
        return getSharedPreferences().getString(KEY_ACTIVITY_NAME, "");
    }
    
    //================================
    //   APPLICATION GENERAL SETTINGS 
    //================================
    public boolean isFirstLaunch()
    {
        // Kept as the strings "TRUE"/"FALSE" rather than a boolean. Only the exact value "FALSE"
        // ends first launch, so a missing key or any other string reads as true. This flag is
        // independent of the boolean FirstTimeLaunch pair below.
        return !getSharedPreferences().getString(KEY_FIRST_LAUNCH, "TRUE").equals("FALSE");
    }
    
    public void resetFirstLaunch()
    {
        setPreference(KEY_FIRST_LAUNCH, "FALSE");
    }
    
    private static SharedPreferences getSharedPreferences()
    {
        // Looks the file up on every call, and MODE_PRIVATE limits it to this app. It needs the
        // context that MainApp.onCreate stores.
        return MainApp.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
    
    //======================================
    //              ADDRESSES
    //=======================================
    public static void setServerMiverel(String strServerMiverel)
    {
        // Every setter in this class follows this edit, put, apply sequence; apply() gives no
        // result, so a failed disk write is not reported to the caller.
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(KEY_SERVER_MIVEREL, strServerMiverel);
        editor.apply();
    }
    
    public static String getServerMiverel()
    {
        return getSharedPreferences().getString(KEY_SERVER_MIVEREL, "");
    }
    
    public static void setneoPttServer(String strNeoPttServer)
    {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(KEY_NEO_PTT_SERVER, strNeoPttServer);
        editor.apply();
    }
    
    public static String getneoPttServer()
    {
        return getSharedPreferences().getString(KEY_NEO_PTT_SERVER, "");
    }
    
    
    //======================================
    //       SPLASH TIMEOUT
    //=======================================
    
    public static void setTimeoutSplashScreen(int timeout)
    {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(KEY_SPLASH_TIMEOUT, timeout);
        editor.apply();
    }
    
    /**
     * Stored as an int but widened to long on return; 1000 when never set.
     */
    public static long getTimeoutSplashScreen()
    {
        return getSharedPreferences().getInt(KEY_SPLASH_TIMEOUT, 1000);
    }
    
    
    //======================================
    //      FIRST TIME LAUNCH
    //=======================================
    public static void setFirstTimeLaunch(boolean result)
    {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(KEY_FIRST_TIME_LAUNCH, result);
        editor.apply();
    }
    
    public static boolean isFirstTimeLaunch()
    {
        // Defaults to true, so a fresh install reports a first launch until
        // setFirstTimeLaunch(false) is written.
        return getSharedPreferences().getBoolean(KEY_FIRST_TIME_LAUNCH, true);
    }
    
    
    //======================================
    //       PUSH TOKEN 
    //=======================================
    public static void setPushToken(String strPushToken)
    {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(KEY_PUSH_TOKEN, strPushToken);
        editor.apply();
    }
    
    public static String getPushToken() {

        // Empty string until a token has been stored.
        return getSharedPreferences().getString(KEY_PUSH_TOKEN, "");
    }

    //======================================
    //        UUID AND SERIAL NUMBER
    //=======================================

    public static void setNeoUuid(String strNeoUuid)
    {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(KEY_MIVEREL_UUID, strNeoUuid);
        editor.apply();
    }
    
    public static String getNeoUuid()
    {
        return getSharedPreferences().getString(KEY_MIVEREL_UUID, "");
    }
    
    public static void setMySerialNumber(String strUserSerialNumber)
    {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(KEY_MY_SERIAL_NUMBER, strUserSerialNumber);
        editor.apply();
    }
    
    public static String getMySerialNumber()
    {
        return getSharedPreferences().getString(KEY_MY_SERIAL_NUMBER, "");
    }
    
    //======================================
    //             PSEUDO
    //=======================================
    public static void setMyPseudo(String strUserPseudo)
    {
        // The pseudo is stored under the MyContactName key, so pseudo and contact name are the
        // same stored value.
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(KEY_MY_CONTACT_NAME, strUserPseudo);
        editor.apply();
    }
    
    public static String getMyPseudo()
    {
        return getSharedPreferences().getString(KEY_MY_CONTACT_NAME, "");
    }
    
    //======================================
    //        PHONE NUMBER
    //=======================================
    public static void setMyPhoneNumber(String strMyPhoneNumber)
    {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(KEY_MY_PHONE_NUMBER, strMyPhoneNumber);
        editor.apply();
    }
    
    public static String getMyPhoneNumber()
    {
        return getSharedPreferences().getString(KEY_MY_PHONE_NUMBER, "");
    }
    
    
    //======================================
    //        PASSWORD
    //=======================================
    public static void setMyPassword(String strMyPassword)
    {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(KEY_MY_PASSWORD, strMyPassword);
        editor.apply();
    }
    
    public static String getMyPassword()
    {
        return getSharedPreferences().getString(KEY_MY_PASSWORD, "");
    }
    
    
    //======================================
    //             CONTACT ID
    //=======================================
    public static void setMyContactId(int nMyContactId)
    {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(KEY_MY_CONTACT_ID, nMyContactId);
        editor.apply();
    }
    
    public static int getMyContactId()
    {
        // -1 marks that no contact id is known; resetMySharedInformation writes the same -1.
        return getSharedPreferences().getInt(KEY_MY_CONTACT_ID, -1);
    }
    
    
    //======================================
    //             SESSION ID
    //=======================================
    public static void setMyContactSessionId(int nMySessionId)
    {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(KEY_MY_CONTACT_SESSION_ID, nMySessionId);
        editor.apply();
    }
    
    public static int getMyContactSessionId()
    {
        // Same -1 convention as the contact id.
        return getSharedPreferences().getInt(KEY_MY_CONTACT_SESSION_ID, -1);
    }
    
    //======================================
    //             COMPANY CHANNEL NAME
    //=======================================
    public static void setMyCompanyChannelName(String strMyCompanyChannelName)
    {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(KEY_MY_COMPANY_CHANNEL_NAME, strMyCompanyChannelName);
        editor.apply();
    }
    
    public static String getMyCompanyChannelName()
    {
        return getSharedPreferences().getString(KEY_MY_COMPANY_CHANNEL_NAME, "");
    }
    
    //======================================
    //             COMPANY CHANNEL ID
    //=======================================
    public static void setMyCompanyChannelId(int nMyCompanyChannelId)
    {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(KEY_MY_COMPANY_CHANNEL_ID, nMyCompanyChannelId);
        editor.apply();
    }
    
    public static int getMyCompanyChannelId()
    {
        // Defaults to 1, unlike the other channel ids, which default to 0.
        return getSharedPreferences().getInt(KEY_MY_COMPANY_CHANNEL_ID, 1);
    }
    
    //======================================
    //     MAIN GROUP CHANNEL NAME 
    //=======================================
    public static void setMyRootChannelName(String strMyRootChannelName)
    {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(KEY_MY_ROOT_CHANNEL_NAME, strMyRootChannelName);
        editor.apply();
    }
    
    public static String getMyRootChannelName()
    {
        return getSharedPreferences().getString(KEY_MY_ROOT_CHANNEL_NAME, "");
    }
    
    //======================================
    //     MAIN GROUP CHANNEL ID 
    //=======================================
    public static void setMyRootChannelId(int nMyRootChannelId)
    {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(KEY_MY_ROOT_CHANNEL_ID, nMyRootChannelId);
        editor.apply();
    }
    
    public static int getMyRootChannelId()
    {
        // Defaults to 0 when never written, but resetMySharedInformation stores -1. After a reset
        // callers read -1, so code checking for an unset id must allow for both values.
        return getSharedPreferences().getInt(KEY_MY_ROOT_CHANNEL_ID, 0);
    }
    
    
    //======================================
    //     MY GROUP NAME 
    //=======================================
    public static void setMyGroupChannelName(String strMyGroupChannelName)
    {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(KEY_MY_GROUP_CHANNEL_NAME, strMyGroupChannelName);
        editor.apply();
    }
    
    public static String getMyGroupChannelName()
    {
        return getSharedPreferences().getString(KEY_MY_GROUP_CHANNEL_NAME, "");
    }
    
    //======================================
    //     MY CURRENT GROUP
    //=======================================
    public static void setMyCurrentGroup(String strMyCurrentGroup)
    {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(KEY_MY_CURRENT_GROUP, strMyCurrentGroup);
        editor.apply();
    }
    
    public static String getMyCurrentGroup()
    {
        // Current group and invitation are plain strings, empty when never set, and are not
        // cleared by resetMySharedInformation.
        return getSharedPreferences().getString(KEY_MY_CURRENT_GROUP, "");
    }
    
    //======================================
    //     MY CURRENT INVITATION
    //=======================================
    public static void setMyCurrentInvitation(String strMyCurrentInvitation)
    {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(KEY_MY_CURRENT_INVITATION, strMyCurrentInvitation);
        editor.apply();
    }
    
    public static String getMyCurrentInvitation()
    {
        return getSharedPreferences().getString(KEY_MY_CURRENT_INVITATION, "");
    }
    
    //======================================
    //     MY GROUP ID 
    //=======================================
    public static void setMyGroupChannelId(int nMyGroupChannelId)
    {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(KEY_MY_GROUP_CHANNEL_ID, nMyGroupChannelId);
        editor.apply();
    }
    
    public static int getMyGroupChannelId()
    {
        // Same pattern as the root channel id: 0 when never written, -1 after a reset.
        return getSharedPreferences().getInt(KEY_MY_GROUP_CHANNEL_ID, 0);
    }
    
    //======================================
    //             MY CHANNEL NAME
    //=======================================
    public static void setMyChannelName(String strMyChannelName)
    {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(KEY_MY_CHANNEL_NAME, strMyChannelName);
        editor.apply();
    }
    
    public static String getMyChannelName()
    {
        return getSharedPreferences().getString(KEY_MY_CHANNEL_NAME, "");
    }
    
    //======================================
    //       CONTACT STATE 
    //=======================================
    public static void setMyContactState(String strMyContactState)
    {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(KEY_MY_CONTACT_STATE, strMyContactState);
        editor.apply();
    }
    
    public static String getMyContactState() {
        // Defaults to the literal "Disconnected" rather than an empty string.
        return getSharedPreferences().getString(KEY_MY_CONTACT_STATE, "Disconnected");
    }
    
    //======================================
    //       SEPARATOR 
    //=======================================
    public static void setNamePhoneSeparator(String strNamePhoneSeparator)
    {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(KEY_NAME_PHONE_SEPARATOR, strNamePhoneSeparator);
        editor.apply();
    }
    
    public static String getNamePhoneSeparator()
    {
        // Default is the four-character string "[()]" when no separator was stored.
        return getSharedPreferences().getString(KEY_NAME_PHONE_SEPARATOR, "[()]");
    }
    
    //======================================
    //             VOIP CLIENT SETTINGS
    //=======================================
    public static void setVoipServerHost(String strVoipServerHost)
    {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(KEY_VOIP_SERVER_HOST, strVoipServerHost);
        editor.apply();
    }
    
    public static String getVoipServerHost()
    {
        // Falls back to a built-in host when none is stored.
        return getSharedPreferences().getString(KEY_VOIP_SERVER_HOST, "203.0.113.10");
    }
    
    public static void setVoipServerPort(int nVoipServerPort)
    {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(KEY_VOIP_SERVER_PORT, nVoipServerPort);
        editor.apply();
    }
    
    public static int getVoipServerPort() {
        // The VoIP getters each fall back to a fixed built-in value, so callers see those values
        // until the matching setter has written one.
        return getSharedPreferences().getInt(KEY_VOIP_SERVER_PORT, 64738);
    }
    
    public static void setVoipServerWsPort(int nVoipServerWsPort)
    {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(KEY_VOIP_SERVER_WS_PORT, nVoipServerWsPort);
        editor.apply();
    }
    
    public static int getVoipServerWsPort()
    {
        return getSharedPreferences().getInt(KEY_VOIP_SERVER_WS_PORT, 9090);
    }
    
    public static void setVoipServerId(int nVoipServerId)
    {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(KEY_VOIP_SERVER_ID, nVoipServerId);
        editor.apply();
    }
    
    public static int getVoipServerId()
    {
        // Defaults to 1 when never set.
        return getSharedPreferences().getInt(KEY_VOIP_SERVER_ID, 1);
    }
    
    public static void setVoipServerPassword(String strVoipServerPassword)
    {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(KEY_VOIP_SERVER_PASSWORD, strVoipServerPassword);
        editor.apply();
    }
    
    public static String getVoipServerPassword()
    {
        // Empty string when no server password has been stored.
        return getSharedPreferences().getString(KEY_VOIP_SERVER_PASSWORD, "");
    }
    
    public static void setMyVoipContactName(String strMyVoipContactName)
    {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(KEY_VOIP_MY_CONTACT_NAME, strMyVoipContactName);
        editor.apply();
    }
    
    public static String getMyVoipContactName()
    {
        return getSharedPreferences().getString(KEY_VOIP_MY_CONTACT_NAME, "");
    }
    
    /**
     * Clears the user's identity and channel fields, with strings set to empty and ids to -1.
     * Server settings, passwords, push token, UUID, company channel, current group, invitation,
     * contact state and both launch flags are kept. Each write is a separate apply(), so the order
     * of the calls has no effect on the result.
     */
    public static void resetMySharedInformation()
    {
        setMyPhoneNumber("");
        setMyPseudo("");
        setMyVoipContactName("");
        setMyContactId(-1);
        setMyRootChannelName("");
        setMyRootChannelId(-1);
        setMyContactSessionId(-1);
        setMyGroupChannelId(-1);
        setMyGroupChannelName("");
        setMySerialNumber("");
    }
    
    //============================================
    //    STORE GENERIC PREFERENCE WITH KEY/ VALUE
    //===========================================
    private void setPreference(String strKey, String strValue)
    {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(strKey, strValue);
        editor.apply();
    }
    
}
