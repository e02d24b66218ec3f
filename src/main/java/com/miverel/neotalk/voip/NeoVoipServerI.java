/*
 * Defines the contract for a VoIP server client. It covers lifecycle calls (start, stop, connect,
 * disconnect, unbindService), state queries, talk and mute controls, messaging, and registration
 * of Observers that receive its events. Callbacks that take an android.os.Message get the event
 * details in it.
 */
package com.miverel.neotalk.voip;

import android.content.Context;
import android.os.Message;

public interface NeoVoipServerI
{
    /**
     * Integer event codes, one for each kind of event, numbered 1 to 11.
     */
    public static final int EVT_INITIALIZED = 1;
    public static final int EVT_ERROR = 2;
    public static final int EVT_CONNECTED = 3;
    public static final int EVT_DISCONNECTED = 4;
    public static final int EVT_PERMISSION_DENIED = 5;
    public static final int EVT_ALREADY_CONNECTED = 6;
    public static final int EVT_USERS_STATE_CHANGED = 7;
    public static final int EVT_MSG_RECEIVED = 8;
    public static final int EVT_USER_MOVED = 9;
    public static final int EVT_USER_JOINED_CHANNEL = 10;
    public static final int EVT_USER_REMOVED = 11;

    public static final String KEY_PERMISSION_DENIED_REASON = "PERMISSION_DENIED_REASON";

    /**
     * CONNECTION_LOST is kept apart from DISCONNECTED, so callers can tell a dropped link from a
     * plain disconnected state.
     */
    public enum ConnectionState {
        DISCONNECTED, CONNECTING, CONNECTED, CONNECTION_LOST
    };

    public interface Observer
    {
        void onInitialized();
        void onConnected();
        void onDisconnected(Message message);
        void onPermissionDenied();
        void onAlreadyConnected();
        void onUserStateChanged(Message message);
        void onUsersInChannelChanged(Message message);
        void onUserRemoved(Message message);
        void onMessageReceived(String msg);
    }

    void start();
    void stop();
    void connect(VoipServerModel voipServerModel);
    void disconnect();
    void unbindService();

    ConnectionState getConnectionState();
    boolean isInitialized();
    boolean isConnected();
    void setTalkingState(boolean isTalking);
    void setMuteAndDeaf(boolean selfDeaf);
    void sendMessage(int type, String sender, String message);
    void setContext(Context context);
    void registerObserver(Observer observer);
    void unregisterObserver(Observer observer);
}
