/*
 * Abstract contacts screen that builds and drives the views: a header for the device's own contact
 * and status, a channel selector made of an edit field with minus and plus buttons, a sorted
 * contacts list and a talk button. A subclass feeds it data through uiUpdateContacts and
 * uiSetTalkState and receives user actions through the talkRequest and channelSelected hooks.
 * Channel edits are debounced by timers, clamped to 1..99, and lock the selector until an
 * EvtB_UserMoved event unlocks it. initUi runs from onCreateView, so the update methods need the
 * view to exist, and the EvtB_UserMoved subscriber only receives events once a subclass registers
 * with EventBus.
 */
package com.miverel.neotalk.activities.contact;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miverel.neotalk.R;
import com.miverel.neotalk.app.AppPreferences;
import com.miverel.neotalk.eventbus.EvtB_UserMoved;
import com.miverel.neotalk.models.Contact;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public abstract class ContactsUi extends Fragment {

    /**
     * Values accepted by uiSetStatus; STATE_PROGRESS has no case there and leaves the display
     * unchanged.
     */
    public static final int STATE_DISCONNECTED = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_PROGRESS = 3;

    private View mUiRootView;

    /**
     * Owned here and handed to the adapter once; sortContactsList rewrites it in place so the
     * adapter's reference stays valid.
     */
    private List<Contact> mUiContactsList;
    /**
     * Shares the subclass's object passed to uiUpdateContacts; uiSetStatus reads its channel name.
     */
    private Contact mMyself;

    private TextView mUiContactName;
    private TextView mUiStatusText;
    private TextView mUiStatusLed;

    private EditText mUiChannelTextField;
    private CountDownTimer mUiMinusPlusCountDownTimer;
    private TextView mUiMinus;
    private TextView mUiPlus;

    private LinearLayoutManager mUiContactsListViewManager;
    private RecyclerView mUiUsersListView;
    private ContactsListAdapter mUiContactsListViewAdapter;

    private ImageButton mUiBtnTalk;

    /**
     * Local talk state toggled by the button and overwritten by uiSetTalkState.
     */
    private boolean mUiTalkStatus;

    public ContactsUi() {
        // Required empty public constructor
        mUiContactsList = new ArrayList<>();
        mUiTalkStatus = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // GUI item initialization
        initUi(inflater, container);

        return mUiRootView;
    }

    /**
     * Before initUi has found the button this does nothing, not even store the state.
     */
    public void uiSetTalkState(boolean talk) {
        if (mUiBtnTalk != null) {
            mUiTalkStatus = talk;

            if (mUiTalkStatus && mUiBtnTalk != null) {
                mUiBtnTalk.setImageDrawable(AppCompatResources.getDrawable(getActivity(), R.drawable.ic_mic_white_24dp));
                mUiBtnTalk.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.microphone_on_background));
            } else {
                mUiBtnTalk.setImageDrawable(AppCompatResources.getDrawable(getActivity(), R.drawable.ic_mic_off_white_24dp));
                mUiBtnTalk.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.microphone_off_background));
            }
        }
    }

    /**
     * Unlocks the three controls that setChannel locks; it touches the views, so it needs
     * onCreateView to have run.
     */
    @Subscribe
    public void onEvent(EvtB_UserMoved evt) {
        mUiChannelTextField.setClickable(true);
        mUiMinus.setClickable(true);
        mUiPlus.setClickable(true);
    }

    /**
     * Needs the views from initUi. A null me leaves the header alone, and a null list leaves the
     * displayed list alone.
     */
    protected void uiUpdateContacts(Contact me, List<Contact> contacts) {

        if (me != null) {
            // Update me
            mMyself = me;

            mUiContactName.setText(mMyself.getName());

            int state = mMyself.getVoipUserState();
            // Any other state leaves the status display unchanged.
            if (state == Contact.STATUS_ONLINE) {
                uiSetStatus(STATE_CONNECTED);
            } else if (state == Contact.STATUS_DISCONNECTED) {
                uiSetStatus(STATE_DISCONNECTED);
            }
        }

        if (contacts != null) {
            // First sort the contacts list
            sortContactsList(contacts, mUiContactsList);
            // A full refresh is used because the whole list was rebuilt.
            mUiContactsListViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Receives the state the button has just switched to.
     */
    protected void talkRequest(boolean talkRequestState) {
        // Overridden by subclasses
    }

    protected void channelSelected(String channel) {
        //nothing to do here
    }

    private void initUi(LayoutInflater inflater, ViewGroup container) {
        // Inflate the layout for this fragment
        mUiRootView = inflater.inflate(R.layout.fragment_contacts, container, false);

        // This Contact
        mUiContactName = mUiRootView.findViewById(R.id.tv_name);

        mUiStatusText = mUiRootView.findViewById(R.id.tv_status);

        // The status LED is the tv_channel view: its circle color shows the state, and its text
        // shows the own channel name when connected.
        mUiStatusLed   = mUiRootView.findViewById(R.id.tv_channel);

        mUiChannelTextField = mUiRootView.findViewById(R.id.channel_number);
        mUiChannelTextField.setText(AppPreferences.getMyChannelName());
        mUiChannelTextField.addTextChangedListener(new TextWatcher() {

            // Debounce: every focused edit restarts this 2 s timer, so it fires once 2 s after the
            // last keystroke; typing 1 then 2 quickly gives a single setChannel("12").
            private CountDownTimer countDownTimer = new CountDownTimer(2000, 1000) {

                @Override
                public void onTick(long remaining) {
                }

                @Override
                public void onFinish() {
                    // Focus is dropped before the field may be set to 1 below, so that setText
                    // fails the isFocused check and does not restart the timer.
                    mUiChannelTextField.clearFocus();

                    InputMethodManager inputManager = (InputMethodManager) mUiRootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(mUiRootView.getWindowToken(), 0);

                    String channelName = mUiChannelTextField.getText().toString();
                    if (channelName.isEmpty()) {
                        channelName = "1";
                        mUiChannelTextField.setText("1");
                    }
                    setChannel(channelName);
                }
            };

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text set by code while the field is not focused, such as by the minus and plus
                // buttons, does not start this timer.
                if (mUiChannelTextField.isFocused()) {
                    countDownTimer.cancel();
                    countDownTimer.start();
                }
            }
        });

        // Shared by the minus and plus buttons and restarted on each click, so a burst of clicks
        // sends one channel; from 5, three quick plus clicks show 8 and setChannel("8") runs about
        // 1 s after the last.
        mUiMinusPlusCountDownTimer = new CountDownTimer(1000, 500) {

            @Override
            public void onTick(long remaining) {
            }

            @Override
            public void onFinish() {
                String channelName = mUiChannelTextField.getText().toString();
                if (channelName.isEmpty()) {
                    channelName = "1";
                    mUiChannelTextField.setText("1");
                }
                setChannel(channelName);
            }
        };

        mUiMinus = mUiRootView.findViewById(R.id.tv_channel_minus);
        mUiMinus.setCursorVisible(false);
        mUiMinus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String name = mUiChannelTextField.getText().toString();
                // An empty field counts as 1, so minus leaves it at 1; the result is never below
                // 1. Non-numeric text is logged and left as it is.
                int value;
                try {
                    value = Integer.parseInt(name.isEmpty() ? "1" : name) - 1;
                } catch(NumberFormatException e) {
                    e.printStackTrace();
                    return;
                }
                String str = Integer.toString(value < 1 ? 1 : value);

                mUiChannelTextField.setText(str);

                mUiMinusPlusCountDownTimer.cancel();
                mUiMinusPlusCountDownTimer.start();
            }
        });

        mUiPlus = mUiRootView.findViewById(R.id.tv_channel_plus);
        mUiPlus.setCursorVisible(false);
        mUiPlus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String name = mUiChannelTextField.getText().toString();
                // An empty field counts as 0, so plus gives 1. The result is capped at 99, and
                // non-numeric text is logged and left as it is.
                int value;
                try {
                    value = Integer.parseInt(name.isEmpty() ? "0" : name) + 1;
                } catch(NumberFormatException e) {
                    e.printStackTrace();
                    return;
                }
                String str = Integer.toString(value > 99 ? 99 : value);

                mUiChannelTextField.setText(str);

                mUiMinusPlusCountDownTimer.cancel();
                mUiMinusPlusCountDownTimer.start();
            }
        });

        // Contacts List
        mUiUsersListView = mUiRootView.findViewById(R.id.contacts_list);

        // Use LinearLayout to layout the remote users list
        mUiContactsListViewManager = new LinearLayoutManager(getActivity());
        mUiUsersListView.setLayoutManager(mUiContactsListViewManager);

        // Placeholder until the first uiUpdateContacts call, so uiSetStatus has a contact to read.
        if (mMyself == null) {
            mMyself = new Contact();
        }

        // Built without a listener and bound to mUiContactsList, which uiUpdateContacts later
        // fills.
        mUiContactsListViewAdapter = new ContactsListAdapter(mUiContactsList);
        mUiUsersListView.setAdapter(mUiContactsListViewAdapter);

        mUiBtnTalk = mUiRootView.findViewById(R.id.btn_talk);

        // The button flips its look at once and only then tells the subclass; a later
        // uiSetTalkState call can overwrite the state.
        mUiBtnTalk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uiSetTalkState(!mUiTalkStatus);
                talkRequest(mUiTalkStatus);
            }
        });
    }

    /**
     * Unknown states, STATE_PROGRESS included, change nothing; connected shows the own channel
     * name inside the LED.
     */
    protected void uiSetStatus(int state) {

        switch(state) {
            case STATE_DISCONNECTED:
                mUiStatusText.setText(getActivity().getString(R.string.status_not_connected));
                mUiStatusLed.setBackgroundResource(R.drawable.circle_purple);
                mUiStatusLed.setText("");
                break;
            case STATE_CONNECTED:
                mUiStatusText.setText(getActivity().getString(R.string.status_connected));
                mUiStatusLed.setBackgroundResource(R.drawable.circle_orange);
                mUiStatusLed.setText(mMyself.getVoipChannelName());
                break;
            default:
                break;
        }
    }

    /**
     * Final step of every channel change from the field and the buttons. A value that fails to
     * parse is only logged and neither locks the controls nor notifies the subclass.
     */
    private void setChannel(String textChannelName) {
        String str = textChannelName.isEmpty() ? "1" : textChannelName;

        try {
            int value = Integer.parseInt(str);
            // Clamped to 1..99 and reformatted: "150" becomes 99, "0" becomes 1 and "007" becomes
            // 7.
            value = value < 1 ? 1 : (value > 99 ? 99 : value);
            str = Integer.toString(value);

            // Lock controls before switching all services to the specified channel
            mUiChannelTextField.setClickable(false);
            mUiMinus.setClickable(false);
            mUiPlus.setClickable(false);

            // Propagate to user interface and leave
            channelSelected(str);

        } catch(NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Contacts with a session id other than -1 come first, then the rest, each group sorted by
     * name; an online Zoe and an offline Al give Zoe, Al.
     */
    private void sortContactsList(List<Contact> contacts, List<Contact> outputContactsList) {
        // First create and sort two lists based on connected / disconnected states
        List<Contact> connected = new ArrayList<>();
        List<Contact> disconnected = new ArrayList<>();

        Iterator<Contact> iterator = contacts.iterator();

        while (iterator.hasNext()) {
            Contact contact = iterator.next();
            if (contact.getVoipUserSessionId() != -1) {
                connected.add(contact);
            } else {
                disconnected.add(contact);
            }
        }

        sortAlphabetically(connected);
        sortAlphabetically(disconnected);

        // Reset and update contacts list
        outputContactsList.clear();

        iterator = connected.iterator();

        while (iterator.hasNext()) {
            Contact contact = iterator.next();
            outputContactsList.add(contact);
        }

        iterator = disconnected.iterator();

        while (iterator.hasNext()) {
            Contact contact = iterator.next();
            outputContactsList.add(contact);
        }
    }

    /**
     * In-place exchange sort with n*(n-1)/2 comparisons, not stable. String.compareTo is
     * case-sensitive, so uppercase sorts first: "bob", "Al", "amy" becomes "Al", "amy", "bob".
     */
    private void sortAlphabetically(List<Contact> contacts) {

        for (int i = 0; i < contacts.size(); i++) {
            for (int j = i + 1; j < contacts.size(); j++) {
                if (contacts.get(i).getName().compareTo(contacts.get(j).getName()) > 0) {
                    Contact contact = contacts.get(i);
                    contacts.set(i, contacts.get(j));
                    contacts.set(j, contact);
                }
            }
        }
    }
}
