/*
 * Sets up the screen that hosts the navigation graph, sends the menu choices to the settings and
 * about destinations by way of the contacts destination, and closes on a quit event from the event
 * bus. The activity stays registered on the default EventBus from onCreate to onDestroy. A back
 * press on contacts posts the quit event, and that event comes back to this activity's own
 * onEvent.
 */
package com.miverel.neotalk.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.miverel.neotalk.R;
import com.miverel.neotalk.activities.contact.ContactsControllerDirections;
import com.miverel.neotalk.eventbus.EvtB_QuitApp;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Main screen: hosts the navigation graph (contacts, settings, about).
 */
public class MainActivity extends AppCompatActivity {

    private NavController mNavController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // Kept in a field because the menu and back handling both read the current destination
        // from it.
        mNavController = navHostFragment.getNavController();

        // A quit event that was posted as sticky and never removed is handed to this instance as
        // soon as it registers, so a new instance finishes too.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The two directions below are actions that leave the contacts destination, so the stack
        // is first popped back to contacts, which stays on top, before navigating.
        if (mNavController.getCurrentDestination().getId() != R.id.contactsController)
            mNavController.popBackStack(R.id.contactsController, false);

        if (item.getItemId() == R.id.menu_settings) {
            mNavController.navigate(ContactsControllerDirections.actionContactsControllerToDestinationSettings());
            return true;
        }
        if (item.getItemId() == R.id.menu_about) {
            mNavController.navigate(ContactsControllerDirections.actionContactsControllerToDestinationAbout());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // On the contacts screen, back asks the app to quit as the splash does.
        if (mNavController.getCurrentDestination().getId() == R.id.contactsController)
            EventBus.getDefault().postSticky(new EvtB_QuitApp());
        else
            super.onBackPressed();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(EvtB_QuitApp evt) {
        finish();
    }
}
