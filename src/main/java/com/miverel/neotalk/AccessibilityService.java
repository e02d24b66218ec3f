/*
 * Accessibility service that relays hardware key presses and releases as app-local broadcasts and
 * manages a floating talk button shown over the lock screen. onServiceConnected registers a
 * non-exported receiver for button, screen, PTT state and quit actions, then creates the button
 * hidden. The receiver shows or hides the button according to keyguard state and an allow flag
 * that only ACTION_SHOW_PTT_BUTTON sets. PTT on/off actions swap the button's icon and background.
 * Button clicks go out as EVENT_PTT_BUTTON_ICON_CLICKED, and ACTION_QUIT_APP unregisters the
 * receiver, then stops and disables the service.
 */
package com.miverel.neotalk;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.miverel.neotalk.services.accessibility.TalkButton;

public class AccessibilityService extends android.accessibilityservice.AccessibilityService {

    private static final String TAG = AccessibilityService.class.getSimpleName();

    /**
     * Key broadcasts carry the key code in the int extra "KeyCode".
     */
    public static final String EVENT_KEY_PRESSED = "com.miverel.neotalk.KEY_PRESSED";
    public static final String EVENT_KEY_RELEASED = "com.miverel.neotalk.KEY_RELEASED";
    public static final String EVENT_PTT_BUTTON_PRESSED = "com.miverel.neotalk.PTT_BUTTON_PRESSED";
    public static final String EVENT_PTT_BUTTON_RELEASED = "com.miverel.neotalk.PTT_BUTTON_RELEASED";
    public static final String EVENT_PTT_BUTTON_ICON_CLICKED = "com.miverel.neotalkPTT_BUTTON_ICON_CLICKED";

    /**
     * Actions the private receiver handles; because it is registered as not exported, other apps
     * cannot send them to it.
     */
    public static final String ACTION_SHOW_PTT_BUTTON = "com.miverel.neotalk.SHOW_PTT_BUTTON";
    public static final String ACTION_HIDE_PTT_BUTTON = "com.miverel.neotalk.HIDE_PTT_BUTTON";
    public static final String ACTION_SET_PTT_BUTTON_ON = "com.miverel.neotalk.SET_PTT_BUTTON_ON";
    public static final String ACTION_SET_PTT_BUTTON_OFF = "com.miverel.neotalk.SET_PTT_BUTTON_OFF";
    public static final String ACTION_QUIT_APP = "com.miverel.neotalk.QUIT_APP";

    private int mKeyLastState;
    private TalkButton mTalkButton;
    /**
     * Reset to false on each connect; while false, showButton does nothing, so the button stays
     * hidden even on a locked screen.
     */
    private boolean isShowPttButtonAllowed;
    /**
     * Non-null only while registered; both unregister paths null it so a second call skips
     * unregisterReceiver, which throws for a receiver that is not registered.
     */
    private MessageReceiver messageReceiver;

    public AccessibilityService() {
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    /**
     * After this the receiver is gone, so the button no longer follows screen or PTT broadcasts.
     */
    @Override
    public void onInterrupt() {
        Log.d(TAG, "onInterrupt !");
        if (messageReceiver != null) {
            unregisterReceiver(messageReceiver);
            messageReceiver = null;
        }
    }

    @Override
    protected void onServiceConnected(){
        IntentFilter intentFilter = new IntentFilter(ACTION_SHOW_PTT_BUTTON);
        intentFilter.addAction(ACTION_HIDE_PTT_BUTTON);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        intentFilter.addAction(ACTION_SET_PTT_BUTTON_ON);
        intentFilter.addAction(ACTION_SET_PTT_BUTTON_OFF);
        intentFilter.addAction(ACTION_QUIT_APP);
        messageReceiver = new MessageReceiver();
        // RECEIVER_NOT_EXPORTED limits delivery to this app's own and system broadcasts.
        ContextCompat.registerReceiver(this, messageReceiver, new IntentFilter(intentFilter), ContextCompat.RECEIVER_NOT_EXPORTED);

        mKeyLastState = KeyEvent.ACTION_UP;
        isShowPttButtonAllowed = false;
        createTalkView();
    }

    /**
     * Only ACTION_DOWN and ACTION_UP are broadcast. Returning the base result, which is false by
     * default, leaves the key unconsumed so it still reaches the foreground app.
     */
    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        final int keycode = event.getKeyCode();
        Log.d(TAG, "onKeyEvent : "+ event);
        Log.d(TAG, "KeyCode : "+ keycode);
        if(event.getAction() == KeyEvent.ACTION_DOWN){
            Intent intent = new Intent(EVENT_KEY_PRESSED);
            // Setting the package keeps key codes from reaching other apps.
            intent.setPackage(getPackageName());
            intent.putExtra("KeyCode", keycode);
            sendBroadcast(intent);
        }
        else if(event.getAction() == KeyEvent.ACTION_UP) {
            Intent intent = new Intent(EVENT_KEY_RELEASED);
            intent.setPackage(getPackageName());
            intent.putExtra("KeyCode", keycode);
            sendBroadcast(intent);
        }
        return super.onKeyEvent(event);
    }

