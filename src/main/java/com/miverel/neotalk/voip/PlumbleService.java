/*
 * Extends the Jumble VoIP service to route call audio between the earpiece, the speakerphone and a
 * Bluetooth headset. Clients bind through LocalBinder to get the service instance itself. onCreate
 * registers a Jumble observer and a preference listener, both of which re-run setAudioMode, and
 * asks the Bluetooth adapter for a headset profile proxy; onDestroy undoes all three. The talk
 * state setters also re-run setAudioMode before switching. As a result, the route follows the
 * SPEAKER and BLUETOOTH preferences at connect time, at each preference change and on each talk
 * toggle.
 */
package com.miverel.neotalk.voip;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.miverel.neojumblelibrary.JumbleService;
import com.miverel.neojumblelibrary.model.IMessage;
import com.miverel.neojumblelibrary.model.IUser;
import com.miverel.neojumblelibrary.util.JumbleException;
import com.miverel.neojumblelibrary.util.JumbleObserver;
import com.miverel.neotalk.app.MainApp;

import java.util.List;

public class PlumbleService extends JumbleService
{
    private static final String TAG = PlumbleService.class.getSimpleName();

    private JumbleObserver mObserver;
    private SharedPreferences mPreferences;
    private SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferenceChangeListener;
    private int mOriginalVolume;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothHeadset mBluetoothHeadset;

    private final IBinder mBinder = new LocalBinder();


    /**
     * Local binder: it returns the service object directly, so it only works for clients in the
     * same process.
     */
    public class LocalBinder extends Binder
    {
        public PlumbleService getService() {
            return PlumbleService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Only onConnected does any work; the other callbacks are empty.
        mObserver = new JumbleObserver() {
            @Override
            public void onConnected() {
                setAudioMode();
            }

            @Override
            public void onDisconnected(JumbleException e) {
            }

            @Override
            public void onConnecting() {
            }

            @Override
            public void onUserConnected(IUser user) {
            }

            @Override
            public void onUserTalkStateUpdated(IUser user) {
            }

            @Override
            public void onUserStateUpdated(IUser user) {
            }

            @Override
            public void onMessageLogged(IMessage message) {
            }

            @Override
            public void onLogInfo(String logMessage) {
            }

            @Override
            public void onLogWarning(String logMessage) {
            }

            @Override
            public void onLogError(String logMessage) {
            }

            @Override
            public void onPermissionDenied(String reason) {
            }
        };
        registerObserver(mObserver);

        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Only the two routing keys re-apply the audio mode; other preference changes are
                // ignored.
                if (key.equals("SPEAKER") || key.equals("BLUETOOTH")) setAudioMode();
            }
        };
        mPreferences.registerOnSharedPreferenceChangeListener(mSharedPreferenceChangeListener);

        initBluetooth();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy : ");
        unregisterObserver(mObserver);
        mPreferences.unregisterOnSharedPreferenceChangeListener(mSharedPreferenceChangeListener);
        resetBluetooth();
    }

    /**
     * Guarded by the connection and the current talk state, so a repeated call does nothing; e.g.
     * calling it twice while connected starts talking once.
     */
    public void setTalkingStateOn() {
        if (isConnectionEstablished() && !isTalking()) {
            setAudioMode();
            setTalkingState(true);
        }
    }

    /**
     * Mirror of setTalkingStateOn: it stops talking only when connected and currently talking.
     */
    public void setTalkingStateOff() {
        if (isConnectionEstablished() && isTalking()) {
            setAudioMode();
            setTalkingState(false);
        }
    }

    public void setAudioMode()
    {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainApp.getContext());
        boolean speaker = settings.getBoolean("SPEAKER", false);
        boolean bluetooth = settings.getBoolean("BLUETOOTH", false);

        // Communication mode is set first, on every call, before the route is chosen.
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);

        // Bluetooth wins only when its preference is set and a headset is connected. With
        // BLUETOOTH true and no headset, SCO is turned off and the SPEAKER preference decides
        // instead.
        if (bluetooth && isBluetoothConnected()) {
            setSpeakerphone(false);
            useBluetooth(true);
        }
        else {
            useBluetooth(false);
            if (speaker) {
                setSpeakerphone(true);
            } else {
                setSpeakerphone(false);
            }
        }
    }

    private void setSpeakerphone(boolean enabled) {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        am.setSpeakerphoneOn(enabled);
    }


    private void useBluetooth(boolean enabled) {
        if (enabled) {
            enableBluetoothSco();
        }
        else {
            disableBluetoothSco();
        }
    }

    /**
     * Returns false until the asynchronous headset proxy has connected. It always returns false if
     * there was no adapter, or if the adapter was off when the service was created.
     */
    private boolean isBluetoothConnected() {
        if (mBluetoothAdapter == null || mBluetoothHeadset == null) {
            return false;
        }

        List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();
        return devices.size() > 0;
    }

    private void initBluetooth() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The proxy is requested only when Bluetooth is on at creation. If it is off, the headset
        // field stays null and Bluetooth routing stays unavailable for this service instance.
        if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            // Get the headset profile proxy, used to check for connected headsets.
            mBluetoothAdapter.getProfileProxy(this, new BluetoothProfile.ServiceListener() {
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    if (profile == BluetoothProfile.HEADSET) {
                        mBluetoothHeadset = (BluetoothHeadset) proxy;
                    }
                }

                public void onServiceDisconnected(int profile) {
                    if (profile == BluetoothProfile.HEADSET) {
                        mBluetoothHeadset = null;
                    }
                }
            }, BluetoothProfile.HEADSET);
        }
    }

    /**
     * Closes the headset proxy if one was received; otherwise there is nothing to release.
     */
    private void resetBluetooth() {
        if (mBluetoothAdapter != null && mBluetoothHeadset != null) {
            mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
        }
    }
}
