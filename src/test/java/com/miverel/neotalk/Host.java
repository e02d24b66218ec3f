package com.miverel.neotalk;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.IAccessibilityServiceConnection;
import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.accessibility.AccessibilityInteractionClient;

import com.miverel.neoappserver.NeoAppServer;
import com.miverel.neotalk.app.AppPreferences;
import com.miverel.neotalk.models.PttButton;
import com.miverel.neotalk.services.main.MainService;
import com.miverel.neotalk.voip.PlumbleService;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

/**
 * Android's part that Robolectric only records: starts the
 * activities and services the app starts, hands PlumbleService's binder to whoever binds it,
 * delivers the CONNECT intent to that same instance, grants what a user grants and idles the
 * main looper. MainService is never destroyed (its onDestroy exits the JVM).
 */
public class Host
{
    public final Application app = RuntimeEnvironment.getApplication();
    public final ShadowApplication shadowApp = shadowOf(app);
    /** Live activities, the newest last. */
    public final List<Activity> activities = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> mActivityControllers = new ArrayList<>();
    /** Activity started for a result -> the activity that gets it. */
    private final Map<Activity, Activity> mResultTo = new HashMap<>();
    /** Started intents that name no component of the app: screens of the system. */
    public final List<Intent> systemIntents = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> mServices = new HashMap<>();
    /** Licence requests left unanswered, as on a slow network, so a test can begin behind the licence. */
    public final List<Intent> heldLicenceRequests = new ArrayList<>();
    public boolean holdLicence;
    /** Told of the screen shown before and after each activity start (the runner saves them). */
    public Consumer<Activity> watcher = pActivity -> { };

