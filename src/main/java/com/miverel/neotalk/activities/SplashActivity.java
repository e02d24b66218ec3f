package com.miverel.neotalk.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.miverel.neotalk.R;
import com.miverel.neotalk.eventbus.EvtB_ActivityIsReady;
import com.miverel.neotalk.eventbus.EvtB_MainServiceIsReady;
import com.miverel.neotalk.eventbus.EvtB_Notification;
import com.miverel.neotalk.eventbus.EvtB_QuitApp;
import com.miverel.neotalk.services.main.MainService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SplashActivity extends AppCompatActivity {

    private static final String TAG = SplashActivity.class.getSimpleName();

    /**
     * Makes EvtB_ActivityIsReady post once per instance, even though the sticky ready event is
     * redelivered on every registration in onStart.
     */
    private boolean mFirstLaunch;               // Boolean set to true after onCreate()
    private TextView mVersionTextView;          // Text view to display app version
    private TextView mStatusTextView;           // Text view to display app status
    private TextView mAppNameTextView;          // Text view to display app name

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFirstLaunch = true;

        Log.d(TAG, "onCreate : ");
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.d(TAG, "onStart : ");

        // Only starts the service when it is not ready, so an already-running service is not
        // started again.
        if(!MainService.isReady()) { // If main service is not started
            startService(new Intent(this, MainService.class)); // Start main service
        }

        // Sticky events posted before this point are delivered during registration, on the main
        // thread.
        EventBus.getDefault().register(this);

        // Check if we came from notification click
        Intent intent = getIntent();
        // The null check must come first because equals is called on the extra.
        if( (null != intent.getStringExtra("LaunchedBy")) && (intent.getStringExtra("LaunchedBy").equals("Notification"))) {
            Log.d(TAG, "Notification clicked : ");
            // Not sticky, so only subscribers registered at this moment receive it.
            EventBus.getDefault().post(new EvtB_Notification());
            // Told once: a later start of this screen is no new tap.
            intent.removeExtra("LaunchedBy");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "onResume : ");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        Log.d(TAG, "onNewIntent : ");
    }

    @Override
    public void onBackPressed() {
        // Back does not finish directly. The sticky post reaches every EvtB_QuitApp subscriber,
        // including ones that register later.
        EventBus.getDefault().postSticky(new EvtB_QuitApp()); // Ask the app to quit
    }

    /**
     * Quit activity
     *
     * @param evt eventbus
     */
    @Subscribe(sticky=true, threadMode = ThreadMode.MAIN)
    public void onEvent(EvtB_QuitApp evt) {
        finish();
    }

    /**
     * Main service is ready.
     * Notify that this activity is ready.
     *
     * @param evt eventbus
     */
    @Subscribe(sticky=true, threadMode = ThreadMode.MAIN)
    public void onEvent(EvtB_MainServiceIsReady evt) {
        Log.d(TAG, "EvtB_MainServiceIsReady");

        if(mFirstLaunch) { // First event receipt
            mFirstLaunch = false;

            // Passes this instance to subscribers of the event.
            EventBus.getDefault().post(new EvtB_ActivityIsReady(this));
        }
    }

    /**
     * Show splash
     */
    public void showSplash() {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View splashLayout = layoutInflater.inflate(R.layout.splash_screen, null, false);

        mVersionTextView = splashLayout.findViewById(R.id.tv_version);
        // The version is a fixed literal and is not read from the package.
        mVersionTextView.setText("1.2.0");

        mStatusTextView = splashLayout.findViewById(R.id.tv_status);
        mAppNameTextView = splashLayout.findViewById(R.id.tv_app_name);
        mAppNameTextView.setText(getApplicationInfo().loadLabel(getPackageManager()).toString());

        setContentView(splashLayout);
    }

    /**
     * Sets splash status text.
     *
     * @param status the status of the current operation
     */
    public void setStatus(String status) {
        // showSplash must run first, or mStatusTextView is still null.
        mStatusTextView.setText(status);
    }
}
