package com.miverel.neojumblelibrary.util;

import com.miverel.neojumblelibrary.model.IChannel;
import com.miverel.neojumblelibrary.model.IMessage;
import com.miverel.neojumblelibrary.model.IUser;

import java.security.cert.X509Certificate;

public interface IJumbleObserver {
    /**
     * @param e null if connect or an exception when disconnected.
     */
    void onDisconnected(JumbleException e);

    /**
     * An SSL connection to the Mumble server is being negotiated
     */
    void onConnecting();

    /**
     * Successfully connected to the Mumble server specified.
     */
    void onConnected();

    void onTLSHandshakeFailed(final X509Certificate[] chain);

    void onChannelAdded(final IChannel channel);

    void onChannelStateUpdated(final IChannel channel);

    void onChannelPermissionsUpdated(final IChannel channel);

    void onChannelRemoved(final IChannel channel);

    void onUserConnected(final IUser user);

    void onUserStateUpdated(final IUser user);

    /**
     * The user has either:
     *  * made a new decision about whether or not they would like to listen to voice packets from this IUser
     *  * updated their indication about whether or not they are talking.
     * This method represents the delivery of that info. Note: this is not necessarily an indication that
     * the user is talking at this moment.
     *
     * @param user the IUser who is now either talking or not talking, or has been muted/deafened
     */
    void onUserTalkStateUpdated(final IUser user);

    void onUserJoinedChannel(final IUser user, final IChannel newChannel, final IChannel oldChannel);

    void onUserRemoved(final IUser user, final String reason);

    void onPermissionDenied(final String reason);

    void onMessageLogged(final IMessage message);

    void onVoiceTargetChanged(VoiceTargetMode mode);

    void onLogInfo(final String message);

    void onLogWarning(final String message);

    void onLogError(final String message);
}
