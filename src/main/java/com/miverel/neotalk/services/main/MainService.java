/*
 * Runs the app's background controller as an Android Service: a state machine that walks startup
 * from the permission check through registration, app-server lookup, licence and contacts
 * download, voice-server start and connect, and channel and user sync, then hands over to the main
 * screen. EventBus events from activities and callbacks from NeoAppServer and NeoVoipServer are
 * turned into Events codes and fed through smSendEvent to the current SmState. Its process method
 * either issues the next request or replaces mState and calls the new state's entry. Results are
 * stored in AppPreferences and the DatabaseHandler tables, then pushed back out as sticky EventBus
 * events, broadcasts and Observer callbacks. closeApplication, used by the quit and error paths,
 * ends in stopSelf, and onDestroy then ends the whole process.
 */
package com.miverel.neotalk.services.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.miverel.module.registration.RegistrationController;
import com.miverel.module.registration.RegistrationListener;
import com.miverel.neoappserver.NeoAppServer;
import com.miverel.neoappserver.models.LicenceInformation;
import com.miverel.neoappserver.models.ServerInformation;
import com.miverel.neotalk.AccessibilityReceiver;
import com.miverel.neotalk.R;
import com.miverel.neotalk.activities.MainActivity;
import com.miverel.neotalk.activities.NeoDialogActivity;
import com.miverel.neotalk.activities.PermissionsActivity;
import com.miverel.neotalk.activities.SplashActivity;
import com.miverel.neotalk.app.AppPreferences;
import com.miverel.neotalk.app.MainApp;
import com.miverel.neotalk.app.MainNotification;
import com.miverel.neotalk.db.DatabaseHandler;
import com.miverel.neotalk.eventbus.EvtB_ActivityIsReady;
import com.miverel.neotalk.eventbus.EvtB_ChannelSelected;
import com.miverel.neotalk.eventbus.EvtB_MainServiceIsReady;
import com.miverel.neotalk.eventbus.EvtB_MuteAndDeafRequest;
import com.miverel.neotalk.eventbus.EvtB_Notification;
import com.miverel.neotalk.eventbus.EvtB_Permissions;
import com.miverel.neotalk.eventbus.EvtB_QuitApp;
import com.miverel.neotalk.eventbus.EvtB_TalkRequest;
import com.miverel.neotalk.eventbus.EvtB_Talking;
import com.miverel.neotalk.eventbus.EvtB_UserMoved;
import com.miverel.neotalk.eventbus.EvtB_UsersStateChanged;
import com.miverel.neotalk.eventbus.EvtB_VoipConnected;
import com.miverel.neotalk.eventbus.EvtB_VoipDisconnected;
import com.miverel.neotalk.models.Channel;
import com.miverel.neotalk.models.Contact;
import com.miverel.neotalk.models.PttButton;
import com.miverel.neotalk.telephony.CallListener;
import com.miverel.neotalk.voip.NeoVoipServer;
import com.miverel.neotalk.voip.NeoVoipServerI;
import com.miverel.neotalk.voip.VoipServerModel;
import com.miverel.utilities.OperatingSystem;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance runs per process. onCreate sets up the EventBus subscription, the notification and
 * the first state, and onDestroy ends the whole process, so nothing in the app outlives this
 * service's shutdown.
 */
public class MainService extends Service
{
    private static final String TAG = MainService.class.getSimpleName();

    /**
     * Assigned only in the onInitialized callback inside initVoipServer, so isReady stays false
     * until the voice server has finished starting; nothing in this class resets it, and the
     * process exit in onDestroy discards it.
     */
    private static MainService mInstance;
    /**
     * Lock for mObservers. registerObserver, unregisterObserver and the snapshot step of
     * notifyObservers all take it, so observers may be added or removed from any thread.
     */
    private final Object mMonitor = new Object();
    /**
     * The same LocalBinder is handed to every client in onBind; it gives in-process callers a
     * direct reference to this service, not a cross-process interface.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * Current state of the machine. Every smSendEvent call goes to mState.process, and a
     * transition is made by assigning a new SmState and calling its entry.
     */
    private SmState mState;
    private MainNotification mMainNotification; // Notification ajouté au display
    /**
     * Set only by the EvtB_ActivityIsReady handler, before ActivityIsReady is dispatched; the
     * states read it to decide whether the splash screen is up, and InitialState casts it to
     * SplashActivity.
     */
    private AppCompatActivity mCurrentActivity; // Référence sur l'activité courante topLevel
    private NeoAppServer mNeoAppServer;
    /**
     * Stays null until the first registerObserver call; notifyObservers returns at once while it
     * is null.
     */
    private Set<Observer> mObservers; // Gestion des activités se inscrivant pour obtenir les info du service
    /**
     * Null until initVoipServer runs. isVoipConnected checks for that, but isTalking and the talk,
     * mute and ActivityIsReady handlers of MainActivityState call it directly, so they must only
     * be reached after the voice server was created.
     */
    private NeoVoipServer mNeoVoipServer;
    /**
     * Cleared by resetVoipConnectionInformation on every voice disconnect and by InitialState just
     * before the voice server is started; isRootChannelExist reports it.
     */
    private boolean mVoipRootChannelExist;
    private AccessibilityReceiver mAccessibilityReceiver;
    /**
     * Obtained from PttButton.getInstance when InitialState sees VoipConnected, bound to the
     * current mNeoVoipServer.
     */
    private PttButton mPttButton;
    /**
     * A new CallListener is built on every MainActivityState.entry, replacing the previous
     * reference.
     */
    private CallListener mTelephonyCallListener;

    /**
     * Static so activities can check readiness before binding; it reads mInstance, which becomes
     * non-null only after the voice server reports initialization.
     */
    public static boolean isReady()
    {
        return mInstance != null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.d(TAG, "onCreate: ");

        // Registration happens before mState is built; subscribers marked sticky receive the last
        // sticky event of their type as soon as they register.
        EventBus.getDefault().register(this);

        mMainNotification = new MainNotification(MainService.this, "NeoTalk", getString(R.string.main_notification_show_menu));
        // The notification is shown as soon as the service is created, before any state work
        // starts.
        mMainNotification.show();

        // The callbacks only log lifecycle transitions; activity references reach the state
        // machine through EvtB_ActivityIsReady instead.
        getApplication().registerActivityLifecycleCallbacks(new MyActivitiesLifecycleCallbacks());

        // InitialState.entry starts the five-second start timer, posts EvtB_MainServiceIsReady and
        // opens PermissionsActivity, which begins the startup chain.
        mState = new InitialState();
        mState.entry();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.d(TAG, "onStartCommand: ");

        // With START_STICKY the system may restart the service after killing the process and call
        // this with a null intent; the service then stops itself instead of resuming with no
        // state. A non-null intent carries nothing used here, since the work is driven from
        // onCreate.
        if (intent == null)
        {
            Log.d(TAG, "onStartCommand: intent == null");
            stopSelf();
        }

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        Log.d(TAG, "onBind: ");
        return mBinder;
    }

    @Override
    public void onDestroy()
    {
        Log.d(TAG, "onDestroy: ");

        // Unregistered before super.onDestroy so no EventBus event is dispatched into a service
        // that is being torn down.
        EventBus.getDefault().unregister(this);

        super.onDestroy();
        // Ending the process here also ends every activity, thread and pending callback of the
        // app, so stopping this service is the app's exit point; closeApplication reaches it
        // through stopSelf.
        System.exit(0);
    }

    /**
     * Classe qui renvoie le binder du service
     */
    public class LocalBinder extends Binder
    {
        /**
         * Returns the outer service itself, so bound clients call its public methods such as
         * registerObserver and getVoipServer directly.
         */
        public MainService getService()
        {
            return MainService.this;
        }
    }