    public Host()
    {
        // Static state of the previous test in this JVM.
        for (Object[] field : new Object[][] {{EventBus.class, "defaultInstance"}, {MainService.class, "mInstance"},
                {NeoAppServer.class, "mInstance"}, {AppPreferences.class, "mInstance"}, {PttButton.class, "mInstance"}})
            setStatic((Class<?>) field[0], (String) field[1], null);
        // The system grants the manifest's permissions of level
        // "normal" at install time.
        grant(android.Manifest.permission.INTERNET, android.Manifest.permission.MODIFY_AUDIO_SETTINGS,
                android.Manifest.permission.BLUETOOTH, android.Manifest.permission.BLUETOOTH_ADMIN,
                android.Manifest.permission.FOREGROUND_SERVICE);
        PlumbleService plumble = service(PlumbleService.class, null);
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, PlumbleService.class), plumble.onBind(new Intent()));
    }

    private static void setStatic(Class<?> pClass, String pName, Object pValue)
    {
        try
        {
            Field field = pClass.getDeclaredField(pName);
            field.setAccessible(true);
            field.set(null, pValue);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public void grant(String... pPermissions)
    {
        shadowApp.grantPermissions(pPermissions);
    }

    /** What a user does in the accessibility settings: the system then connects the service. */
    public AccessibilityService enableAccessibility()
    {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + AccessibilityService.class.getName());
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        AccessibilityService service = service(AccessibilityService.class, null);
        try
        {
            // The system's connection to the service: disableSelf takes it out of the enabled services.
            AccessibilityInteractionClient.addConnection(1, (IAccessibilityServiceConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {IAccessibilityServiceConnection.class}, (proxy, method, args) ->
                    {
                        if (method.getName().equals("disableSelf"))
                            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "");
                        return null;
                    }), false);
            Field connectionId = android.accessibilityservice.AccessibilityService.class.getDeclaredField("mConnectionId");
            connectionId.setAccessible(true);
            connectionId.set(service, 1);
            java.lang.reflect.Method connected = android.accessibilityservice.AccessibilityService.class.getDeclaredMethod("onServiceConnected");
            connected.setAccessible(true);
            connected.invoke(service);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
        return service;
    }

    /** The service of that class, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> pClass, Intent pIntent)
    {
        ServiceController<? extends Service> controller = mServices.get(pClass);
        if (controller == null)
        {
            controller = Robolectric.buildService(pClass, pIntent).create();
            mServices.put(pClass, controller);
        }
        return (T) controller.get();
    }

    public <T extends Activity> T launch(Class<T> pClass, Intent pIntent)
    {
        if (top() != null)
            watcher.accept(top());
        if (pIntent != null && (pIntent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
            for (Activity activity : activities)
                activity.finish();
        ActivityController<T> controller = Robolectric.buildActivity(pClass, pIntent).setup();
        activities.add(controller.get());
        mActivityControllers.add(controller);
        watcher.accept(controller.get());
        return controller.get();
    }

    /** The newest live activity. */
    public Activity top()
    {
        return top(Activity.class);
    }

    /** The newest live activity of that class. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> pClass)
    {
        for (int i = activities.size() - 1; i >= 0; i--)
            if (pClass.isInstance(activities.get(i)) && !activities.get(i).isFinishing())
                return (T) activities.get(i);
        return null;
    }

    /** Whether the app asked to end: MainService stopped itself. */
    public boolean appClosed()
    {
        ServiceController<? extends Service> main = mServices.get(MainService.class);
        return main != null && shadowOf(main.get()).isStoppedBySelf();
    }

    /** One round of the host's work; true when it found something to do. */
    public boolean step()
    {
        shadowOf(Looper.getMainLooper()).idle();
        boolean busy = false;
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null)
        {
            busy = true;
            startService(intent);
        }
        while ((intent = shadowApp.getNextStartedActivity()) != null)
        {
            busy = true;
            if (intent.getComponent() == null)
            {
                systemIntents.add(intent);
                continue;
            }
            Activity parent = null;
            for (Activity activity : activities)
            {
                ShadowActivity.IntentForResult forResult = shadowOf(activity).peekNextStartedActivityForResult();
                if (forResult != null && forResult.intent.filterEquals(intent))
                    parent = activity;
            }
            if (parent != null)
                shadowOf(parent).getNextStartedActivityForResult();
            try
            {
                Activity child = launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
                if (parent != null)
                    mResultTo.put(child, parent);
            }
            catch (ClassNotFoundException e)
            {
                throw new IllegalStateException(e);
            }
        }
        // Finished activities go through the rest of their life, as Android does it.
        for (int i = mActivityControllers.size() - 1; i >= 0; i--)
            if (activities.get(i).isFinishing())
            {
                Activity child = activities.remove(i);
                mActivityControllers.remove(i).pause().stop().destroy();
                Activity parent = mResultTo.remove(child);
                if (parent != null && !parent.isFinishing())
                    shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
                busy = true;
            }
        shadowOf(Looper.getMainLooper()).idle();
        return busy;
    }

    private void startService(Intent pIntent)
    {
        Class<? extends Service> serviceClass;
        try
        {
            serviceClass = Class.forName(pIntent.getComponent().getClassName()).asSubclass(Service.class);
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
        if (holdLicence && "DEVICE_GetLicence".equals(pIntent.getStringExtra("com.miverel.neoappserver.WS_Outdoor.extra.NAME")))
        {
            heldLicenceRequests.add(pIntent);
            return;
        }
        if (IntentService.class.isAssignableFrom(serviceClass))
        {
            // Each request is handled on its own worker thread, as IntentService does.
            Robolectric.buildService(serviceClass, pIntent).create().startCommand(0, 1);
            return;
        }
        service(serviceClass, pIntent);
        mServices.get(serviceClass).withIntent(pIntent).startCommand(0, 1);
    }

    /**
     * Does the host's work until pUntil holds, for at most pMillis of real time (network answers
     * arrive on real threads). Returns pUntil's last value.
     */
    public boolean runUntil(BooleanSupplier pUntil, long pMillis)
    {
        long end = System.currentTimeMillis() + pMillis;
        while (true)
        {
            step();
            if (pUntil.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                return pUntil.getAsBoolean();
            }
        }
    }
}
