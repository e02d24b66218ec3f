/*
 * Runs one Mumble control session as an Android service. A CONNECT intent closes any earlier
 * Connection and starts a new one on a daemon thread. That thread checks the server chain first
 * against the intent's trust store, when it exists and has entries, and then against the system's.
 * It then reads frames of a 2-byte type, a 4-byte length and a protobuf payload, keeping channel
 * and user maps keyed by id and session. The service counts as established only after ServerSync.
 * Outgoing messages go through one writer thread. close() returns true once per Connection, so a
 * loss, a reject or a removal reports onDisconnected at most once.
 */
package com.miverel.neojumblelibrary;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;
import com.miverel.neojumblelibrary.model.IChannel;
import com.miverel.neojumblelibrary.model.IMessage;
import com.miverel.neojumblelibrary.model.IUser;
import com.miverel.neojumblelibrary.model.Server;
import com.miverel.neojumblelibrary.util.IJumbleObserver;
import com.miverel.neojumblelibrary.util.JumbleException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Replacement (stand-in) for the vendored Mumble client library's service. It speaks the Mumble
 * control protocol over TLS to a real Mumble server: Version + Authenticate, Ping every 15 s,
 * channel and user state, moving itself (joinChannel), self mute/deaf, text messages,
 * PermissionDenied and Reject. Observers are called on the main thread.
 * <p>
 * Sound is a device (microphone, speaker, codec): no audio is sent or played here;
 * setTalkingState only records the talking state. Only the audio route (Bluetooth SCO) is set.
 * <p>
 * A server certificate that neither the trust store of the CONNECT intent nor the system trusts
 * ends the attempt with onTLSHandshakeFailed(chain), then onDisconnected.
 */
public class JumbleService extends Service
{
    private static final String ACTION_CONNECT = "com.miverel.neojumblelibrary.CONNECT";

    private static final int VERSION = 0, PING = 3, REJECT = 4, SERVER_SYNC = 5, CHANNEL_REMOVE = 6,
            CHANNEL_STATE = 7, USER_REMOVE = 8, USER_STATE = 9, TEXT_MESSAGE = 11, PERMISSION_DENIED = 12,
            AUTHENTICATE = 2;
    private static final String[] REJECT_TYPES = {"None", "WrongVersion", "InvalidUsername",
            "WrongUserPW", "WrongServerPW", "UsernameInUse", "ServerFull", "NoCertificate",
            "AuthenticatorFail"};