    @Subscribe
    (sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(EvtB_QuitApp pQuitAppEvent)
    {
        // Runs on the main thread and also receives a QuitApp posted as sticky. The current state
        // decides how to quit: InitialState closes at once, MainActivityState moves to ExitState,
        // and RegistrationState and ExitState ignore it.
        smSendEvent(MainService.Events.QuitApp);
    }

    @Subscribe
    public void onEvent(EvtB_Permissions pPermissionsEvent)
    {
        // Without a thread mode, this and the handlers below run on whichever thread posted the
        // event. Only InitialState handles the two permission events: granted cancels the start
        // timer and moves on to the uuid check, and not granted cancels it and closes the app.
        if (pPermissionsEvent.isAllGranted())
            smSendEvent(Events.PermissionsAreGranted);
        else
            smSendEvent(Events.PermissionsAreNotGranted);

    }

    @Subscribe
    public void onEvent(EvtB_ActivityIsReady pActivityIsReadyEvent)
    {
        // Stored before dispatch because every ActivityIsReady handler inspects mCurrentActivity.
        mCurrentActivity = pActivityIsReadyEvent.getActivity();
        smSendEvent(Events.ActivityIsReady);
    }

    @Subscribe
    public void onEvent(EvtB_Notification pNotifyEvent)
    {
        // InitialState and RegistrationState ignore NotificationClicked; MainActivityState re-runs
        // its entry, which brings MainActivity back to the front.
        smSendEvent(Events.NotificationClicked);
    }

    @Subscribe
    public void onEvent(EvtB_ChannelSelected pEvent)
    {
        // Bypasses the state machine and asks the voice server directly; moveUserOnVoipServer
        // drops the request when the server id is not positive or either name is empty.
        moveUserOnVoipServer(pEvent.getServerId(), pEvent.getUserName(), pEvent.getParentChannelId(), pEvent.getChannelName(), pEvent.isCreateChannel());
    }

    @Subscribe
    public void onEvent(EvtB_TalkRequest pEvent)
    {
        // Only MainActivityState handles these talk events; during startup and registration they
        // are ignored.
        if (pEvent.getState())
            smSendEvent(Events.PttButtonTalkOn);
        else
            smSendEvent(Events.PttButtonTalkOff);
    }

    @Subscribe
    public void onEvent(EvtB_MuteAndDeafRequest pEvent)
    {
        // MainActivityState maps these to setMuteAndDeaf on the voice server; other states ignore
        // them.
        if (pEvent.getState())
            smSendEvent(Events.MuteAndDeafOn);
        else
            smSendEvent(Events.MuteAndDeafOff);
    }

    /**
     * Callbacks are called by notifyObservers on the thread that calls it, once per registered
     * observer, from a snapshot of the set.
     */
    public interface Observer
    {
        void quitActivity();
        void onVoipInitialized();
        void onVoipPermissionDenied();
        void onVoipConnected();
        void onVoipAlreadyConnected();
        void onVoipDisconnected();
        void onVoipUserStateChanged(Message pMessage);
        void statusChanged(String pStatus);
        void onMessageReceived(String pMsg);
        void onUserJoinedChannel(Message pMessage);

        void onStartTalking();
        void onStopTalking();
        void onMyselfMoved();
        void onMyselfMovedError();
        void onMyselfUpdated();
    }

    /**
     * Message.what codes for notifyObservers only. They are numbered apart from Events, so the
     * same number can mean different things: 11 is EVT_MYSELF_MOVED_ERROR here but
     * Events.VoipConnected in the state machine.
     */
    public static final int EVT_VOIP_INITIALIZED = 1;
    public static final int EVT_VOIP_CONNECTED = 2;
    public static final int EVT_VOIP_DISCONNECTED = 3;
    public static final int EVT_VOIP_PERMISSION_DENIED = 4;
    public static final int EVT_VOIP_ALREADY_CONNECTED = 5;
    public static final int EVT_VOIP_USERS_STATE_CHANGED = 6;
    public static final int EVT_VOIP_MSG_RECEIVED = 7;
    public static final int EVT_QUIT_ACTIVITY = 12;
    public static final int EVT_VOIP_USER_JOINED_CHANNEL = 13;
    public static final int EVT_START_TALKING = 16;
    public static final int EVT_STOP_TALKING = 17;
    public static final int EVT_MYSELF_MOVED = 10;
    public static final int EVT_MYSELF_MOVED_ERROR = 11;
    public static final int EVT_NEW_STATUS = 14;
    public static final int EVT_MYSELF_UPDATED = 15;

    /**
     * A null observer is ignored. The set is created on first use with capacity 1, and adding an
     * observer that is already present leaves a single entry.
     */
    public void registerObserver(Observer pObserver)
    {
        if (pObserver == null)
            return;

        synchronized (mMonitor)
        {
            if (mObservers == null)
                mObservers = new HashSet<>(1); // Le set de Java n'accepte pas les doublons

            mObservers.add(pObserver);
        }
    }

    /**
     * Does nothing when the observer is null, was never registered, or no set exists yet.
     */
    public void unregisterObserver(Observer pObserver)
    {
        if (pObserver == null)
            return;

        synchronized (mMonitor)
        {
            if (mObservers != null)
                mObservers.remove(pObserver);
        }
    }

    public boolean isVoipConnected()
    {
        // Null-checked, so it can be called at any time and returns false before initVoipServer.
        return mNeoVoipServer != null && mNeoVoipServer.isConnected();
    }

    public boolean isTalking()
    {
        // Unlike isVoipConnected this dereferences mNeoVoipServer directly, so it throws a
        // NullPointerException if called before initVoipServer has run.
        return mNeoVoipServer.isTalking();
    }

    public boolean isRootChannelExist()
    {
        return mVoipRootChannelExist;
    }

    //pTitle = "Title", pMsg = "Msg", pPositiveButtonLabel = "PositiveButtonLabel", pNegativeButtonLabel = "NegativeButtonLabel"
    private void showAlertDialog(String pTitle, String pMsg, String pPositiveButtonLabel, DialogInterface.OnClickListener pPositiveButtonListener, String pNegativeButtonLabel, DialogInterface.OnClickListener pNegativeButtonListener)
    {
        // Listeners cannot travel in intent extras, so they are handed to NeoDialogActivity
        // through its static setters before launch, while the title, message and labels go as
        // extras under the keys shown. FLAG_ACTIVITY_NEW_TASK is needed because the activity is
        // started from a service context, and SINGLE_TOP reuses the dialog activity if it is
        // already on top.
        NeoDialogActivity.setPositiveButtonListener(pPositiveButtonListener);
        NeoDialogActivity.setNegativeButtonListener(pNegativeButtonListener);

        Intent intent = new Intent(getApplicationContext(), NeoDialogActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("Title", pTitle);
        intent.putExtra("Msg", pMsg);
        intent.putExtra("PositiveButtonLabel", pPositiveButtonLabel);
        intent.putExtra("NegativeButtonLabel", pNegativeButtonLabel);

        startActivity(intent);
    }

    /**
     * Event codes for smSendEvent. Each value is unique across the interface, which the process
     * switches need; a new event must take an unused number such as 5, 34 or 35. SmState
     * implements this interface, though the states still write Events.X explicitly.
     */
    public interface Events
    {
        int Dummy = 0;

        int AppLauncherStarted = 1;
        int InitFinished = 2;
        int Start = 3;
        int NotificationClicked = 4;
        int VoipDisconnected = 12;
        int ActivityIsReady = 13;

        int FirebaseInitialized = 7;
        int FirebaseTokenChanged = 8;

        int DisconnectApp = 18;
        int OnBackPressed = 16;
        int QuitApp = 17;
        int GroupActivityDestroyed = 20;

        int GroupSelected = 14;
        int InvitationSelected = 15;

        int neotalkInitialized = 19;

        int ChannelsError = 38;

        int VoipServerInitialized = 22;

        int PttButtonTalkOn = 39;
        int PttButtonTalkOff = 40;

        int MuteAndDeafOn = 41;
        int MuteAndDeafOff = 42;
        int AccessibilityPermissionChecked = 36;
        int PermissionsAreGranted = 31;
        int UsersUpdated = 27;
        int VoipPermissionDenied = 37;
        int PermissionsAreNotGranted = 33;
        int ChannelsUpdated = 26;
        int VoipConnected = 11;
        int NeoAppServerInitialized = 24;
        int AppIsRegistered = 25;
        int UsersInChannelChanged = 21;
        int AskUserAppRegistration = 30;
        int AskToUpdateChannels = 29;
        int ContactsReceivedFromNeoServer = 6;
        int LicenceOk = 23;
        int AccountReceivedFromNeoServer = 28;
        int RegistrationNok = 10;
        int RegistrationOk = 9;
        int NeoUuidRecorded = 32;
    }

    private void closeApplication()
    {
        // Shutdown runs in a fixed order: observers are told to quit, the voice server is stopped,
        // a QUIT_APP broadcast is sent, the calling thread sleeps two seconds, and stopSelf leads
        // to onDestroy, which ends the process. Callers include dialog buttons, the start timer
        // and state handlers, so this can run on the main thread, where the sleep blocks the UI
        // for the full two seconds.
        notifyObservers(EVT_QUIT_ACTIVITY);
        // Stop Voip Server
        if (mNeoVoipServer != null)
        {
            mNeoVoipServer.stop();
        }

        // Notify Application to quit
        Intent intent = new Intent("com.miverel.neotalk.QUIT_APP");
        sendBroadcast(intent);
        try
        {
            // Gives receivers of the QUIT_APP broadcast time to run before stopSelf; the
            // System.exit in onDestroy could otherwise end the process first.
            Thread.sleep(2000);
        }
        catch (InterruptedException e)
        {
            // An interrupt only shortens the wait; shutdown still goes on to stopSelf.
            e.printStackTrace();
        }

        // Stop this service
        stopSelf();
    }

    private void notifyObservers(Message pMessage)
    {
        // The observer set is copied under mMonitor and the callbacks run outside the lock. An
        // observer can therefore register or unregister during its own callback without a
        // ConcurrentModificationException, and other threads are not blocked on the lock.
        Set<Observer> iterate;

        synchronized (mMonitor)
        {
            // Returning here also skips the broadcast and sticky EvtB_Talking of EVT_START_TALKING
            // and EVT_STOP_TALKING when no observer was ever registered.
            if (mObservers == null)
                return;

            iterate = new HashSet<>(mObservers);
        }

        // Codes with no case below, such as EVT_VOIP_INITIALIZED, are dropped without any effect.
        switch (pMessage.what)
        {
            case EVT_VOIP_CONNECTED:
                for (Observer observer : iterate)
                {
                    observer.onVoipConnected();
                }
                break;

            case EVT_VOIP_DISCONNECTED:
                for (Observer observer : iterate)
                {
                    observer.onVoipDisconnected();
                }
                break;

            case EVT_VOIP_USERS_STATE_CHANGED:
                for (Observer observer : iterate)
                {
                    // The whole Message is passed on, so observers read what and obj themselves.
                    observer.onVoipUserStateChanged(pMessage);
                }
                break;

            case EVT_MYSELF_UPDATED:
                for (Observer observer : iterate)
                {
                    observer.onMyselfUpdated();
                }
                break;

            case EVT_NEW_STATUS:
                for (Observer observer : iterate)
                {
                    // EVT_NEW_STATUS needs a String in obj; notifyObservers(int) leaves obj null,
                    // so a status sent through it reaches observers as null.
                    observer.statusChanged((String) pMessage.obj);
                }
                break;

            case EVT_VOIP_USER_JOINED_CHANNEL:
                for (Observer observer : iterate)
                {
                    observer.onUserJoinedChannel(pMessage);
                }
                break;

            case EVT_QUIT_ACTIVITY:
                for (Observer observer : iterate)
                {
                    observer.quitActivity();
                }
                break;

            // Talk changes are sent as a broadcast and a sticky event rather than through
            // observers.
            case EVT_START_TALKING:
                sendBroadcast(new Intent("com.miverel.neotalk.SET_PTT_BUTTON_ON"));
                EventBus.getDefault().postSticky(new EvtB_Talking("EVT_TALK_ON"));
                break;

            case EVT_STOP_TALKING:
                sendBroadcast(new Intent("com.miverel.neotalk.SET_PTT_BUTTON_OFF"));
                EventBus.getDefault().postSticky(new EvtB_Talking("EVT_TALK_OFF"));
                break;

            case EVT_MYSELF_MOVED:
                for (Observer observer : iterate)
                {
                    observer.onMyselfMoved();
                }
                break;

            case EVT_MYSELF_MOVED_ERROR:
                for (Observer observer : iterate)
                {
                    observer.onMyselfMovedError();
                }
                break;
        }
    }

    private void notifyObservers(int pEvent)
    {
        // Message.obtain takes a pooled Message; only what is set, so obj stays null.
        Message msg = Message.obtain();
        msg.what = pEvent;
        notifyObservers(msg);
    }

    // ***** Mumble Server client
    public NeoVoipServer getVoipServer() // renvoie l'instance mNeoVoipServer choisi.
    {
        // Null until initVoipServer has run.
        return mNeoVoipServer;
    }

    public void moveUserOnVoipServer(int pServerId, String pUserName, int pParentChannelId, String pChannelName, boolean pCreateChannel)
    {
        // Sends a move request and reports the outcome asynchronously: success notifies
        // EVT_MYSELF_MOVED and posts EvtB_UserMoved, and failure notifies EVT_MYSELF_MOVED_ERROR.
        // pUserName is only validated; the request uses the server id, parent channel id, channel
        // name and create flag.
        NeoVoipServer.Receiver moveUserResultReceiver = new NeoVoipServer.Receiver()
        {
            @Override
            public void onDataReceived(Bundle pBundle)
            {
                // The result value is only logged; observers get no payload.
                Log.d(TAG, "onDataReceived: " + pBundle.get("MoveUserResult"));
                notifyObservers(EVT_MYSELF_MOVED);
                EventBus.getDefault().post(new EvtB_UserMoved());
            }

            @Override
            public void onErrorReceived(Bundle pBundle)
            {
                Log.d(TAG, "onErrorReceived: " + pBundle.get("Error"));
                notifyObservers(EVT_MYSELF_MOVED_ERROR);
            }
        };
        // Example: a server id of 0 or an empty channel name skips the call entirely, and neither
        // callback fires. A null name throws a NullPointerException from isEmpty, and
        // mNeoVoipServer must already exist when the guard passes.
        if (pServerId > 0 && !pUserName.isEmpty() && !pChannelName.isEmpty())
        {
            mNeoVoipServer.moveMyself(moveUserResultReceiver, pServerId, pParentChannelId, pChannelName, pCreateChannel);
        }
    }

    public void resetVoipConnectionInformation()
    {
        // Called from the voice disconnect callback, so the flag does not outlive the connection.
        mVoipRootChannelExist = false;
    }

    /**
     * Picks the first-use path by whether a uuid is stored. An empty one sends
     * AskUserAppRegistration, which moves to RegistrationState; otherwise NeoUuidRecorded makes
     * InitialState start the app-server lookup. The event is processed synchronously, nested
     * inside the caller's own process call.
     */
    private void getNeoUid()
    {
        // Récupération du neoUuid
        String neoUuid = AppPreferences.getNeoUuid();

        // Si le uuid n'existe pas (première utilisation de l'application)
        if (neoUuid.isEmpty())
        {
            smSendEvent(MainService.Events.AskUserAppRegistration);
        }
        else // le uuid existe
        {
            // Passage à l'initialisation du service serveur
            smSendEvent(MainService.Events.NeoUuidRecorded);
        }
    }

    // Vérifie qu'un enregistrement audio en mode communication vocale peut être créé
    @SuppressLint("MissingPermission")
    private void echoCanceller()
    {
        // getMinBufferSize returns ERROR_BAD_VALUE or ERROR when 44100 Hz mono 8-bit PCM is not
        // supported, and then no AudioRecord is built. Otherwise a voice-communication record is
        // built and released at once without startRecording, so the microphone is not held, and no
        // result is reported to callers.
        final int bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_8BIT);
        if (bufferSize != AudioRecord.ERROR_BAD_VALUE && bufferSize != AudioRecord.ERROR)
        {
            final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_8BIT, bufferSize);
            audioRecord.release();
        }
    }

