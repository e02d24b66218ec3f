/*
 * Builds the connect Intent for PlumbleService off the main thread and starts the service with it.
 * doInBackground reads the app version and the stored client certificate from the database. It
 * then fills the Intent with fixed audio, codec, reconnect and trust store settings.
 * onPostExecute, back on the main thread, passes the Intent to startService.
 */
package com.miverel.neotalk.voip;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.AsyncTask;

import com.miverel.neojumblelibrary.model.Server;
import com.miverel.neotalk.R;
import com.miverel.neotalk.db.DatabaseHandler;

import java.util.ArrayList;

public class ServerConnectTask extends AsyncTask<Server, Void, Intent>
{
    private Context mContext;

    public ServerConnectTask(Context context)
    {
        this.mContext = context;
    }

    @Override
    protected Intent doInBackground(Server... params)
    {
        // Only the first Server is used, so execute needs at least one argument or this line
        // throws.
        Server server = params[0];

        String appVersion = "";
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(mContext, PlumbleService.class);
        intent.putExtra("server", server);
        intent.putExtra("client_name", mContext.getString(R.string.app_name) + " " + appVersion);
        // Transmit mode, thresholds and codec settings are constants here, not read from user
        // preferences.
        intent.putExtra("transmit_mode", 1);

        intent.putExtra("detection_threshold", 0.5f);
        intent.putExtra("amplitude_boost", 1.0f);
        intent.putExtra("auto_reconnect", true);
        intent.putExtra("auto_reconnect_delay", 10*1000);
        intent.putExtra("use_opus", true);

        intent.putExtra("input_frequency", 48000);
        intent.putExtra("input_quality", 40000);

        intent.putExtra("force_tcp", false);
        intent.putExtra("use_tor", false);
        intent.putStringArrayListExtra("access_tokens", new ArrayList<String>());

        intent.putExtra("audio_source", MediaRecorder.AudioSource.DEFAULT);
        intent.putExtra("audio_stream", AudioManager.STREAM_VOICE_CALL);
        intent.putExtra("frames_per_packet", 2);

        intent.putExtra("trust_store", PlumbleTrustStore.getTrustStorePath(mContext));
        intent.putExtra("trust_store_password", PlumbleTrustStore.getTrustStorePassword());
        intent.putExtra("trust_store_format", PlumbleTrustStore.getTrustStoreFormat());

        intent.putExtra("half_duplex", false);
        intent.putExtra("enable_preprocessor", true);

        ArrayList<Boolean> localMuteHistory = new ArrayList<Boolean>();
        ArrayList<Boolean> localIgnoreHistory = new ArrayList<Boolean>();
        intent.putExtra("local_mute_history", localMuteHistory);
        intent.putExtra("local_ignore_history", localIgnoreHistory);

        // The database is opened only to read the certificate and is closed before the Intent is
        // finished.
        DatabaseHandler dbHandler = new DatabaseHandler(mContext);

        byte[] certificate = dbHandler.getCertificateTable().getCertificate();
        dbHandler.close();

        // The certificate extra is left out when none is stored, rather than sent as null.
        if (certificate != null) intent.putExtra("certificate", certificate);

        intent.setAction("com.miverel.neojumblelibrary.CONNECT");

        return intent;
    }

    @Override
    protected void onPostExecute(Intent intent)
    {
        super.onPostExecute(intent);

        mContext.startService(intent);
    }
}
