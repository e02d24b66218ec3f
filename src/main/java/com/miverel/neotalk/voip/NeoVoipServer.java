/*
 * Drives a voice connection through a bound PlumbleService and runs remote administration calls
 * through WS_NeoVoip. start or connect binds the service via initPlumbleService. Once
 * onServiceConnected fires, that method's JumbleObserver is registered; it records the connection
 * state and turns each library event into a Message code that notifyObservers fans out to the
 * registered Observer set. Each webservice method fills a params map with a remote function name
 * and a result key, plus an args map. It then calls webService, which builds the URL, unwraps the
 * reply and hands it to a per-call Receiver that repackages it for the caller.
 */
package com.miverel.neotalk.voip;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.miverel.neoappserver.common.SoapException;
import com.miverel.neojumblelibrary.model.IChannel;
import com.miverel.neojumblelibrary.model.IMessage;
import com.miverel.neojumblelibrary.model.IUser;
import com.miverel.neojumblelibrary.model.Server;
import com.miverel.neojumblelibrary.util.JumbleException;
import com.miverel.neojumblelibrary.util.JumbleObserver;
import com.miverel.neotalk.R;
import com.miverel.neotalk.app.AppPreferences;
import com.miverel.neotalk.app.MainApp;
import com.miverel.neotalk.db.DatabaseHandler;
import com.miverel.neotalk.eventbus.EvtB_UserMoved;
import com.miverel.neotalk.models.Channel;
import com.miverel.neotalk.models.Contact;

import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.jsoup.Jsoup;

/**
 * NeoTalk VoIP server manager.
 * <p>
 * Communication with the NeoVoIP server and the underlying PlumbleService.
 */
public class NeoVoipServer implements NeoVoipServerI {
    private static final String TAG = NeoVoipServer.class.getSimpleName();

    /**
     * Lock guarding mObservers; it is held only while the set is created, changed or copied, never
     * while observer callbacks run.
     */
    private final Object MONITOR = new Object();
    /**
     * Used to bind the service, to build dialogs and toasts, and to pass to WS_NeoVoip; the
     * dialogs need it to be a context that can host a window.
     */
    private Context mContext;
    /**
     * Host part of the webservice URL; webService joins it with mWsPort on every call.
     */
    private String mServerAddress;
    private int mWsPort;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected. disconnect, isTalking,
     * setTalkingState, setMuteAndDeaf and moveMyself dereference it without a check, so they
     * require the service to be connected.
     */
    private PlumbleService mPlumbleService;
    /**
     * True only between onServiceConnected and an unbind or a service disconnect;
     * initPlumbleService clears it right after requesting the bind.
     */
    private boolean mPlumbleBound;
    /**
     * Created afresh by each initPlumbleService call, registered in onServiceConnected and
     * unregistered by doUnbindPlumble, so both must see the same instance.
     */
    private JumbleObserver mJumbleObserver;
    /**
     * Callbacks for the bind requested in initPlumbleService; Android runs them on the main
     * thread.
     */
    private ServiceConnection mPlumbleConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // If the returned binder is not a PlumbleService.LocalBinder, this cast throws
            // ClassCastException.
            PlumbleService.LocalBinder binder = (PlumbleService.LocalBinder) service;
            mPlumbleService = binder.getService();
            mPlumbleService.registerObserver(mJumbleObserver);
            // Set before EVT_INITIALIZED goes out, so an observer that calls connect from
            // onInitialized takes the connectToServer branch instead of binding again.
            mPlumbleBound = true;