    private void initNeoAppServer()
    {
        // Takes the NeoAppServer singleton for this context and immediately asks it for the server
        // address, using the stored uuid.
        mNeoAppServer = NeoAppServer.getInstance(this);

        getNeoAppServer(AppPreferences.getNeoUuid());
    }

    private void getNeoAppServerInformation()
    {
        // Filled by getServerInformation before onDataReceived runs, so the receiver reads this
        // captured object instead of the bundle. This request sends no state event; its values are
        // used later, when connectToVoipServer and getChannelsListFromVoipServer read them from
        // AppPreferences.
        ServerInformation serverInformation = new ServerInformation();
        NeoAppServer.Receiver serverInformationReceiver = new NeoAppServer.Receiver()
        {
            @Override
            public void onDataReceived(Bundle pBundle)
            {
                // Host, port, virtual id, control port and root channel name are stored;
                // connectToVoipServer builds the connection from the host, port and id.
                AppPreferences.setVoipServerHost(serverInformation.getMumbleServer());
                AppPreferences.setVoipServerPort(serverInformation.getMumbleServerPort());
                AppPreferences.setVoipServerId(serverInformation.getMumbleServerVirtualId());
                AppPreferences.setVoipServerWsPort(serverInformation.getMumbleServerControlPort());
                AppPreferences.setMyRootChannelName(serverInformation.getCustomerChannel());
            }

            @Override
            public void onErrorReceived(Bundle pBundle)
            {
                // On failure the preferences keep whatever values were stored before; only the
                // error text is logged.
                String errorReceived = pBundle.getString("Error");
                Log.d(TAG, errorReceived);
            }
        };
        mNeoAppServer.getServerInformation(serverInformationReceiver, serverInformation);
    }