    /**
     * Unregisters before stopping so no broadcast reaches the button after shutdown.
     */
    private void quitAccessibilityService(){
        if (messageReceiver != null) {
            unregisterReceiver(messageReceiver);
            messageReceiver = null;
        }
        stopSelf();
        // The system keeps an accessibility service bound until it is disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) disableSelf();
    }

    /**
     * Showing is gated by the allow flag, but hiding is unconditional.
     */
    private void showButton(){
        if(isShowPttButtonAllowed) mTalkButton.show();
    }

    private void hideButton(){
        mTalkButton.hide();
    }

    /**
     * Clicks are forwarded as a broadcast, and double clicks are ignored.
     */
    private void createTalkView() {
        mTalkButton = new TalkButton(this);
        mTalkButton.setListener(new TalkButton.Listener() {
            @Override
            public void onClick() {
                Intent intent = new Intent(EVENT_PTT_BUTTON_ICON_CLICKED);
                sendBroadcast(intent);
            }

            @Override
            public void onDoubleClick() {
            }
        });

        // Starts hidden; only the receiver makes it visible.
        hideButton();
    }

    private class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Screen on while locked shows the button if allowed; screen on while unlocked hides
            // it, so it never covers the unlocked home screen.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Log.d(TAG, "ACTION_SCREEN_ON !");
                KeyguardManager keyguardManager = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
                if(keyguardManager.isKeyguardLocked()) {
                    showButton();
                }
                else hideButton();
            }
            else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                // Unlocking hides the button right away.
                Log.d(TAG, "ACTION_USER_PRESENT !");
                hideButton();
            }
            else if (intent.getAction().equals(ACTION_SHOW_PTT_BUTTON)) {
                // Only sets the flag; the button first appears on the next screen-on or PTT on/off
                // broadcast that arrives while the device is locked.
                isShowPttButtonAllowed = true;
            }
            else if (intent.getAction().equals(ACTION_HIDE_PTT_BUTTON)) {
            }
            else if (intent.getAction().equals(ACTION_SET_PTT_BUTTON_ON)) {
                // Updates the look even when unlocked, so the state is already right the next time
                // the button is shown; it is shown only if the keyguard is locked.
                Log.d(TAG, "ACTION_SET_PTT_BUTTON_ON !");
                KeyguardManager keyguardManager = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
                mTalkButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_mic_white_24dp, null));
                mTalkButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.microphone_on_background, null));
                if(keyguardManager.isKeyguardLocked()) {
                    showButton();
                }
            }
            else if (intent.getAction().equals(ACTION_SET_PTT_BUTTON_OFF)) {
                // Mirrors the PTT-on case with the muted icon and off background.
                Log.d(TAG, "ACTION_SET_PTT_BUTTON_OFF !");
                KeyguardManager keyguardManager = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
                mTalkButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_mic_off_white_24dp, null));
                mTalkButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.microphone_off_background, null));
                if(keyguardManager.isKeyguardLocked()) {
                    showButton();
                }
            }
            else if (intent.getAction().equals(ACTION_QUIT_APP)) {
                // Ends the service; broadcasts no longer reach it after this.
                Log.d(TAG, "ACTION_QUIT_APP !");
                quitAccessibilityService();
            }
        }
    }
}