    private final List<IJumbleObserver> mObservers = new CopyOnWriteArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private Server mServer;
    private Connection mConnection;
    private boolean mTalking;

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CONNECT.equals(intent.getAction()))
        {
            if (mConnection != null)
                mConnection.close();
            mServer = intent.getParcelableExtra("server");
            mConnection = new Connection(mServer, intent.getStringExtra("client_name"),
                    intent.getByteArrayExtra("certificate"), intent.getStringExtra("trust_store"),
                    intent.getStringExtra("trust_store_password"), intent.getStringExtra("trust_store_format"));
            mConnection.start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        if (mConnection != null)
            mConnection.close();
        super.onDestroy();
    }

    public void registerObserver(IJumbleObserver observer)
    {
        mObservers.add(observer);
    }

    public void unregisterObserver(IJumbleObserver observer)
    {
        mObservers.remove(observer);
    }

    public boolean isConnectionEstablished()
    {
        return mConnection != null && mConnection.mSynced;
    }

    public Server getTargetServer()
    {
        return mServer;
    }

    /** The live session, or null when not connected. */
    public Connection getSession()
    {
        return isConnectionEstablished() ? mConnection : null;
    }

    public boolean isTalking()
    {
        return mTalking;
    }

    /** Records the state only: sound is a device, no audio is sent. */
    public void setTalkingState(boolean talking)
    {
        mTalking = talking;
    }

    public void setSelfMuteDeafState(boolean mute, boolean deaf)
    {
        if (isConnectionEstablished())
            mConnection.send(USER_STATE, new Writer().varint(1, mConnection.mSession).bool(9, mute).bool(10, deaf));
    }

    /** Routes the call audio to a Bluetooth headset (SCO). */
    protected void enableBluetoothSco()
    {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
    }

    protected void disableBluetoothSco()
    {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
    }

    /** Ends the session; observers get onDisconnected(null). */
    public void disconnect()
    {
        if (mConnection != null && mConnection.close())
            notifyObservers(o -> o.onDisconnected(null));
    }

    private static Thread daemon(Runnable runnable)
    {
        Thread thread = new Thread(runnable, "JumbleConnection");
        thread.setDaemon(true);
        return thread;
    }

    private interface Call
    {
        void on(IJumbleObserver observer);
    }

    private void notifyObservers(Call call)
    {
        mMainHandler.post(() ->
        {
            for (IJumbleObserver observer : mObservers)
                call.on(observer);
        });
    }

    /** One connection to the server: a reader thread, a writer and a ping timer. */
    public class Connection
    {
        private final Server mTarget;
        private final String mClientName;
        private final byte[] mCertificate;
        private final String mTrustStorePath, mTrustStorePassword, mTrustStoreFormat;
        private final Map<Integer, ChannelImpl> mChannels = new HashMap<>();
        private final Map<Integer, UserImpl> mUsers = new HashMap<>();
        private final ExecutorService mWriter = Executors.newSingleThreadExecutor(JumbleService::daemon);
        private final ScheduledExecutorService mPinger = Executors.newSingleThreadScheduledExecutor(JumbleService::daemon);
        private volatile SSLSocket mSocket;
        private volatile DataOutputStream mOut;
        private volatile boolean mSynced, mClosed;
        private volatile int mSession = -1;
        private X509Certificate[] mRejectedChain;

        Connection(Server target, String clientName, byte[] certificate, String trustStorePath,
                   String trustStorePassword, String trustStoreFormat)
        {
            mTarget = target;
            mClientName = clientName;
            mCertificate = certificate;
            mTrustStorePath = trustStorePath;
            mTrustStorePassword = trustStorePassword;
            mTrustStoreFormat = trustStoreFormat;
        }

        /** Moves this client to the channel. */
        public void joinChannel(int channelId)
        {
            send(USER_STATE, new Writer().varint(1, mSession).varint(5, channelId));
        }

        void start()
        {
            notifyObservers(IJumbleObserver::onConnecting);
            daemon(this::run).start();
        }

        /** @return true when this call closed a connection that was open. */
        synchronized boolean close()
        {
            if (mClosed)
                return false;
            mClosed = true;
            mSynced = false;
            mPinger.shutdownNow();
            mWriter.shutdown();
            try
            {
                if (mSocket != null)
                    mSocket.close();
            }
            catch (IOException ignored)
            {
            }
            return true;
        }

        void send(int type, Writer message)
        {
            if (mClosed)
                return;
            final byte[] payload = message.bytes();
            try
            {
                mWriter.execute(() ->
                {
                    try
                    {
                        mOut.writeShort(type);
                        mOut.writeInt(payload.length);
                        mOut.write(payload);
                        mOut.flush();
                    }
                    catch (IOException e)
                    {
                        lost(e);
                    }
                });
            }
            catch (RejectedExecutionException ignored)
            {
                // closed meanwhile
            }
        }

        private void run()
        {
            try
            {
                mSocket = (SSLSocket) sslContext().getSocketFactory().createSocket();
                mSocket.connect(new InetSocketAddress(mTarget.getHost(), mTarget.getPort()), 10000);
                mSocket.startHandshake();
                mOut = new DataOutputStream(mSocket.getOutputStream());
                send(VERSION, new Writer().varint(1, (1 << 16) | (3 << 8)).string(2, mClientName)
                        .string(3, "Android").string(4, android.os.Build.VERSION.RELEASE));
                send(AUTHENTICATE, new Writer().string(1, mTarget.getUsername())
                        .string(2, mTarget.getPassword()).bool(5, true));
                mPinger.scheduleAtFixedRate(() -> send(PING, new Writer().varint(1, System.currentTimeMillis())),
                        15, 15, TimeUnit.SECONDS);
                DataInputStream in = new DataInputStream(mSocket.getInputStream());
                while (!mClosed)
                {
                    int type = in.readUnsignedShort();
                    byte[] payload = new byte[in.readInt()];
                    in.readFully(payload);
                    handle(type, new Fields(payload));
                }
            }
            catch (Exception e)
            {
                if (mRejectedChain != null && close())
                {
                    final X509Certificate[] chain = mRejectedChain;
                    notifyObservers(o -> o.onTLSHandshakeFailed(chain));
                    notifyObservers(o -> o.onDisconnected(new JumbleException("TLS handshake failed: certificate not trusted", e)));
                }
                else
                    lost(e);
            }
        }

        private void lost(Exception e)
        {
            if (close())
                notifyObservers(o -> o.onDisconnected(new JumbleException("Connection lost: " + e.getMessage(), e)));
        }

        private void handle(int type, Fields f)
        {
            switch (type)
            {
                case REJECT:
                {
                    int rejectType = f.integer(1, 0);
                    String name = rejectType < REJECT_TYPES.length ? REJECT_TYPES[rejectType] : String.valueOf(rejectType);
                    JumbleException e = new JumbleException("Reject (" + name + "): " + f.string(2, ""));
                    if (close())
                        notifyObservers(o -> o.onDisconnected(e));
                    break;
                }
                case SERVER_SYNC:
                    mSession = f.integer(1, -1);
                    mSynced = true;
                    notifyObservers(IJumbleObserver::onConnected);
                    break;
                case CHANNEL_STATE:
                {
                    int id = f.integer(1, 0);
                    ChannelImpl channel = mChannels.get(id);
                    boolean added = channel == null;
                    if (added)
                    {
                        channel = new ChannelImpl(id);
                        mChannels.put(id, channel);
                    }
                    final ChannelImpl c = channel;
                    notifyObservers(added ? o -> o.onChannelAdded(c) : o -> o.onChannelStateUpdated(c));
                    break;
                }
                case CHANNEL_REMOVE:
                {
                    ChannelImpl channel = mChannels.remove(f.integer(1, 0));
                    if (channel != null)
                        notifyObservers(o -> o.onChannelRemoved(channel));
                    break;
                }
                case USER_STATE:
                {
                    int session = f.integer(1, 0);
                    UserImpl user = mUsers.get(session);
                    boolean added = user == null;
                    if (added)
                    {
                        user = new UserImpl(session);
                        mUsers.put(session, user);
                    }
                    if (f.has(3))
                        user.mName = f.string(3, "");
                    IChannel oldChannel = user.mChannel;
                    if (added || f.has(5))
                        user.mChannel = mChannels.get(f.integer(5, 0));
                    final UserImpl u = user;
                    final IChannel newChannel = user.mChannel;
                    if (added)
                        notifyObservers(o -> o.onUserConnected(u));
                    else if (newChannel != oldChannel)
                        notifyObservers(o -> o.onUserJoinedChannel(u, newChannel, oldChannel));
                    else
                        notifyObservers(o -> o.onUserStateUpdated(u));
                    break;
                }
                case USER_REMOVE:
                {
                    int session = f.integer(1, 0);
                    String reason = f.string(3, "");
                    if (session == mSession)
                    {
                        JumbleException e = new JumbleException("Removed from server: " + reason);
                        if (close())
                            notifyObservers(o -> o.onDisconnected(e));
                        break;
                    }
                    UserImpl user = mUsers.remove(session);
                    if (user != null)
                        notifyObservers(o -> o.onUserRemoved(user, reason));
                    break;
                }
                case TEXT_MESSAGE:
                {
                    String text = f.string(5, "");
                    notifyObservers(o -> o.onMessageLogged(() -> text));
                    break;
                }
                case PERMISSION_DENIED:
                {
                    String reason = f.has(4) ? f.string(4, "") : "Permission denied (" + f.integer(5, 0) + ")";
                    notifyObservers(o -> o.onPermissionDenied(reason));
                    break;
                }
                default:
                    break;
            }
        }

        private SSLContext sslContext() throws Exception
        {
            KeyManager[] keyManagers = null;
            if (mCertificate != null)
            {
                KeyStore keys = KeyStore.getInstance("PKCS12");
                keys.load(new ByteArrayInputStream(mCertificate), new char[0]);
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keys, new char[0]);
                keyManagers = kmf.getKeyManagers();
            }
            final X509TrustManager system = trustManager(null);
            KeyStore store = null;
            if (mTrustStorePath != null && new File(mTrustStorePath).exists())
            {
                store = KeyStore.getInstance(mTrustStoreFormat);
                try (InputStream in = new FileInputStream(mTrustStorePath))
                {
                    store.load(in, mTrustStorePassword == null ? null : mTrustStorePassword.toCharArray());
                }
            }
            final X509TrustManager local = store != null && store.size() > 0 ? trustManager(store) : null;
            X509TrustManager trust = new X509TrustManager()
            {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
                {
                    system.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
                {
                    try
                    {
                        if (local != null)
                        {
                            local.checkServerTrusted(chain, authType);
                            return;
                        }
                    }
                    catch (CertificateException ignored)
                    {
                    }
                    try
                    {
                        system.checkServerTrusted(chain, authType);
                    }
                    catch (CertificateException e)
                    {
                        mRejectedChain = chain;
                        throw e;
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers()
                {
                    return system.getAcceptedIssuers();
                }
            };
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers, new TrustManager[]{trust}, null);
            return context;
        }

        private X509TrustManager trustManager(KeyStore store) throws Exception
        {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(store);
            for (TrustManager tm : tmf.getTrustManagers())
                if (tm instanceof X509TrustManager)
                    return (X509TrustManager) tm;
            throw new IllegalStateException("no X509TrustManager");
        }
    }

    private static class ChannelImpl implements IChannel
    {
        private final int mId;

        ChannelImpl(int id)
        {
            mId = id;
        }

        @Override
        public int getId()
        {
            return mId;
        }
    }

    private static class UserImpl implements IUser
    {
        private final int mSession;
        private String mName = "";
        private IChannel mChannel;

        UserImpl(int session)
        {
            mSession = session;
        }

        @Override
        public String getName()
        {
            return mName;
        }

        @Override
        public int getSession()
        {
            return mSession;
        }

        @Override
        public IChannel getChannel()
        {
            return mChannel;
        }
    }

    /** Fields of a received protobuf message: the last value of each field number. */
    private static class Fields
    {
        private final Map<Integer, Object> mValues = new HashMap<>();

        Fields(byte[] payload) throws IOException
        {
            CodedInputStream in = CodedInputStream.newInstance(payload);
            int tag;
            while ((tag = in.readTag()) != 0)
            {
                int field = WireFormat.getTagFieldNumber(tag);
                switch (WireFormat.getTagWireType(tag))
                {
                    case WireFormat.WIRETYPE_VARINT:
                        mValues.put(field, in.readUInt64());
                        break;
                    case WireFormat.WIRETYPE_LENGTH_DELIMITED:
                        mValues.put(field, in.readBytes());
                        break;
                    default:
                        in.skipField(tag);
                        break;
                }
            }
        }

        boolean has(int field)
        {
            return mValues.containsKey(field);
        }

        int integer(int field, int absent)
        {
            Object value = mValues.get(field);
            return value instanceof Long ? (int) (long) (Long) value : absent;
        }

        String string(int field, String absent)
        {
            Object value = mValues.get(field);
            return value instanceof ByteString ? ((ByteString) value).toStringUtf8() : absent;
        }
    }

    /** Builds a protobuf message to send. */
    private static class Writer
    {
        private final ByteArrayOutputStream mBytes = new ByteArrayOutputStream();
        private final CodedOutputStream mOut = CodedOutputStream.newInstance(mBytes);

        Writer varint(int field, long value)
        {
            try
            {
                mOut.writeUInt64(field, value);
            }
            catch (IOException e)
            {
                throw new IllegalStateException(e);
            }
            return this;
        }

        Writer bool(int field, boolean value)
        {
            return varint(field, value ? 1 : 0);
        }

        Writer string(int field, String value)
        {
            try
            {
                mOut.writeString(field, value == null ? "" : value);
            }
            catch (IOException e)
            {
                throw new IllegalStateException(e);
            }
            return this;
        }

        byte[] bytes()
        {
            try
            {
                mOut.flush();
            }
            catch (IOException e)
            {
                throw new IllegalStateException(e);
            }
            return mBytes.toByteArray();
        }
    }
}