    private void getNeoAppServer(String pNeoUuid)
    {
        // send request to get Neo App server address
        if (pNeoUuid.isEmpty())
        {
            // An empty uuid is replaced with the value from OperatingSystem.getImei before the
            // address request is sent.
            pNeoUuid = OperatingSystem.getImei();
        }

        mNeoAppServer.askForServerAddress(new NeoAppServer.Receiver() {
            @Override
            public void onDataReceived(Bundle pBundle)
            {
                // The address and serial number are kept both in the NeoAppServer client and in
                // AppPreferences; NeoAppServerInitialized then lets InitialState check the
                // licence.
                String serverAddress = pBundle.getString("ServerAddress");
                String serialNumber = pBundle.getString("SerialNumber");
                mNeoAppServer.setServerAddress(serverAddress);
                AppPreferences.setServerMiverel(serverAddress);
                mNeoAppServer.setSerialNumber(serialNumber);
                AppPreferences.setMySerialNumber(serialNumber);
                smSendEvent(Events.NeoAppServerInitialized);
            }

            @Override
            public void onErrorReceived(Bundle pBundle)
            {
                // No retry is attempted: the only listener given closes the application.
                DialogInterface.OnClickListener okButtonListener = (dialog, i) ->
                {
                    MainService.this.closeApplication();
                };

                MainService.this.showAlertDialog(getResources().getString(R.string.connection_too_weak_title),
                        getResources().getString(R.string.connection_too_weak_or_server_not_reachable),
                        "OK",
                        okButtonListener,
                        "",
                        null);      // Pas de deuxième bouton

            }
        }, pNeoUuid);
    }


    private void getLicence()
    {
        NeoAppServer.Receiver checkLicenceReceiver = new NeoAppServer.Receiver()
        {
            @Override
            public void onDataReceived(Bundle pBundle)
            {
                // LicenceStatus decides the outcome. A status of 1 or 3 shows the not-authorized
                // dialog and calls closeApplication right away rather than from the button. A
                // status of 2 sends LicenceOk to continue startup, and any other value sends
                // nothing, so startup does not advance.
                int returnCode = pBundle.getInt("LicenceStatus");
                switch (returnCode)
                {
                    case 1:
                    case 3:
                        showAlertDialog(getResources().getString(R.string.error_title),
                                getResources().getString(R.string.application_not_authorized),
                                "OK",
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i)
                                    {
                                        closeApplication();
                                    }
                                },
                                null,      // Pas de deuxième bouton
                                null);
                        closeApplication();
                        break;

                    case 2:
                        // Notify Application initialization finished
                        smSendEvent(Events.LicenceOk);
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onErrorReceived(Bundle pBundle)
            {
                // A failed licence request closes the application without showing a dialog.
                closeApplication();
            }
        };

        // The product alias is the same NEOTALK string used for registration.
        mNeoAppServer.askForLicence(checkLicenceReceiver, "NEOTALK");

    }