            /* Service initialized */
            Message msg = Message.obtain();
            msg.what = EVT_INITIALIZED;
            notifyObservers(msg);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this when the connection to the service is lost, not on a normal
            // unbindService, so doUnbindPlumble then finds the flag already false.
            mPlumbleService = null;
            mPlumbleBound = false;
        }
    };
    /**
     * Null until the first onConnecting, onConnected or onDisconnected callback; only
     * mJumbleObserver writes it.
     */
    private ConnectionState mConnectionState;
    /**
     * Created lazily on the first registration and guarded by MONITOR.
     */
    private Set<Observer> mObservers;

    /**
     * Result callback for the webservice methods. Success bundles carry the reply string under the
     * method's data key (addChannel puts an int under ChannelId instead), and error bundles carry
     * a message under Error.
     */
    public interface Receiver {
        void onDataReceived(Bundle data);
        void onErrorReceived(Bundle error);
    }

    /* Constructor */
    public NeoVoipServer(Context context) {
        mContext = context;
        // Host and port are read from preferences only here; later preference changes reach this
        // instance only through the setters.
        mServerAddress = AppPreferences.getVoipServerHost();
        mWsPort = AppPreferences.getVoipServerWsPort();
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public void setContext(Context context) {
        mContext = context;
    }

    public String getServerAddress() {
        return mServerAddress;
    }

    public void setServerAddress(String serverAddress) {
        mServerAddress = serverAddress;
    }

    public int getWebservicePort() {
        return mWsPort;
    }

    public void setWebservicePort(int wsPort) {
        mWsPort = wsPort;
    }

    @Override
    public boolean isInitialized() {
        // Reflects the bind state, not the voice connection; isConnected reports the connection.
        return mPlumbleBound;
    }

    @Override
    public void registerObserver(Observer obs) {
        // Null observers are ignored, and an observer equal to one already in the HashSet is not
        // added twice.
        if (obs == null) {
            return;
        }

        synchronized (MONITOR) {
            if (mObservers == null) {
                mObservers = new HashSet<>(1);
            }

            mObservers.add(obs);
        }
    }

    @Override
    public void unregisterObserver(Observer obs) {
        if (obs == null) {
            return;
        }

        synchronized (MONITOR) {
            // Before the first registration there is nothing to remove.
            if (mObservers != null) {
                mObservers.remove(obs);
            }
        }
    }

    @Override
    public void start() {
        // Only binds the service; reaching a voice server needs a later connect call once
        // EVT_INITIALIZED has arrived.
        initPlumbleService();
    }

    @Override
    public void stop() {
        // disconnect dereferences mPlumbleService, so stop must only be called while the service
        // is connected.
        disconnect();
        doUnbindPlumble();
    }

    @Override
    public void unbindService() {
        // Unlike stop, this does not call disconnect first, so any voice session is left to the
        // service.
        doUnbindPlumble();
    }

    /**
     * Get VoiP server version.
     * @param receiver
     */
    public void getVersion(Receiver receiver) {
        // The raw map types let args hold Integer and Boolean values despite the String type
        // arguments; params carries the remote function name and the key that webService stores
        // the reply under.
        HashMap params = new HashMap<String, String>();
        HashMap args = new HashMap<String, String>();
        params.put("FunctionName", "getMurmurVersion");
        params.put("DataName", "Version");

        webService(params, args, new Receiver() {
            @Override
            public void onDataReceived(Bundle data) {
                // Forwards webService's bundle unchanged, so the caller gets both FunctionName and
                // Version.
                receiver.onDataReceived(data);
            }

            @Override
            public void onErrorReceived(Bundle error) {
                // Unlike the other methods, this adds Error to the incoming error bundle and
                // forwards that same bundle, so its original keys stay alongside.
                error.putString("Error", "System error");
                receiver.onErrorReceived(error);
            }
        });
    }

    /**
     * Get VoIP user.
     * @param receiver
     */
    public void getUser(Receiver receiver, int serverId, String userName) {
        // Fresh bundles are made per call and captured by the anonymous Receiver; only the User
        // key is copied, so the FunctionName entry from webService is dropped.
        final Bundle results = new Bundle();
        final Bundle errorResults = new Bundle();

        HashMap params = new HashMap<String, String>();
        HashMap args = new HashMap<String, String>();
        params.put("FunctionName", "getUser");
        params.put("DataName", "User");

        args.put("serverId", serverId);
        args.put("userName", userName);

        webService(params, args, new Receiver() {
            @Override
            public void onDataReceived(Bundle data) {
                String result = data.getString("User");
                results.putString("User", result);
                receiver.onDataReceived(results);
            }

            @Override
            public void onErrorReceived(Bundle error) {
                // The server's error details are discarded, and this method always hands the
                // caller the fixed text.
                errorResults.putString("Error", "System error");
                receiver.onErrorReceived(errorResults);
            }
        });
    }

    /**
     * Get VoIP users.
     * @param receiver
     * @param serverId
     * @param parentChannelName
     * @param channelName
     */
    public void getUsers(Receiver receiver, int serverId, String parentChannelName, String channelName) {
        final Bundle results = new Bundle();
        final Bundle errorResults = new Bundle();

        HashMap params = new HashMap<String, String>();
        HashMap args = new HashMap<String, String>();
        params.put("FunctionName", "getUsers");
        params.put("DataName", "Users");

        args.put("serverId", serverId);
        args.put("parentChannelName", parentChannelName);
        args.put("channelName", channelName);

        webService(params, args, new Receiver() {
            @Override
            public void onDataReceived(Bundle data) {
                String result = data.getString("Users");
                results.putString("Users", result);
                receiver.onDataReceived(results);
            }

            @Override
            public void onErrorReceived(Bundle error) {
                // The error bundle's data entry is read as a JSON SoapException; when it parses,
                // its faultstring becomes the caller's Error text, otherwise the generic text is
                // used.
                String result = error.getString("data");
                Gson gson = new GsonBuilder().create();

                SoapException soapException = null;
                // Parse failures are caught and printed so the generic message is still delivered;
                // a null input makes Gson return null, which takes the same fallback.
                try {
                    soapException = gson.fromJson(result, SoapException.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (soapException != null) {
                    errorResults.putString("Error", soapException.getFaultstring());
                } else {
                    errorResults.putString("Error", "System error");
                }
                receiver.onErrorReceived(errorResults);
            }
        });
    }

    /**
     * Get all VoIP users under a channel.
     * @param receiver
     * @param serverId
     * @param parentChannelName
     * @param channelName
     */
    public void getAllUsersUnderChannel(Receiver receiver, int serverId, String parentChannelName, String channelName) {
        final Bundle results = new Bundle();
        final Bundle errorResults = new Bundle();

        HashMap params = new HashMap<String, String>();
        HashMap args = new HashMap<String, String>();
        // Same request shape as the name-based getUsers, but with its own remote function and the
        // result key UsersUnderChannel.
        params.put("FunctionName", "getAllUsersUnderChannel");
        params.put("DataName", "UsersUnderChannel");

        args.put("serverId", serverId);
        args.put("parentChannelName", parentChannelName);
        args.put("channelName", channelName);

        webService(params, args, new Receiver() {
            @Override
            public void onDataReceived(Bundle data) {
                String result = data.getString("UsersUnderChannel");
                results.putString("UsersUnderChannel", result);
                receiver.onDataReceived(results);
            }

            @Override
            public void onErrorReceived(Bundle error) {
                // Same fallback as getUsers: the faultstring when the data entry parses, the fixed
                // text otherwise.
                String result = error.getString("data");
                Gson gson = new GsonBuilder().create();

                SoapException soapException = null;
                try {
                    soapException = gson.fromJson(result, SoapException.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (soapException != null) {
                    errorResults.putString("Error", soapException.getFaultstring());
                } else {
                    errorResults.putString("Error", "System error");
                }
                receiver.onErrorReceived(errorResults);
            }
        });
    }

    /**
     * Get VoIP users.
     * @param receiver
     * @param serverId
     * @param channelId
     */
    public void getUsers(Receiver receiver, int serverId, int channelId) {
        final Bundle results = new Bundle();
        final Bundle errorResults = new Bundle();

        HashMap params = new HashMap<String, String>();
        HashMap args = new HashMap<String, String>();
        params.put("FunctionName", "getUsers");
        params.put("DataName", "Users");

        args.put("serverId", serverId);
        // Sends a channel id where the other overload sends channel names; both use FunctionName
        // getUsers and differ only in the args sent.
        args.put("channelId", channelId);

        webService(params, args, new Receiver() {
            @Override
            public void onDataReceived(Bundle data) {
                String result = data.getString("Users");
                results.putString("Users", result);
                receiver.onDataReceived(results);
            }

            @Override
            public void onErrorReceived(Bundle error) {
                // Unlike the name-based overload, error details are not parsed, and the fixed text
                // is always sent.
                errorResults.putString("Error", "System error");
                receiver.onErrorReceived(errorResults);
            }
        });
    }

    /**
     * Get VoIP servers.
     * @param receiver
     */
    public void getAllServers(Receiver receiver) {
        final Bundle results = new Bundle();
        final Bundle errorResults = new Bundle();

        HashMap params = new HashMap<String, String>();
        // args stays empty for this call.
        HashMap args = new HashMap<String, String>();

        params.put("FunctionName", "getAllServers");
        params.put("DataName", "Servers");

        webService(params, args, new Receiver() {
            @Override
            public void onDataReceived(Bundle data) {
                // Reads and writes through params.get("DataName"), which is the Servers key, so a
                // change to DataName above stays in step with the key webService uses.
                String result = data.getString((String) params.get("DataName"));
                results.putString((String) params.get("DataName"), result);
                receiver.onDataReceived(results);
            }

            @Override
            public void onErrorReceived(Bundle error) {
                errorResults.putString("Error", "System error");
                receiver.onErrorReceived(errorResults);
            }
        });
    }

    /**
     * Get VoIP server state.
     * @param receiver
     * @param serverId
     */
    public void isServerRunning(Receiver receiver, int serverId) {
        final Bundle results = new Bundle();
        final Bundle errorResults = new Bundle();

        HashMap params = new HashMap<String, String>();
        HashMap args = new HashMap<String, String>();
        params.put("FunctionName", "isServerRunning");
        params.put("DataName", "ServerStatus");

        args.put("serverId", serverId);

        webService(params, args, new Receiver() {
            @Override
            public void onDataReceived(Bundle data) {
                // The raw reply string is passed on under ServerStatus; it is not turned into a
                // boolean here.
                String result = data.getString((String) params.get("DataName"));
                results.putString((String) params.get("DataName"), result);
                receiver.onDataReceived(results);
            }

            @Override
            public void onErrorReceived(Bundle error) {
                errorResults.putString("Error", "System error");
                receiver.onErrorReceived(errorResults);
            }
        });
    }

    /**
     * Get VoIP channel.
     * @param receiver
     * @param serverId
     * @param parentName
     * @param channelName
     */
    public void getChannel(Receiver receiver, int serverId, String parentName, String channelName) {
        final Bundle results = new Bundle();
        final Bundle errorResults = new Bundle();

        HashMap params = new HashMap<String, String>();
        HashMap args = new HashMap<String, String>();
        params.put("FunctionName", "getChannel");
        params.put("DataName", "Channel");

        args.put("serverId", serverId);
        args.put("parentName", parentName);
        args.put("channelName", channelName);

        webService(params, args, new Receiver() {
            @Override
            public void onDataReceived(Bundle data) {
                String result = data.getString("Channel");
                results.putString("Channel", result);
                receiver.onDataReceived(results);
            }

            @Override
            public void onErrorReceived(Bundle error) {
                errorResults.putString("Error", "System error");
                receiver.onErrorReceived(errorResults);
            }
        });
    }

    /**
     * Get VoIP channels.
     * @param receiver
     * @param serverId
     * @param parentName
     */
    public void getChannels(Receiver receiver, int serverId, String parentName) {
        final Bundle results = new Bundle();
        final Bundle errorResults = new Bundle();

        HashMap params = new HashMap<String, String>();
        HashMap args = new HashMap<String, String>();
        params.put("FunctionName", "getChannels");
        params.put("DataName", "Channels");

        args.put("serverId", serverId);
        args.put("parentName", parentName);

        webService(params, args, new Receiver() {
            @Override
            public void onDataReceived(Bundle data) {
                String result = data.getString((String) params.get("DataName"));
                results.putString((String) params.get("DataName"), result);
                receiver.onDataReceived(results);
            }

            @Override
            public void onErrorReceived(Bundle error) {
                errorResults.putString("Error", "System error");
                receiver.onErrorReceived(errorResults);
            }
        });
    }

    /**
     * Add VoIP channel.
     * @param receiver
     * @param serverId
     * @param parentId
     * @param name
     */
    public void addChannel(Receiver receiver, int serverId, int parentId, String name) {
        final Bundle results = new Bundle();
        final Bundle errorResults = new Bundle();

        HashMap params = new HashMap<String, String>();
        HashMap args = new HashMap<String, String>();
        params.put("FunctionName", "addChannel");
        // webService files the reply under AddChannelResult, which is read back below and
        // converted to an int.
        params.put("DataName", "AddChannelResult");

        args.put("serverId", serverId);
        args.put("name", name);
        args.put("parentId", parentId);

        webService(params, args, new Receiver() {
            @Override
            public void onDataReceived(Bundle data) {
                String result = data.getString((String) params.get("DataName"));
                // The reply must be a decimal integer: "42" yields ChannelId 42, while a null or
                // non-numeric reply makes parseInt throw NumberFormatException inside this
                // callback.
                results.putInt("ChannelId", Integer.parseInt(result));
                receiver.onDataReceived(results);
            }

            @Override
            public void onErrorReceived(Bundle error) {
                errorResults.putString("Error", "System error");
                receiver.onErrorReceived(errorResults);
            }
        });
    }

    /**
     * Add VoIP channels.
     *
     * @param receiver
     * @param serverId
     * @param namesList
     */
    public void addChannels(Receiver receiver, int serverId, String namesList) {
        final Bundle results = new Bundle();
        final Bundle errorResults = new Bundle();

        HashMap params = new HashMap<String, String>();
        HashMap args = new HashMap<String, String>();
        params.put("FunctionName", "addChannels");
        params.put("DataName", "AddChannelsResult");

        args.put("serverId", serverId);
        // namesList is sent as one string and is not split here.
        args.put("namesList", namesList);

        webService(params, args, new Receiver() {
            @Override
            public void onDataReceived(Bundle data) {
                String result = data.getString((String) params.get("DataName"));
                results.putString((String) params.get("DataName"), result);
                receiver.onDataReceived(results);
            }

            @Override
            public void onErrorReceived(Bundle error) {
                errorResults.putString("Error", "System error");
                receiver.onErrorReceived(errorResults);
            }
        });
    }

    /**
     * Move user to another VoIP channel.
     * @param serverId
     * @param parentId
     * @param name
     * @param createChannel
     */
    public void moveMyself(Receiver receiver, int serverId, int parentId, String name, boolean createChannel) {
        DatabaseHandler dbHandler = new DatabaseHandler(MainApp.getContext());
        // The channel is first looked up by name in the local database, with no server call; an
        // unknown name with createChannel false does nothing and sends no callback.
        Channel channel = dbHandler.getChannel(name);

        // A known channel is joined directly through the voice session; serverId, parentId and
        // receiver are unused on this path.
        if (channel != null) {
            int channelId = channel.getId();
            // Requires mPlumbleService to be connected with an active session.
            mPlumbleService.getSession().joinChannel(channelId);
            EventBus.getDefault().post(new EvtB_UserMoved());
        }
        else if (createChannel) {
            /* Creating the channel first through webservice */
            addChannel(new Receiver() {
                @Override
                public void onDataReceived(Bundle data) {
                    // The id is addChannel's parsed ChannelId, so the join targets the channel
                    // just created.
                    int channelId = data.getInt("ChannelId");
                    mPlumbleService.getSession().joinChannel(channelId);
                    EventBus.getDefault().post(new EvtB_UserMoved());
                }

                @Override
                public void onErrorReceived(Bundle error) {
                    // Only failures reach the caller's receiver; success is signalled solely
                    // through the EvtB_UserMoved event.
                    receiver.onErrorReceived(error);
                }
            }, serverId, parentId, name);
        }
    }

    /**
     * Move user to another VoIP channel.
     * @param receiver
     * @param serverId
     * @param userName
     * @param parentChannelName
     * @param channelName
     */
    public void moveUser(Receiver receiver, int serverId, String userName, String parentChannelName, String channelName, boolean createChannel) {
        final Bundle results = new Bundle();
        final Bundle errorResults = new Bundle();

        HashMap params = new HashMap<String, String>();
        HashMap args = new HashMap<String, String>();
        params.put("FunctionName", "moveUser");
        params.put("DataName", "MoveUserResult");

        args.put("serverId", serverId);
        args.put("userName", userName);
        args.put("parentChannelName", parentChannelName);
        args.put("channelName", channelName);
        // createChannel travels to the remote call as a Boolean arg; unlike moveMyself, nothing is
        // created or joined locally.
        args.put("createChannel", createChannel);

        webService(params, args, new Receiver() {
            @Override
            public void onDataReceived(Bundle data) {
                String result = data.getString((String) params.get("DataName"));
                results.putString((String) params.get("DataName"), result);
                receiver.onDataReceived(results);
            }

            @Override
            public void onErrorReceived(Bundle error) {
                // Same faultstring-or-fixed-text handling as the name-based getUsers.
                String result = error.getString("data");
                Gson gson = new GsonBuilder().create();

                SoapException soapException = null;
                try {
                    soapException = gson.fromJson(result, SoapException.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (soapException != null) {
                    errorResults.putString("Error", soapException.getFaultstring());
                } else {
                    errorResults.putString("Error", "System error");
                }
                receiver.onErrorReceived(errorResults);
            }
        });
    }

    /**
     * Move user to another VoIP channel.
     * @param receiver
     * @param serverId
     * @param userId
     * @param channelId
     */
    public void moveUserById(Receiver receiver, int serverId, int userId, int channelId) {
        final Bundle results = new Bundle();
        final Bundle errorResults = new Bundle();

        HashMap params = new HashMap<String, String>();
        HashMap args = new HashMap<String, String>();
        params.put("FunctionName", "moveUserById");
        params.put("DataName", "MoveUserResult");

        args.put("serverId", serverId);
        args.put("userId", userId);
        args.put("channelId", channelId);

        // Built before the guard but passed to webService only when the move goes ahead.
        Receiver moveReceiver = new Receiver() {
            @Override
            public void onDataReceived(Bundle data) {
                String result = data.getString((String) params.get("DataName"));
                results.putString((String) params.get("DataName"), result);
                receiver.onDataReceived(results);
            }

            @Override
            public void onErrorReceived(Bundle error) {
                errorResults.putString("Error", "System error");
                receiver.onErrorReceived(errorResults);
            }
        };

        /* User should be moved */
        if (userId > 0) {
            // Ids of zero or below skip the call entirely and no callback fires; for example,
            // userId 0 leaves receiver untouched.
            webService(params, args, moveReceiver);
        }
    }

    /**
     * Remove a VoIP channel.
     * @param receiver
     * @param serverId
     * @param channelId
     */
    public void removeChannel(Receiver receiver, int serverId, int channelId) {
        final Bundle results = new Bundle();
        final Bundle errorResults = new Bundle();

        HashMap params = new HashMap<String, String>();
        HashMap args = new HashMap<String, String>();
        params.put("FunctionName", "removeChannel");
        params.put("DataName", "RemoveChannelResult");

        args.put("serverId", serverId);
        args.put("channelId", channelId);

        webService(params, args, new Receiver() {
            @Override
            public void onDataReceived(Bundle data) {
                String result = data.getString((String) params.get("DataName"));
                results.putString((String) params.get("DataName"), result);
                receiver.onDataReceived(results);
            }

            @Override
            public void onErrorReceived(Bundle error) {
                errorResults.putString("Error", "System error");
                receiver.onErrorReceived(errorResults);
            }
        });
    }

    /**
     * Send message to VoIP user.
     * @param receiver
     * @param serverId
     * @param userSession
     * @param messageText
     */
    public void sendMessage(Receiver receiver, int serverId, int userSession, String messageText) {
        final Bundle results = new Bundle();
        final Bundle errorResults = new Bundle();

        HashMap params = new HashMap<String, String>();
        HashMap args = new HashMap<String, String>();
        params.put("FunctionName", "sendMessage");
        params.put("DataName", "SendMessageResult");

        args.put("serverId", serverId);
        args.put("userSession", userSession);
        args.put("messageText", messageText);

        webService(params, args, new Receiver() {
            @Override
            public void onDataReceived(Bundle data) {
                String result = data.getString((String) params.get("DataName"));
                results.putString((String) params.get("DataName"), result);
                receiver.onDataReceived(results);
            }

            @Override
            public void onErrorReceived(Bundle error) {
                errorResults.putString("Error", "System error");
                receiver.onErrorReceived(errorResults);
            }
        });
    }

    @Override
    public void connect(VoipServerModel server) {
        // Three outcomes: an unbound service starts the bind, a bound but unconnected service
        // starts a connection, and an existing connection only sends EVT_ALREADY_CONNECTED.
        if(!isConnected()) {
            if(!mPlumbleBound) {
                // The server argument is not used on this path, so the caller must call connect
                // again after onInitialized to actually connect.
                initPlumbleService();
            } else {
                // Copies the id, name, host, port, username and password from the model into the
                // library's Server type.
                Server targetServer = new Server(server.getId(), server.getName(), server.getHost(), server.getPort(), server.getUsername(), server.getPassword());
                connectToServer(targetServer);
            }
        } else {
            /* Already connected */
            Message msg = Message.obtain();
            msg.what = EVT_ALREADY_CONNECTED;
            notifyObservers(msg);
        }
    }

    @Override
    public void disconnect() {
        // Throws NullPointerException if called before the service is connected.
        mPlumbleService.disconnect();
    }

    @Override
    public boolean isConnected() {
        // Null-safe, unlike the other service calls, so it may be called before binding.
        return  mPlumbleService != null && mPlumbleService.isConnectionEstablished();
    }

    @Override
    public ConnectionState getConnectionState() {
        return  mConnectionState;
    }

    public boolean isTalking() {
        return  mPlumbleService.isTalking();
    }

    @Override
    public void setTalkingState(boolean state){
        if (state)
            mPlumbleService.setTalkingStateOn();
        else
            mPlumbleService.setTalkingStateOff();
    }

    @Override
    public void setMuteAndDeaf(boolean mute){
        // One flag drives both mute and deafen, so muting also deafens and unmuting undeafens;
        // setAudioMode runs after the state change.
        mPlumbleService.setSelfMuteDeafState(mute, mute);
        mPlumbleService.setAudioMode();
    }

    @Override
    public void sendMessage(int userId, String message, String clearMessage) {

    }

    public boolean isVoipConnected() {
        // Uses the state recorded from the Jumble callbacks rather than asking the service; it is
        // false while that state is still null.
        return (mConnectionState == ConnectionState.CONNECTED);
    }

    /**
     * Manage webservice API.
     * @param params
     * @param args
     * @param pReceiver
     */
    private void webService(HashMap params, HashMap args, Receiver pReceiver) {
        // params must hold FunctionName and DataName; Encoded is optional.
        String functionName = (String) params.get("FunctionName");
        String dataName = (String) params.get("DataName");
        String encoded = (String) params.get("Encoded");

        // With port 8080 the URL is the stored address followed by ":8080"; the address is used
        // exactly as stored.
        String serverUrl = mServerAddress + ":" + Integer.toString(mWsPort);
        WS_NeoVoip.service(mContext, serverUrl, functionName, args,
                new WS_NeoVoipReceiver(new WS_NeoVoipReceiver.Receiver() {
                    @Override
                    public void onDataReceived(Bundle data) {
                        try {
                            String dataStr;

                            // Only the exact value Base64 triggers decoding, and the decoded bytes
                            // are read as UTF-8.
                            if (encoded != null && encoded.equals("Base64")) {
                                // getBytes is called on the data entry, so that entry must be
                                // non-null on this path.
                                byte[] bytesBase64 = Base64.decode(data.getString("data").getBytes(), Base64.DEFAULT);
                                dataStr = new String(bytesBase64, "UTF-8");
                            } else {
                                dataStr = data.getString("data");
                            }

                            // The reply is filed under the caller's DataName next to FunctionName,
                            // which is why each public method reads its own key back.
                            Bundle result = new Bundle();
                            result.putString("FunctionName", functionName);
                            result.putString(dataName, dataStr);
                            pReceiver.onDataReceived(result);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onErrorReceived(Bundle error) {
                        // Error bundles are forwarded as received; the name-based getUsers,
                        // getAllUsersUnderChannel and moveUser read their data entry as a JSON
                        // fault.
                        Log.d(TAG, "Error : " + error.getString("error"));
                        pReceiver.onErrorReceived(error);
                    }
                }));
    }

    private void notifyObservers(Message msg) {
        Set<Observer> localCopy;

        synchronized (MONITOR) {
            if (mObservers == null) {
                return;
            }
            // Copying under the lock lets callbacks register or unregister observers without a
            // ConcurrentModificationException, and without holding MONITOR during callbacks.
            localCopy = new HashSet<>(mObservers);
        }

        // Each EVT_ code leads to its observer callback. Any other code is dropped silently.
        switch (msg.what) {
            /* Observers notification */
            case EVT_INITIALIZED:
                for (Observer observer : localCopy)
                    observer.onInitialized();
                break;

            case EVT_PERMISSION_DENIED:
                for (Observer observer : localCopy)
                    observer.onPermissionDenied();
                break;

            case EVT_CONNECTED:
                for (Observer observer : localCopy)
                    observer.onConnected();
                break;

            // For these four codes the whole Message is passed on. obj is either a reason String
            // (EVT_DISCONNECTED) or a Contact (the other three).
            case EVT_DISCONNECTED:
                for (Observer observer : localCopy)
                    observer.onDisconnected(msg);
                break;

            case EVT_ALREADY_CONNECTED:
                for (Observer observer : localCopy)
                    observer.onAlreadyConnected();
                break;

            case EVT_USERS_STATE_CHANGED:
                for (Observer observer : localCopy)
                    observer.onUserStateChanged(msg);
                break;

            case EVT_USER_JOINED_CHANNEL:
                for (Observer observer : localCopy)
                    observer.onUsersInChannelChanged(msg);
                break;

            case EVT_USER_REMOVED:
                for (Observer observer : localCopy)
                    observer.onUserRemoved(msg);
                break;

            case EVT_MSG_RECEIVED:
                // msg.obj must be a Bundle holding the text under "MSG_RECEIVED", as onMessageLogged
                // builds it. Any other obj type throws ClassCastException here.
                String messageReceived = ((Bundle) msg.obj).getString("MSG_RECEIVED");
                for (Observer observer : localCopy)
                    observer.onMessageReceived(messageReceived);
                break;

            default:
                break;
        }
    }

    private void notifyObservers(int msgType) {
        // Builds a Message with only what set and obj left null, for event codes that carry no
        // payload.
        Message msg = Message.obtain();
        msg.what = msgType;
        notifyObservers(msg);
    }

    /* Connect to plumble server */
    public void connectToServer(final Server server) {
        if (mPlumbleService != null && mPlumbleService.isConnectionEstablished()) {
            // An existing connection needs the user's confirmation before it is replaced.
            AlertDialog.Builder b = new AlertDialog.Builder(mContext);
            b.setMessage(R.string.reconnect_dialog_message);
            b.setPositiveButton(R.string.online, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The one-shot observer is registered before disconnect so that the resulting
                    // disconnect event is not missed.
                    mPlumbleService.registerObserver(new JumbleObserver() {
                        @Override
                        public void onDisconnected(JumbleException e) {
                            // The connection is down by now, so this recursive call skips the
                            // dialog and starts ServerConnectTask; the observer then removes
                            // itself so later disconnects do not reconnect.
                            connectToServer(server);
                            mPlumbleService.unregisterObserver(this);
                        }
                    });
                    mPlumbleService.disconnect();
                }
            });
            // Cancel leaves the current connection in place and does nothing else.
            b.setNegativeButton(android.R.string.cancel, null);
            b.show();
        } else {
            // With no established connection, the attempt goes straight to ServerConnectTask
            // without a prompt.
            new ServerConnectTask(mContext).execute(server);
        }
    }

    /**
     * Convert a plumble user to a simple contact.
     * @param user
     * @return
     */
    private Contact getContactFromUser(IUser user) {
        // Only the name, session and channel id are filled; the other Contact fields keep their
        // defaults.
        Contact contact = new Contact();
        contact.setName(user.getName());
        contact.setVoipUserSessionId(user.getSession());

        // A user without a channel leaves the channel id unset instead of throwing.
        if (user.getChannel() != null) {
            contact.setVoipUserChannelId(user.getChannel().getId());
        }

        return contact;
    }


    private String markupOutgoingMessage(String unprocessedMessage) {
        // URLify the message
        String urlPattern = "(https?://\\S+)";
        Pattern p = Pattern.compile(urlPattern);
        Matcher m = p.matcher(unprocessedMessage);

        // Each http or https run becomes an anchor whose target and text are that run, then each
        // newline becomes <br>; the rest of the text is left as it is.
        return m.replaceAll("<a href=\"$1\">$1</a>").replaceAll("\n", "<br>");
    }

    /**
     * Init plumble service.
     */
    private void initPlumbleService() {
        // Each call replaces the observer, and it is registered only in onServiceConnected, so a
        // new observer takes effect only through a fresh bind.
        mJumbleObserver = new JumbleObserver() {
            // One Bundle and one Message are created per observer and reused for every event, so
            // what and obj carry over. An observer that keeps the Message sees it change on the
            // next event, and obj from one event stays set when the next does not overwrite it.
            Bundle b = new Bundle();
            Message msg = Message.obtain();
            @Override
            public void onConnected() {
                mConnectionState = ConnectionState.CONNECTED;
                msg.what = EVT_CONNECTED;
                notifyObservers(msg);
            }

            @Override
            public void onConnecting() {
                // Only records the state; no observer is notified while connecting.
                mConnectionState = ConnectionState.CONNECTING;
            }

            @Override
            public void onDisconnected(JumbleException e) {
                mConnectionState = ConnectionState.DISCONNECTED;
                msg.what = EVT_DISCONNECTED;
                // The reason is a fixed text when the library passes no exception, otherwise the
                // exception's message, which may itself be null.
                if (e == null)
                    msg.obj = "Voip server disconnected";
                else
                    msg.obj = e.getMessage();
                notifyObservers(msg);
            }

            @Override
            public void onTLSHandshakeFailed(X509Certificate[] chain) {
                // Read before the empty-chain check; only chain[0], the server's own certificate,
                // is shown and trusted.
                final Server target = mPlumbleService.getTargetServer();

                if (chain.length == 0) return;

                final X509Certificate cert = chain[0];

                AlertDialog.Builder adb = new AlertDialog.Builder(mContext, R.style.AlertDialog);
                adb.setTitle(target.getHost());
                // Subject, issuer and expiry are shown so the user can decide before anything is
                // stored.
                adb.setMessage("The certificate presented by this server is not trusted.\n\n"
                        + "Subject: " + cert.getSubjectX500Principal().getName() + "\n"
                        + "Issuer: " + cert.getIssuerX500Principal().getName() + "\n"
                        + "Valid until: " + cert.getNotAfter() + "\n\n"
                        + "Trust this certificate and connect?");
                adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Add Certificate to Local Store
                            String alias = target.getHost();
                            KeyStore keyStore = PlumbleTrustStore.getTrustStore(mContext);
                            keyStore.setCertificateEntry(alias, cert);
                            // The store is saved before reconnecting, so the new entry is in place
                            // when connectToServer runs.
                            PlumbleTrustStore.saveTrustStore(mContext, keyStore);
                            connectToServer(target);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any failure while loading, updating or saving the store ends here
                            // with a toast and no reconnect.
                            Toast.makeText(mContext, R.string.trust_add_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                });
                adb.setNegativeButton(android.R.string.cancel, null);
                adb.show();
            }

            @Override
            public void onPermissionDenied(String message) {
                // The denial message is not passed on, and obj keeps whatever the previous event
                // left in the shared Message.
                msg.what = EVT_PERMISSION_DENIED;
                notifyObservers(msg);
            }

            @Override
            public void onUserJoinedChannel(IUser user, IChannel newChannel, IChannel oldChannel) {
                Log.d(TAG, "onUserJoinedChannel");
                msg.what = EVT_USER_JOINED_CHANNEL;
                // Observers get a Contact built from the user rather than the IUser; newChannel
                // and oldChannel are not passed on, and only the channel reported by the user goes
                // into the Contact.
                msg.obj = getContactFromUser(user);
                notifyObservers(msg);
            }

            @Override
            public void onUserConnected(IUser user) {
                Log.d(TAG, "onUserConnected");
                // Connections and state updates share EVT_USERS_STATE_CHANGED, so observers cannot
                // tell them apart by code.
                msg.what = EVT_USERS_STATE_CHANGED;
                msg.obj = getContactFromUser(user);
                notifyObservers(msg);
            }

            @Override
            public void onUserRemoved(IUser user, String reason) {
                Log.d(TAG, "onUserRemoved");
                // The removal reason is dropped.
                msg.what = EVT_USER_REMOVED;
                msg.obj = getContactFromUser(user);
                notifyObservers(msg);
            }

            @Override
            public void onUserStateUpdated(IUser user) {
                Log.d(TAG, "onUserStateUpdated");
                msg.what = EVT_USERS_STATE_CHANGED;
                msg.obj = getContactFromUser(user);
                notifyObservers(msg);
            }

            @Override
            public void onUserTalkStateUpdated(IUser user) {
                // Talk state changes are only logged.
                Log.d(TAG, "onUserTalkStateUpdated");
            }

            @Override
            public void onMessageLogged(IMessage message) {
                // Jsoup parses the message as an HTML body fragment and text() keeps only its
                // text, so "<b>hi</b> there" becomes "hi there".
                String msgParsed = Jsoup.parseBodyFragment(message.getMessage()).text();
                // Written into the shared Bundle, so each new message overwrites this key.
                b.putString("MSG_RECEIVED", msgParsed);
                msg.obj = b;
                msg.what = EVT_MSG_RECEIVED;
                notifyObservers(msg);
            }
        };

        // BIND_AUTO_CREATE creates the service if needed; onServiceConnected later registers the
        // observer and signals EVT_INITIALIZED.
        Intent intent = new Intent(mContext, PlumbleService.class);
        mContext.bindService(intent, mPlumbleConnection, Context.BIND_AUTO_CREATE);
        // Stays false until onServiceConnected, so isInitialized and connect treat the service as
        // unbound in the meantime.
        mPlumbleBound = false;
    }

    private void doUnbindPlumble() {
        // Acts only while bound, so repeated calls, or a call after onServiceDisconnected, do
        // nothing.
        if (mPlumbleBound) {
            // Unregistered before unbinding so that no further events reach this class.
            mPlumbleService.unregisterObserver(mJumbleObserver);
            mContext.unbindService(mPlumbleConnection);
            mPlumbleBound = false;
        }
    }

}
