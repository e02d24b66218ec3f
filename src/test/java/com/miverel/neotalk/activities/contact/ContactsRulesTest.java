/*
 * Checks contact-screen rules on data written straight into DatabaseHandler and AppPreferences
 * before MainActivity launches. The ordering test reads the list through ContactsScreenTest.rows
 * as name|channel|colour strings. The channel test registers Selections on EventBus to catch each
 * EvtB_ChannelSelected event, while the plus, minus and typed-number paths are driven on the
 * looper clock.
 */
package com.miverel.neotalk.activities.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.miverel.neotalk.Host;
import com.miverel.neotalk.R;
import com.miverel.neotalk.activities.MainActivity;
import com.miverel.neotalk.app.AppPreferences;
import com.miverel.neotalk.db.DatabaseHandler;
import com.miverel.neotalk.eventbus.EvtB_ChannelSelected;
import com.miverel.neotalk.eventbus.EvtB_UserMoved;
import com.miverel.neotalk.models.Channel;
import com.miverel.neotalk.models.Contact;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of the contacts screen on a stored state, no server. */
@RunWith(RobolectricTestRunner.class)
public class ContactsRulesTest
{
    public static class Selections
    {
        final List<String> mChannels = new ArrayList<>();

        @Subscribe
        public void onEvent(EvtB_ChannelSelected pEvent)
        {
            mChannels.add(pEvent.getChannelName());
        }
    }

    /**
     * Session and channel ids of -1 mean the contact is in no session or channel.
     */
    private static Contact contact(String pLicence, String pName, int pSession, int pChannel, int pState)
    {
        Contact contact = new Contact(pName, "");
        contact.setLicense(pLicence);
        contact.setVoipUserSessionId(pSession);
        contact.setVoipUserChannelId(pChannel);
        contact.setVoipUserState(pState);
        return contact;
    }

    @Test
    public void connectedContactsComeFirstThenEachGroupByName()
    {
        Host host = new Host();
        // This serial matches the "Me" contact, which is then shown in the header rather than in
        // the list.
        AppPreferences.setMySerialNumber("MA0000001");
        DatabaseHandler db = new DatabaseHandler(host.app);
        Channel seven = new Channel();
        seven.setId(7);
        seven.setName("7");
        db.addChannel(seven);
        db.addContact(contact("MA0000001", "Me", 3, 7, Contact.STATUS_ONLINE));
        db.addContact(contact("MA0000011", "zoe", 5, 7, Contact.STATUS_ONLINE));
        db.addContact(contact("MA0000012", "Bob", -1, -1, Contact.STATUS_UNKNOWN));
        db.addContact(contact("MA0000013", "Al", 9, 7, Contact.STATUS_ONLINE));
        db.addContact(contact("MA0000014", "Cy", -1, 7, Contact.STATUS_DISCONNECTED));

        MainActivity main = host.launch(MainActivity.class, null);
        host.step();

        // Al and zoe are online on channel 7, so they come first in name order and show orange.
        // Bob, with no channel ("-"), and Cy, disconnected, follow in name order and show purple.
        assertEquals(Arrays.asList("Al|7|orange", "zoe|7|orange", "Bob|-|purple", "Cy|7|purple"), ContactsScreenTest.rows(main));
        assertEquals("Me", ((TextView) main.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("Connected", ((TextView) main.findViewById(R.id.tv_status)).getText().toString());
        assertEquals("7", ((TextView) main.findViewById(R.id.tv_channel)).getText().toString());
    }

    @Test
    public void channelNumberIsDebouncedAndKeptWithin1To99()
    {
        Host host = new Host();
        // Starts one below the 99 limit.
        AppPreferences.setMyChannelName("98");
        MainActivity main = host.launch(MainActivity.class, null);
        Selections selections = new Selections();
        EventBus.getDefault().register(selections);
        EditText field = main.findViewById(R.id.channel_number);
        TextView plus = main.findViewById(R.id.tv_channel_plus);

        // Taps within 1 s make one change; plus stops at 99.
        plus.performClick();
        plus.performClick();
        plus.performClick();
        // Three taps from 98 give 99 and then stay at 99.
        assertEquals("99", field.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        // Nothing is selected at 900 ms; the single selection has been sent by 1100 ms.
        assertTrue(selections.mChannels.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Arrays.asList("99"), selections.mChannels);
        assertEquals("99", AppPreferences.getMyChannelName());
        // After a selection, plus stays disabled until EvtB_UserMoved arrives.
        assertFalse(plus.isClickable());
        EventBus.getDefault().post(new EvtB_UserMoved());
        assertTrue(plus.isClickable());

        // A typed number waits 2 s after the last key; 0 becomes channel 1.
        field.requestFocus();
        field.setText("0");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        // At 1.9 s after the edit nothing new has been sent; by 2.1 s channel 1 is selected.
        assertEquals(1, selections.mChannels.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(Arrays.asList("99", "1"), selections.mChannels);

        // Minus never goes below 1.
        main.findViewById(R.id.tv_channel_minus).performClick();
        assertEquals("1", field.getText().toString());

        // Text that is no number (a stored channel name) is left as it is by minus and plus.
        field.setText("Ac");
        main.findViewById(R.id.tv_channel_minus).performClick();
        plus.performClick();
        // Neither button parses "Ac" as a number, so both leave the text unchanged.
        assertEquals("Ac", field.getText().toString());
    }
}