    private void getContactsFromNeoServer()
    {
        // Filled in place by getLicencesInformation before onDataReceived, so the receiver reads
        // this captured list rather than the bundle.
        ArrayList<LicenceInformation> licencesInformation = new ArrayList<>();
        NeoAppServer.Receiver getLicencesInformationReceiver = new NeoAppServer.Receiver()
        {
            @Override
            public void onDataReceived(Bundle pBundle)
            {
                Log.d(TAG, "Licences information : " + licencesInformation.toString());
                // Contacts are replaced only when the server returned at least one licence; an
                // empty list keeps the stored contacts, and ContactsReceivedFromNeoServer is sent
                // in both cases. Each licence becomes a Contact with its serial as the licence
                // key, plus name and phone.
                if (licencesInformation.size() > 0)
                {
                    DatabaseHandler db = new DatabaseHandler(MainService.this);
                    db.deleteAllContacts();
                    for (LicenceInformation receivedLicence : licencesInformation)
                    {
                        Contact contact = new Contact();
                        contact.setLicense(receivedLicence.getSerial());
                        contact.setName(receivedLicence.getName());
                        contact.setPhone(receivedLicence.getPhoneNumber());
                        db.addContact(contact);
                    }
                    db.close();
                }
                smSendEvent(Events.ContactsReceivedFromNeoServer);
            }

            @Override
            public void onErrorReceived(Bundle pBundle)
            {
                String error = pBundle.getString("Error");
                // Both branches show the same message and close the app on OK; they differ only in
                // which error text arrived.
                if (error.equals("Response with error"))
                {
                    showAlertDialog("Error",
                            getResources().getString(R.string.connection_too_weak_or_server_not_reachable),
                            "OK",
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i)
                                {
                                    closeApplication();
                                }
                            },
                            null,      // Pas de deuxième bouton
                            null);
                }
                else
                {
                    showAlertDialog("Error",
                            getResources().getString(R.string.connection_too_weak_or_server_not_reachable),
                            "OK",
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i)
                                {
                                    closeApplication();
                                }
                            },
                            null,      // Pas de deuxième bouton
                            null);
                }
            }
        };
        mNeoAppServer.getLicencesInformation(getLicencesInformationReceiver, licencesInformation);
    }

    private void getAccountFromNeoServer()
    {
        NeoAppServer.Receiver getAccountReceiver = new NeoAppServer.Receiver()
        {
            @Override
            public void onDataReceived(Bundle pBundle)
            {
                String result = pBundle.getString("GetAccount");
                // Only a non-empty GetAccount value sends AccountReceivedFromNeoServer, on which
                // InitialState fetches contacts; an empty value sends nothing.
                if (!result.isEmpty())
                    smSendEvent(MainService.Events.AccountReceivedFromNeoServer);
            }

            @Override
            public void onErrorReceived(Bundle pBundle)
            {
                showAlertDialog("Error",
                        getResources().getString(R.string.connection_too_weak_or_server_not_reachable),
                        "OK",
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                closeApplication();
                            }
                        },
                        null,      // Pas de deuxième bouton
                        null);
            }
        };
        mNeoAppServer.getAccount(getAccountReceiver);
    }

    private void initVoipServer()
    {
        // Voice-server callbacks are turned into state events so that each state decides what they
        // mean; onAlreadyConnected and onMessageReceived are left empty.
        NeoVoipServerI.Observer observer = new NeoVoipServerI.Observer()
        {
            @Override
            public void onInitialized()
            {
                // Publishing the instance here makes isReady true only once the voice server has
                // initialized; InitialState answers VoipServerInitialized by connecting.
                mInstance = MainService.this;
                smSendEvent(Events.VoipServerInitialized);
            }

            @Override
            public void onConnected()
            {
                smSendEvent(MainService.Events.VoipConnected);
            }

            @Override
            public void onDisconnected(Message pMessage)
            {
                // The reason arrives as a String in obj. A reason containing Reject also shows an
                // error dialog with the reason appended, which closes the app on OK.
                // VoipDisconnected is sent in every case, and only MainActivityState handles it.
                resetVoipConnectionInformation();
                String reason = (String) pMessage.obj;
                if (reason.contains("Reject"))
                {
                    showAlertDialog(getResources().getString(R.string.error_system_title),
                            getResources().getString(R.string.contact_miverel) + "\r\n\n" + reason,
                            "OK",
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i)
                                {
                                    closeApplication();
                                }
                            },
                            null,      // Pas de deuxième bouton
                            null);
                }
                smSendEvent(MainService.Events.VoipDisconnected);
            }

            @Override
            public void onAlreadyConnected()
            {
            }

            @Override
            public void onPermissionDenied()
            {
                smSendEvent(Events.VoipPermissionDenied);
            }

            @Override
            public void onUserStateChanged(Message pMessage)
            {
                // User state changes, user removals and channel membership changes all become
                // UsersInChannelChanged. MainActivityState refetches the user list, and
                // InitialState ignores it.
                smSendEvent(Events.UsersInChannelChanged);
            }

            @Override
            public void onUserRemoved(Message pMessage)
            {
                smSendEvent(Events.UsersInChannelChanged);
            }

            @Override
            public void onUsersInChannelChanged(Message pMessage)
            {
                smSendEvent(Events.UsersInChannelChanged);
            }

            @Override
            public void onMessageReceived(String pMsg)
            {
            }
        };

        // The observer is registered before start so that callbacks raised by start already have a
        // listener.
        mNeoVoipServer = new NeoVoipServer(this);
        mNeoVoipServer.registerObserver(observer);
        mNeoVoipServer.start();
    }

    private void connectToVoipServer()
    {
        String voipServerPassword;

        // The stored uuid also serves as the voice-server password: it is copied into the password
        // preference and read back for the model. The port is offset by the server id: a stored
        // port of 5000 with server id 3 gives 5000 + 3 - 1 = 5002, and id 1 uses the stored port
        // unchanged.
        int voipServerPort = AppPreferences.getVoipServerPort();
        int voipServerId = AppPreferences.getVoipServerId();

        voipServerPassword = AppPreferences.getNeoUuid();
        AppPreferences.setVoipServerPassword(voipServerPassword);

        VoipServerModel voipServerModel = new VoipServerModel(
                voipServerId,
                "TEST",
                AppPreferences.getVoipServerHost(),
                voipServerPort + voipServerId - 1,
                AppPreferences.getMyVoipContactName(),
                AppPreferences.getVoipServerPassword());

        // The outcome arrives later through the observer as VoipConnected, VoipDisconnected or
        // VoipPermissionDenied.
        mNeoVoipServer.connect(voipServerModel);
    }

    public void getChannelsListFromVoipServer()
    {
        NeoVoipServer.Receiver getChannelsReceiver = new NeoVoipServer.Receiver()
        {
            @Override
            public void onDataReceived(Bundle pBundle)
            {
                // Expects a JSON array of channel objects. Entries without an id are skipped;
                // name, parent and description are optional.
                String channelsString = pBundle.getString("Channels");

                ArrayList<Channel> channels = new ArrayList<>();

                try
                {
                    JSONArray channelsList = new JSONArray(channelsString);
                    DatabaseHandler db = new DatabaseHandler(MainApp.getContext());
                    for (int i = 0; i < channelsList.length(); i++)
                    {
                        JSONObject c = channelsList.getJSONObject(i);
                        Channel channel = new Channel();


                        if (c.has("id"))
                        {
                            channel.setId(c.getInt("id"));

                            if (c.has("name"))
                                channel.setName(c.getString("name"));
                            if (c.has("parent"))
                                channel.setParent(c.getInt("parent"));
                            if (c.has("description"))
                                channel.setDescription(c.getString("description"));



                            channels.add(channel);
                        }
                    }
                    // The first parsed channel is taken as the root: its id goes to AppPreferences
                    // and it is not stored, while the rest replace all stored channels. Example:
                    // ids 5, 7 and 9 give root id 5 and table rows 7 and 9. An empty result, a
                    // parse error or a request error each send ChannelsError.
                    if (channels.size() > 0)
                    {
                        db = new DatabaseHandler(MainApp.getContext());
                        db.deleteChannels();
                        for (Channel c : channels)
                        {
                            // Compared by reference with the first list element, so only that
                            // exact object counts as the root, even if another entry has the same
                            // id.
                            if (c == channels.get(0))
                                AppPreferences.setMyRootChannelId(c.getId());
                            else
                                db.addChannel(c);
                        }
                        db.close();
                        smSendEvent(Events.ChannelsUpdated);
                    }
                    else
                    {
                        smSendEvent(Events.ChannelsError);
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    smSendEvent(Events.ChannelsError);
                }
            }

            @Override
            public void onErrorReceived(Bundle pBundle)
            {
                smSendEvent(Events.ChannelsError);
            }
        };
        // The request is scoped by the server id and root channel name that
        // getNeoAppServerInformation stored.
        mNeoVoipServer.getChannels(getChannelsReceiver, AppPreferences.getVoipServerId(), AppPreferences.getMyRootChannelName());
    }

    public void getUsersListFromVoipServer(int pServerId, String pCompanyChannelName, String pMyRootChannelName, boolean pRecursive)
    {
        NeoVoipServer.Receiver getUsersReceiver = new NeoVoipServer.Receiver()
        {
            @Override
            public void onDataReceived(Bundle pBundle)
            {
                // The recursive flag selects both the request method and the bundle key that holds
                // the JSON array.
                String usersString;
                if (pRecursive)
                    usersString = pBundle.getString("UsersUnderChannel");
                else
                    usersString = pBundle.getString("Users");
                ArrayList<Contact> voipContacts = new ArrayList<>();
                try
                {
                    JSONArray usersList = new JSONArray(usersString);
                    for (int i = 0; i < usersList.length(); i++)
                    {
                        JSONObject u = usersList.getJSONObject(i);
                        Contact user = new Contact();
                        // Entries without a name are skipped. The name becomes the licence key
                        // used to match stored contacts, a session marks the user online, and a
                        // missing or empty channelName falls back to pMyRootChannelName.
                        if (u.has("name"))
                        {
                            user.setLicense(u.getString("name"));

                            if (u.has("userid"))
                                user.setVoipUserId(u.getInt("userid"));
                            if (u.has("session"))
                            {
                                user.setVoipUserSessionId(u.getInt("session"));
                                user.setVoipUserState(Contact.STATUS_ONLINE);
                            }
                            if (u.has("channel"))
                                user.setVoipUserChannelId(u.getInt("channel"));
                            if (u.has("channelName") && !u.getString("channelName").isEmpty())
                                user.setVoipChannelName(u.getString("channelName"));
                            else
                                user.setVoipChannelName(pMyRootChannelName);

                            voipContacts.add(user);
                        }
                    }
                    if (voipContacts.size() > 0)
                    {
                        // The voice data of every stored contact is reset first, so users missing
                        // from this list end up with cleared voice state. Each listed user is then
                        // marked online and written only if a contact with the same licence
                        // already exists, taking its name, email and password. Listed users the
                        // database does not know are dropped.
                        DatabaseHandler db = new DatabaseHandler(MainApp.getContext());
                        db.resetAllContactVoipData();
                        boolean updateChannels = false;
                        for (Contact voipContact : voipContacts)
                        {
                            voipContact.setVoipUserState(Contact.STATUS_ONLINE);
                            Contact contact = db.getContact(voipContact.getLicense());
                            if (contact != null)
                            {
                                voipContact.setName(contact.getName());
                                voipContact.setEmail(contact.getEmail());
                                voipContact.setPassword(contact.getPassword());
                                Channel voipChannel = db.getChannel(voipContact.getVoipUserChannelId());
                                // A stored channel's name replaces the one from JSON. An id not
                                // found in the channel table triggers a channel refresh, sent once
                                // after the loop and before UsersUpdated.
                                if (voipChannel != null)
                                    voipContact.setVoipChannelName(voipChannel.getName());
                                else
                                    updateChannels = true;
                                db.updateContact(voipContact);
                            }

                        }
                        db.close();
                        if (updateChannels)
                            smSendEvent(Events.AskToUpdateChannels);
                    }
                    // Sent even when the list is empty, but not after a parse exception, which is
                    // only logged; in InitialState this event is what completes startup.
                    smSendEvent(Events.UsersUpdated);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onErrorReceived(Bundle pBundle)
            {
                // A request error is only logged; no state event follows.
                Log.d(TAG, "onErrorReceived: " + pBundle.get("Error"));
            }
        };
        if (pRecursive)
            mNeoVoipServer.getAllUsersUnderChannel(getUsersReceiver, pServerId, pCompanyChannelName, pMyRootChannelName);
        else
            mNeoVoipServer.getUsers(getUsersReceiver, pServerId, pCompanyChannelName, pMyRootChannelName);
    }

    public void smSendEvent(int pEvt)
    {
        // Processing is synchronous and re-entrant, on the caller's thread. A state may call
        // smSendEvent from inside its own process, and once a transition has replaced mState,
        // later nested events go to the new state.
        mState.process(pEvt, null);
    }

    public void smSendEvent(int pEvt, Object pObject)
    {
        // pObject is read only by MainActivityState for AppLauncherStarted, which casts it to
        // SplashActivity.
        mState.process(pEvt, pObject);
    }

    /**
     * Final state. Its entry starts shutdown at once, and process ignores every event except
     * GroupActivityDestroyed, which stops the voice server and ends the process directly.
     */
    private class ExitState extends SmState
    {
        @Override
        public void entry()
        {
            Log.d(TAG, "ExitState: ");
            closeApplication();
        }

        @Override
        public void process(int pEvt, Object pObject)
        {
            switch (pEvt)
            {
                case Events.GroupActivityDestroyed:
                {
                    if (mNeoVoipServer != null)
                    {
                        mNeoVoipServer.stop();
                    }
                    stopSelf();
                    System.exit(0);
                }
            }
        }
    }

    /**
     * State after startup: MainActivity is shown, voice events are forwarded to EventBus and
     * observers, and talk and mute requests reach the voice server. entry runs again on
     * AppLauncherStarted, on notification clicks and when a splash-package activity reports ready,
     * and each run relaunches MainActivity.
     */
    private class MainActivityState extends SmState
    {
        private boolean mFirstEntry = true; // Le boolean est TRUE par default.

        private int KEY_DOWN = 1;
        private int KEY_UP = 2;
        int mLastKeyState = 0;

        @Override
        public void entry()
        {
            if (mFirstEntry)
                mFirstEntry = false;

            // Skips creating a second voice server when startup already made one.
            if (mNeoVoipServer == null)
                initVoipServer(); // Initialisation de la connection vocal si non-pas fait

            sendBroadcast(new Intent("com.miverel.neotalk.SHOW_PTT_BUTTON"));

            // Each entry creates a new CallListener and drops the reference to the previous one.
            mTelephonyCallListener = new CallListener(MainService.this);

            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            // CLEAR_TASK together with NEW_TASK clears the existing task first, so MainActivity
            // starts as its only activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }

        @Override
        public void process(int pEvt, Object pObject)
        {
            switch (pEvt)
            {
                case Events.AppLauncherStarted:
                {
                    Log.d(TAG, "MainActivityState / AppLauncherStarted : FirstActivityStarted");
                    // Requires pObject to be the SplashActivity that started. A LaunchedBy extra
                    // means the start came from the notification, and it is re-sent as
                    // NotificationClicked; both other branches re-run entry.
                    SplashActivity sa = (SplashActivity) pObject;

                    // le move et set déclenché par le click sur la notification
                    if (sa.getIntent().getStringExtra("LaunchedBy") != null)
                    {
                        smSendEvent(MainService.Events.NotificationClicked);
                        Log.d(TAG, "MainActivityState / AppLauncherStarted: LaunchedBy");
                        return;
                    }

                    else if (sa.getIntent().getFlags() == (Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP))
                    {
                        Log.d(TAG, "MainActivityState / AppLauncherStarted: getFlags");
                        mState.entry();
                        return;
                    }
                    else
                    {
                        Log.d(TAG, "MainActivityState / AppLauncherStarted: else");
                        mState.entry();
                    }
                    break;
                }

                case Events.ActivityIsReady:
                {
                    Log.d(TAG, "MainActivityState : ActivityIsReady");
                    // Compares packages, not classes, so any activity in SplashActivity's package
                    // passes, and that case re-runs entry. Any other activity gets the current
                    // talk state, a channel refresh and, if the server is connected, a connected
                    // notice.
                    if ((mCurrentActivity != null) && (mCurrentActivity.getClass().getPackage() == SplashActivity.class.getPackage()))
                    {
                        Log.d(TAG, "MainActivityState / ActivityIsReady : FirstActivityStarted");
                        mState.entry();
                    }
                    else
                    {
                        if (mNeoVoipServer.isTalking())
                            EventBus.getDefault().postSticky(new EvtB_Talking("EVT_TALK_ON"));
                        else
                            EventBus.getDefault().postSticky(new EvtB_Talking("EVT_TALK_OFF"));
                        getChannelsListFromVoipServer();
                        if (mNeoVoipServer.isConnected())
                        {
                            EventBus.getDefault().post(new EvtB_VoipConnected());
                            notifyObservers(MainService.EVT_VOIP_CONNECTED);
                        }
                    }
                    break;
                }

                case Events.NotificationClicked:
                {
                    mState.entry();
                    break;
                }

                case Events.VoipConnected:
                {
                    EventBus.getDefault().post(new EvtB_VoipConnected());
                    // Creates a voice-communication AudioRecord to check it can start, then releases
                    // it; the result is not used.
                    echoCanceller();

                    // Rejoins the saved channel only when both the root and channel names are
                    // stored, with the create flag set.
                    if (!AppPreferences.getMyRootChannelName().isEmpty() && !AppPreferences.getMyChannelName().isEmpty())
                        moveUserOnVoipServer(
                                AppPreferences.getVoipServerId(),
                                AppPreferences.getMyVoipContactName(),
                                AppPreferences.getMyRootChannelId(),
                                AppPreferences.getMyChannelName(),
                                true);
                    notifyObservers(EVT_VOIP_CONNECTED);
                    break;
                }

                case Events.VoipDisconnected:
                {
                    EventBus.getDefault().post(new EvtB_VoipDisconnected());
                    notifyObservers(EVT_VOIP_DISCONNECTED);
                    break;
                }

                case Events.UsersInChannelChanged:
                {
                    // Always asks recursively, for every user under the company channel, using the
                    // stored names.
                    getUsersListFromVoipServer(AppPreferences.getVoipServerId(), AppPreferences.getMyCompanyChannelName(), AppPreferences.getMyRootChannelName(), true);
                    break;
                }

                case Events.UsersUpdated:
                {
                    // UsersUpdated and ChannelsUpdated both only post the sticky
                    // EvtB_UsersStateChanged, so subscribers that register later still receive the
                    // change.
                    EventBus.getDefault().postSticky(new EvtB_UsersStateChanged());
                    break;
                }

                case Events.ChannelsUpdated:
                {
                    EventBus.getDefault().postSticky(new EvtB_UsersStateChanged());
                    break;
                }

                case Events.AskToUpdateChannels:
                {
                    getChannelsListFromVoipServer();
                    break;
                }

                //L'utilisateur réapuie sur le bouton Talk alors que la communication a déjà commencée
                //==> On arrête momentanément la transmission du micro par le talk
                case Events.PttButtonTalkOff:
                {
                    // Acts only when talking is actually on, so a repeated release sends no second
                    // broadcast or event.
                    if (mNeoVoipServer.isTalking())
                    {
                        mNeoVoipServer.setTalkingState(false);
                        EventBus.getDefault().postSticky(new EvtB_Talking("EVT_TALK_OFF"));
                        sendBroadcast(new Intent("com.miverel.neotalk.SET_PTT_BUTTON_OFF"));
                    }
                    break;
                }

                case Events.PttButtonTalkOn:
                {
                    if (!mNeoVoipServer.isTalking())    // Contrôle sur l'état de la communication
                    {
                        mNeoVoipServer.setTalkingState(true); // Autorise la transmission de notre voix
                        EventBus.getDefault().postSticky(new EvtB_Talking("EVT_TALK_ON"));
                        sendBroadcast(new Intent("com.miverel.neotalk.SET_PTT_BUTTON_ON"));
                    }
                    break;
                }

                case Events.MuteAndDeafOn:
                {
                    mNeoVoipServer.setMuteAndDeaf(true);
                    break;
                }
                case Events.MuteAndDeafOff:
                {
                    mNeoVoipServer.setMuteAndDeaf(false);
                    break;
                }

                case Events.OnBackPressed:
                {
                    // Back and disconnect both end in QuitApp, which this same state processes by
                    // moving to ExitState.
                    smSendEvent(Events.QuitApp);
                    break;
                }

                case Events.DisconnectApp:
                {
                    // Unlike a plain back press, this resets the stored shared information before
                    // quitting.
                    AppPreferences.resetMySharedInformation();
                    smSendEvent(Events.QuitApp);
                    break;
                }

                case Events.QuitApp:
                {
                    mState = new ExitState();
                    mState.entry();
                    break;
                }
            }
        }
    }

    /**
     * Used when no uuid is stored. It launches the registration screen and stores the account data
     * on success, then restarts startup with a fresh InitialState; failure and back press lead to
     * ExitState.
     */
    private class RegistrationState extends SmState
    {
        /**
         * Set when the registration screen reports that it is ready.
         */
        RegistrationController mRegActivity;

        /**
         * Handed to the registration screen through RegistrationController.addListener, whose
         * returned index travels in the intent because the listener cannot.
         */
        private RegistrationListener mRegListener = new RegistrationListener()
        {
            @Override
            public void activityIsReady(RegistrationController pRegActivity)
            {
                mRegActivity = pRegActivity;
            }

            @Override
            public void onBackPressed()
            {
                smSendEvent(MainService.Events.OnBackPressed);
            }

            @Override
            public void register(String pPhoneNumber, String pSerialNumber)
            {
                Log.d(TAG, "LoginState : register");

                // Now send request to register new peer
                NeoAppServer.Receiver requestReceiver = new NeoAppServer.Receiver()
                {
                    @Override
                    public void onDataReceived(Bundle pBundle)
                    {
                        // save Uuid provided by Neo App server
                        String uuid = pBundle.getString("Uuid");
                        // On success the uuid and address from the server are saved with the phone
                        // number, the serial is used as both pseudo and voice contact name, and
                        // the company channel is fixed to Root; RegistrationOk then restarts
                        // startup.
                        AppPreferences.setNeoUuid(uuid);
                        // save server address provided by Neo App server
                        String serverAddress = pBundle.getString("ServerAddress");
                        AppPreferences.setServerMiverel(serverAddress);
                        // save new phoneNumber to be used into the whole application
                        AppPreferences.setMyPhoneNumber(pPhoneNumber);
                        // User as Mumble contact
                        AppPreferences.setMyPseudo(pSerialNumber);
                        AppPreferences.setMyCompanyChannelName("Root");
                        AppPreferences.setMyVoipContactName(pSerialNumber);

                        smSendEvent(Events.RegistrationOk);
                    }

                    @Override
                    public void onErrorReceived(Bundle pBundle)
                    {
                        Log.d(TAG, "onErrorReceived: ");
                        // The toast is shown before RegistrationNok, which moves to ExitState and
                        // closes the app.
                        Toast.makeText(MainService.this, "Erreur d'enregistrement.", Toast.LENGTH_LONG).show();
                        smSendEvent(Events.RegistrationNok);
                    }
                };
                NeoAppServer neoAppServer = NeoAppServer.getInstance(MainService.this);
                neoAppServer.appRegistration(requestReceiver, pPhoneNumber, pSerialNumber, "NEOTALK");
            }

            @Override
            public void registrationSucceed(String pServerAddress, String pSerialNumber, String pPhoneNumber, String pUuid)
            {
                // Stores the same values as the register path, but taken from the registration
                // screen's arguments instead of a server reply.
                AppPreferences.setNeoUuid(pUuid);
                AppPreferences.setServerMiverel(pServerAddress);
                AppPreferences.setMyPhoneNumber(pPhoneNumber);
                AppPreferences.setMyPseudo(pSerialNumber);
                AppPreferences.setMyCompanyChannelName("Root");
                AppPreferences.setMyVoipContactName(pSerialNumber);

                smSendEvent(Events.RegistrationOk);
                smSendEvent(Events.RegistrationOk);
            }

            @Override
            public void registrationFailed(String pReason)
            {
                // OK sends RegistrationNok, so the app closes only after the user acknowledges the
                // dialog.
                DialogInterface.OnClickListener okButtonListener = (dialog, i) ->smSendEvent(Events.RegistrationNok);
                MainService.this.showAlertDialog(getResources().getString(R.string.registration_failed_title),
                        getResources().getString(R.string.connection_too_weak_or_server_not_reachable),
                        "OK",
                        okButtonListener,
                        "",
                        null);      // Pas de deuxième bouton
            }
        };


        @Override
        public void entry()
        {
            // Shared information is reset before the registration screen opens, so registration
            // starts from reset preferences.
            AppPreferences.resetMySharedInformation();

            Intent registrationIntent = new Intent(getApplicationContext(), RegistrationController.class);
            registrationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Each entry adds the listener again and sends the new index as ListenerIndex.
            registrationIntent.putExtra("ListenerIndex", RegistrationController.addListener(mRegListener));
            registrationIntent.putExtra("ProductAlias", "NEOTALK");
            registrationIntent.putExtra("ServerAddress", "appserver.example");
            startActivity(registrationIntent);
        }

        @Override
        public void process(int pEvt, Object pObject)
        {
            switch (pEvt)
            {
                case Events.ActivityIsReady:
                {
                    Log.d(TAG, "RegistrationState : ActivityIsReady");
                    if ((mCurrentActivity != null) && (mCurrentActivity.getClass().getPackage() == SplashActivity.class.getPackage()))
                    {
                        Log.d(TAG, "RegistrationState / ActivityIsReady : FirstActivityStarted");
                        // A splash-package activity that reports ready during registration is
                        // finished at once.
                        mCurrentActivity.finish();
                    }
                    break;
                }

                case Events.RegistrationOk:
                {
                    // On enlève le mechanism de l'event STICKY
                    EventBus.getDefault().removeStickyEvent(EvtB_MainServiceIsReady.class);
                    EventBus.getDefault().removeStickyEvent(EvtB_Permissions.class);
                    EventBus.getDefault().removeStickyEvent(EvtB_ActivityIsReady.class);

                    // display animation of application init
                    Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);

                    mState = new InitialState();
                    mState.entry();
                    break;
                }

                case Events.RegistrationNok:
                {
                    Log.d(TAG, "LoginState : RegistrationNok");
                    mState = new ExitState();
                    mState.entry();
                    break;
                }

                case Events.OnBackPressed:
                {
                    Log.d(TAG, "LoginState : OnBackPressed");
                    mState = new ExitState();
                    mState.entry();
                    break;
                }

                case Events.Start:
                {
                    // Start re-runs entry, relaunching the registration screen with a newly added
                    // listener index.
                    mState.entry();
                    break;
                }
            }
        }
    }

    /**
     * Startup chain in which each reply event triggers the next request: permissions granted, uuid
     * check, app-server address, licence plus server information, contacts, voice-server start,
     * connect, channels, move into the saved channel, users. InitFinished then switches to
     * MainActivityState. Each error dialog shown by this state closes the app on OK.
     */
    private class InitialState extends SmState
    {
        /**
         * Null until a splash-package activity reports ready; setAppLauncherStatus writes to it
         * only when it is present.
         */
        private SplashActivity mSplashActivity;
        private CountDownTimer mStartTimer;
        /**
         * Holds the latest status so that a splash appearing later shows it at once.
         */
        private String mStatusMsg = "";

        private void setAppLauncherStatus(String pStatusMsg)
        {
            mStatusMsg = pStatusMsg;
            if (mSplashActivity != null)
            {
                mSplashActivity.setStatus(pStatusMsg);
            }
        }

        @Override
        public void entry()
        {
            // Starting Timer
            mStartTimer = new CountDownTimer(5 * 1000, 1000) // Timer de 5s
            {
                @Override
                public void onFinish()
                {
                    MainService.this.closeApplication();
                }

                @Override
                public void onTick(long l) // Le compte à rebours
                {
                }
            }.start();

            // Posted sticky so activities that register after this point still learn that the
            // service is ready.
            EventBus.getDefault().postSticky(new EvtB_MainServiceIsReady());

            Intent intent = new Intent(getApplicationContext(), PermissionsActivity.class);
            // The permissions screen reports its result as EvtB_Permissions, which the service
            // turns into PermissionsAreGranted or PermissionsAreNotGranted.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }

        @Override
        public void process(int pEvt, Object pObject)
        {
            switch (pEvt)
            {
                case Events.ActivityIsReady:
                {
                    // Same package test as in the other states; the matched activity is then cast
                    // to SplashActivity, so this branch expects that class.
                    if ((mCurrentActivity != null) && (mCurrentActivity.getClass().getPackage() == SplashActivity.class.getPackage()))
                    {
                        if (mStartTimer != null)
                            mStartTimer.cancel();

                        mSplashActivity = (SplashActivity) mCurrentActivity;
                        Log.d(TAG, "InitialState: FirstActivityStarted");
                        mSplashActivity.showSplash();
                        // Replays the status set before the splash was ready.
                        mSplashActivity.setStatus(mStatusMsg);
                    }
                    break;
                }

                case Events.FirebaseInitialized:
                {
                    Log.d(TAG, "InitialState: FirebaseInitialized");
                    break;
                }

                case Events.LicenceOk:
                {
                    setAppLauncherStatus(getResources().getString(R.string.launcher_status_get_contacts));

                    getContactsFromNeoServer();
                    break;
                }

                case Events.ContactsReceivedFromNeoServer:
                {
                    Log.d(TAG, "InitialState: ContactsReceivedFromNeoServer");

                    // The root-channel flag is cleared before the voice server starts.
                    mVoipRootChannelExist = false;
                    initVoipServer();
                    break;
                }

                case Events.NeoAppServerInitialized:
                {
                    setAppLauncherStatus(getResources().getString(R.string.launcher_status_check_licence));
                    // First step : check licence
                    getLicence();

                    // get NeoAppServer information to set voip server characteristics
                    getNeoAppServerInformation();
                    break;
                }

                case Events.AppIsRegistered:
                {
                    // Requests the server address again with the stored uuid.
                    getNeoAppServer(AppPreferences.getNeoUuid());
                    break;
                }

                case Events.UsersUpdated:
                {
                    // Users arriving during startup complete it: the sticky update is posted, then
                    // InitFinished switches to MainActivityState.
                    EventBus.getDefault().postSticky(new EvtB_UsersStateChanged());
                    smSendEvent(Events.InitFinished);
                    break;
                }

                case Events.AskUserAppRegistration:
                {
                    // This step matches a neoUuid not yet initialized (i.e. no registration yet)
                    mState = new RegistrationState();
                    mState.entry();
                    break;
                }

                case Events.PermissionsAreGranted:
                {
                    // Either permission answer cancels the start timer, so it can no longer close
                    // the app later.
                    if (mStartTimer != null)
                        mStartTimer.cancel();

                    setAppLauncherStatus(getResources().getString(R.string.launcher_status_connection_to_server));
                    getNeoUid();
                    break;
                }

                case Events.PermissionsAreNotGranted:
                {
                    if (mStartTimer != null)
                        mStartTimer.cancel();

                    closeApplication();
                    break;
                }

                case Events.NeoUuidRecorded:
                {
                    initNeoAppServer();
                    break;
                }

                case Events.VoipConnected:
                {
                    // The voice connection is up: channels are requested next, and the
                    // push-to-talk button object is created with the connected server.
                    setAppLauncherStatus(getResources().getString(R.string.launcher_status_voip_connected));

                    // récupération des groupes liés au root chanel de voip.
                    getChannelsListFromVoipServer();

                    mPttButton = PttButton.getInstance(MainService.this, mNeoVoipServer);
                    break;
                }

                case Events.InitFinished:
                {
                    Log.d(TAG, "InitialState: InitFinished");
                    mState = new MainActivityState();
                    mState.entry();
                    break;
                }

                case Events.ChannelsUpdated:
                {
                    echoCanceller();
                    // When a root channel name is known and no channel was chosen yet, channel
                    // name 1 is stored and joined with the create flag set; for example, an empty
                    // saved name becomes 1 before the move. In this state observers hear of the
                    // connection only at this step, after the channels are stored, and the user
                    // list is fetched last.
                    if (!AppPreferences.getMyRootChannelName().isEmpty())
                    {
                        if (AppPreferences.getMyChannelName().isEmpty())
                            AppPreferences.setMyChannelName("1");

                        moveUserOnVoipServer(AppPreferences.getVoipServerId(), AppPreferences.getMyVoipContactName(), AppPreferences.getMyRootChannelId(), AppPreferences.getMyChannelName(), true);
                    }
                    notifyObservers(EVT_VOIP_CONNECTED);
                    getUsersListFromVoipServer(AppPreferences.getVoipServerId(), AppPreferences.getMyCompanyChannelName(), AppPreferences.getMyRootChannelName(), true);
                    break;
                }

                case Events.ChannelsError:
                {
                    // A channel failure during startup ends the app: OK closes it.
                    showAlertDialog(getResources().getString(R.string.error_system_title),
                            getResources().getString(R.string.contact_miverel) + "\n" + getResources().getString(R.string.voip_channels_error),
                            "OK",
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i)
                                {
                                    closeApplication();
                                }
                            },
                            null,      // Pas de deuxième bouton
                            null);
                    break;
                }

                case Events.VoipPermissionDenied:
                {
                    showAlertDialog("Error",
                            "Vocal server permission denied",
                            "OK",
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i)
                                {
                                    closeApplication();
                                }
                            },
                            null,      // Pas de deuxième bouton
                            null);
                    break;
                }

                case Events.OnBackPressed:
                {
                    MainService.this.closeApplication();
                    break;
                }

                case Events.QuitApp:
                {
                    MainService.this.closeApplication();
                    break;
                }

                case Events.VoipServerInitialized:
                {
                    // VoipServerInitialized comes from the initialization callback, after
                    // mInstance has been set.
                    connectToVoipServer();
                    break;
                }

                case Events.AccountReceivedFromNeoServer:
                {
                    // Leads to the same contacts download as LicenceOk.
                    getContactsFromNeoServer();
                    break;
                }
            }
        }
    }

    /**
     * Base state with no-op methods, so each subclass overrides only what it needs and events it
     * does not handle fall through its switch.
     */
    private class SmState implements MainService.Events
    {
        public void entry()
        {
        }

        public void save(Bundle pBundle)
        {
            // Records only the class name under the SmState key, so a restored state starts with
            // fresh fields.
            pBundle.putString("SmState", this.getClass().getName()); // On sauvegarde le nom de la classe de l'état dans le Bundle
        }

        public void exit()
        {
        }

        public void process(int pEvt, Object pObject)
        {
        }

        public SmState restore(Bundle pSavedInstanceState)
        {
            // Looks up the saved class name and calls its constructor that takes a MainService,
            // passing this service as the outer instance. It returns null when the name is missing
            // or empty, and any reflection failure is printed and also yields null.
            SmState restoredState = null;

            try
            {
                String stateClassName = pSavedInstanceState.getString("SmState");
                if (stateClassName != null && !stateClassName.isEmpty())
                {
                    Class<?> clazz;
                    Constructor<?> constructor;

                    clazz = Class.forName(stateClassName);
                    constructor = clazz.getConstructor(MainService.class);
                    restoredState = (SmState) constructor.newInstance(MainService.this);
                }
            }
            catch (ClassNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (InstantiationException e)
            {
                e.printStackTrace();
            }
            catch (InvocationTargetException e)
            {
                e.printStackTrace();
            }
            catch (NoSuchMethodException e)
            {
                e.printStackTrace();
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }
            return restoredState;
        }
    }

    /**
     * Only logs activity lifecycle transitions for the whole application; it keeps no state and
     * sends nothing to the state machine.
     */
    private final class MyActivitiesLifecycleCallbacks implements Application.ActivityLifecycleCallbacks
    {
        @Override
        public void onActivityCreated(Activity pActivity, Bundle pBundle)
        {
            Log.d(TAG, "onActivityCreated:" + pActivity.getLocalClassName());
        }

        @Override
        public void onActivityDestroyed(Activity pActivity)
        {
            Log.d(TAG, "onActivityDestroyed:" + pActivity.getLocalClassName());
        }

        @Override
        public void onActivityPaused(Activity pActivity)
        {
            Log.d(TAG, "onActivityPaused:" + pActivity.getLocalClassName());
        }

        @Override
        public void onActivityResumed(Activity pActivity)
        {
            Log.d(TAG, "onActivityResumed:" + pActivity.getLocalClassName());
        }

        @Override
        public void onActivitySaveInstanceState(Activity pActivity, Bundle pBundle)
        {
            Log.d(TAG, "onActivitySaveInstanceState:" + pActivity.getLocalClassName());
        }

        @Override
        public void onActivityStarted(Activity pActivity)
        {
            Log.d(TAG, "onActivityStarted:" + pActivity.getLocalClassName());
        }

        @Override
        public void onActivityStopped(Activity pActivity)
        {
            Log.d(TAG, "onActivityStopped:" + pActivity.getLocalClassName());
        }
    }
}
