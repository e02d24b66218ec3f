/*
 * Concrete contacts screen on top of ContactsUi: it loads contacts from the database, keeps this
 * device's own entry apart from the rest, and pushes both into the inherited views through
 * uiUpdateContacts. EventBus events about users, the VoIP connection and talking trigger reloads
 * or UI changes, while the inherited talk button and channel selector become outgoing
 * EvtB_TalkRequest and EvtB_ChannelSelected events. The subscription lasts from onAttach to
 * onDetach, and onCreate must run before onResume and the handlers because they use mContacts and
 * mMyself.
 */
package com.miverel.neotalk.activities.contact;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.miverel.neotalk.app.AppPreferences;
import com.miverel.neotalk.db.DatabaseHandler;
import com.miverel.neotalk.eventbus.EvtB_ActivityIsReady;
import com.miverel.neotalk.eventbus.EvtB_ChannelSelected;
import com.miverel.neotalk.eventbus.EvtB_TalkRequest;
import com.miverel.neotalk.eventbus.EvtB_Talking;
import com.miverel.neotalk.eventbus.EvtB_UsersStateChanged;
import com.miverel.neotalk.eventbus.EvtB_VoipConnected;
import com.miverel.neotalk.eventbus.EvtB_VoipDisconnected;
import com.miverel.neotalk.models.Channel;
import com.miverel.neotalk.models.Contact;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ContactsController extends ContactsUi {
    private static final String TAG = ContactsController.class.getSimpleName();

    /**
     * Reused list of every contact except this device; cleared and refilled by updateContacts and
     * handed to uiUpdateContacts, which copies it into its own sorted list.
     */
    private List<Contact> mContacts;
    /**
     * Single instance updated in place by copyFrom and the status setters; uiUpdateContacts keeps
     * this same reference, so its later status reads see these changes.
     */
    private Contact mMyself;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContacts = new ArrayList<>();
        mMyself = new Contact();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registering here and unregistering in onDetach means events keep arriving while the
        // fragment is paused.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only channel 0, meaning all contacts, is ever loaded here; updateContacts ignores -1.
        updateContacts(0);
        uiUpdateContacts(mMyself, mContacts);
        // Posted on every resume, after the contact list has been drawn, with no payload.
        EventBus.getDefault().post(new EvtB_ActivityIsReady(null));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop : ");
        super.onStop();
    }

    /**
     * Sticky, so the most recent EvtB_Talking is delivered again when this subscriber registers;
     * messages other than the two talk strings are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(EvtB_Talking eventBusEvent){
        if (eventBusEvent.getMsg().equals("EVT_TALK_ON")) {
            uiSetTalkState(true);
            Log.d(TAG, "onEvent : EvtB_Talking.EVT_TALK_ON");
        } else if (eventBusEvent.getMsg().equals("EVT_TALK_OFF")) {
            uiSetTalkState(false);
            Log.d(TAG, "onEvent : EvtB_Talking.EVT_TALK_OFF");
        }
    }

    @Subscribe
    public void onEvent(EvtB_UsersStateChanged eventBusEvent) {
        updateContacts(0);
        uiUpdateContacts(mMyself, mContacts);
    }

    @Subscribe
    public void onEvent(EvtB_VoipConnected ev) {
        // If the reload finds no database entry for this device, this online state is what the
        // header shows.
        mMyself.setVoipUserState(Contact.STATUS_ONLINE);
        updateContacts(0);
        uiUpdateContacts(mMyself, mContacts);
    }

    @Subscribe
    public void onEvent(EvtB_VoipDisconnected ev) {
        // Unlike the other handlers this does not reread the database; it only redraws the current
        // lists with self marked disconnected.
        mMyself.setVoipUserState(Contact.STATUS_DISCONNECTED);
        uiUpdateContacts(mMyself, mContacts);
    }

    @Override
    protected void talkRequest(boolean state) {
        // state is the value the talk button has already switched to in ContactsUi.
        EventBus.getDefault().post(new EvtB_TalkRequest(state));
    }

    @Override
    protected void channelSelected(String channel) {

        if (!channel.isEmpty()) {
            // Saved before posting so the channel name read back from AppPreferences for the event
            // is the new one; ContactsUi always clamps to a number from 1 to 99, so it does not
            // pass an empty string.
            AppPreferences.setMyChannelName(channel);
            // Notify the selection of the new channel

                EventBus.getDefault().post(new EvtB_ChannelSelected(AppPreferences.getVoipServerId(), AppPreferences.getMyVoipContactName(), AppPreferences.getMyRootChannelId(), AppPreferences.getMyChannelName(), true));
        }
    }

    /**
     * Rebuilds mContacts from the database for the given channel, 0 for all. The entry whose license matches
     * this device's serial number is copied into mMyself instead of the list, so it never appears
     * twice. If no entry matches, mMyself keeps its previous values.
     */
    private void updateContacts(int channelId) {

        if (channelId == -1) return;

        DatabaseHandler db = new DatabaseHandler(getContext());
        mContacts.clear();

        // A null result leaves mContacts empty because it was cleared just above.
        List<Contact> contacts = db.getContactTable().getContacts(channelId);
        if (contacts != null) {

            for (Contact contact : contacts) {

                // Get channel name
                Channel contactChannel = db.getChannelTable().getChannel(contact.getVoipUserChannelId());
                // Contacts whose channel is not in the channel table keep whatever channel name
                // they already had.
                if (contactChannel != null) {
                    contact.setVoipChannelName(contactChannel.getName());
                }

                // Keep myself apart from the other contacts
                if (contact.getLicense().equals(AppPreferences.getMySerialNumber())) {
                    mMyself.copyFrom(contact);
                } else {
                    mContacts.add(contact);
                }
            }
        }
        db.close();
    }
}
