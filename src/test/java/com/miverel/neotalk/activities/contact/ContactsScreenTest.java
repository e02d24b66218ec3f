/*
 * Drives the main screen of a fully started app on a live voice server and checks what the
 * contacts list, the channel field, the talk button and the status line show. Each test first
 * calls start, which runs the whole voice start and waits for the status line to read Connected.
 * Every helper reads from mHost and mMain, which start sets. Extra voice clients a test opens go
 * into mClients, and end disconnects them together with the app's own voice service after each
 * test. The rows helper lays the contacts list out by hand and turns each row into a
 * name|channel|badge string, so list positions can be compared with indexOf.
 */
package com.miverel.neotalk.activities.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miverel.neojumblelibrary.JumbleService;
import com.miverel.neotalk.Host;
import com.miverel.neotalk.R;
import com.miverel.neotalk.activities.MainActivity;
import com.miverel.neotalk.app.AppPreferences;
import com.miverel.neotalk.db.DatabaseHandler;
import com.miverel.neotalk.eventbus.EvtB_TalkRequest;
import com.miverel.neotalk.eventbus.EvtB_Talking;
import com.miverel.neotalk.services.main.MainService;
import com.miverel.neotalk.voip.PlumbleService;
import com.miverel.neotalk.voip.VoiceStart;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Contacts screen, change of channel, talk button, status when dropped; murmurd + voicews run. */
@RunWith(RobolectricTestRunner.class)
public class ContactsScreenTest
{
    /**
     * Harness of the running app, set by start; if a test fails before start it stays null, and
     * VoiceStart.end skips it.
     */
    private Host mHost;
    /**
     * The main screen on top once the voice start is done; every text lookup reads its views from
     * here.
     */
    private MainActivity mMain;
    /**
     * Voice clients opened beside the app; they are kept here so that none stays connected to the
     * voice server after its test.
     */
    private final List<JumbleService> mClients = new ArrayList<>();

    @After
    public void end()
    {
        // The extra clients are disconnected first, then the app's own voice connection; an empty
        // list just moves on.
        for (JumbleService client : mClients)
            client.disconnect();
        VoiceStart.end(mHost);
    }

    private void start()
    {
        // Runs the registered startup, LicenceOk and the certificate trust up to MainActivity,
        // with ME as the voice name.
        mHost = VoiceStart.started(VoiceStart.ME);
        mMain = mHost.top(MainActivity.class);
        // Fails the test if the status line does not read Connected within the 10000 wait.
        assertTrue(mHost.runUntil(() -> text(R.id.tv_status).equals("Connected"), 10000));
    }

    /**
     * Reads a text view of the main screen by id; an id missing from the screen or a view that is
     * not a TextView throws.
     */
    private String text(int pId)
    {
        return ((TextView) mMain.findViewById(pId)).getText().toString();
    }

    /** Each listed contact as "name|channel|badge colour", top to bottom. */
    static List<String> rows(Activity pActivity)
    {
        RecyclerView list = pActivity.findViewById(R.id.contacts_list);
        // Measuring and laying out here makes the RecyclerView bind its rows now; only rows that
        // fit in the 4000-pixel height become children and are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
        {
            TextView channel = list.getChildAt(i).findViewById(R.id.tv_channel);
            // The badge colour comes from the drawable resource the channel background was created
            // from: circle_orange gives orange, any other resource reads as purple.
            boolean orange = shadowOf(channel.getBackground()).getCreatedFromResId() == R.drawable.circle_orange;
            // For example, a contact in channel 1 with the orange badge gives name|1|orange, and a
            // contact with no channel gives name|-|purple.
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText() + "|" + channel.getText() + "|" + (orange ? "orange" : "purple"));
        }
        return rows;
    }

    @Test
    public void contactsScreenShowsMeAndPutsAContactWhoConnectsFirst()
    {
        start();
        assertEquals(VoiceStart.ME_NAME, text(R.id.tv_name));
        // Waits for the app's own channel field to show 1 after connecting.
        assertTrue(mHost.runUntil(() -> text(R.id.tv_channel).equals("1"), 10000));
        // The same contact as it should look offline (no channel, purple badge) and once it is in
        // channel 1 (orange badge).
        String offline = VoiceStart.OTHER_NAME + "|-|purple", online = VoiceStart.OTHER_NAME + "|1|orange";
        // Before the other client connects, that contact sits below another offline contact.
        assertTrue(rows(mMain).indexOf(offline) > rows(mMain).indexOf("Bruno Petit|-|purple"));

        JumbleService other = VoiceStart.client(mHost, VoiceStart.OTHER, new ArrayList<>());
        mClients.add(other);
        // The second client joins the channel stored locally as 1, using that channel's
        // voice-server id.
        other.getSession().joinChannel(new DatabaseHandler(mHost.app).getChannel("1").getId());

        // Connected contacts come before the others.
        assertTrue(mHost.runUntil(() -> rows(mMain).contains(online), 15000));
        // Once connected, the contact ranks above the offline contact it was below.
        assertTrue(rows(mMain).indexOf(online) < rows(mMain).indexOf("Bruno Petit|-|purple"));

        // Gone from the voice server: back among the offline contacts.
        other.disconnect();
        // When the other client leaves, its row goes back to no channel and the purple badge.
        assertTrue(mHost.runUntil(() -> rows(mMain).contains(offline), 15000));
    }

    @Test
    public void typedChannelNumberMovesMeThereWithControlsLockedUntilMoved()
    {
        start();
        // A channel number the voice server does not have yet: it is created, then joined.
        DatabaseHandler db = new DatabaseHandler(mHost.app);
        // Counts up from 2 until getChannel returns null; for example, with channels 2 and 3
        // stored it picks 4.
        int number = 2;
        while (db.getChannel(String.valueOf(number)) != null)
            number++;
        String channel = String.valueOf(number);

        EditText field = mMain.findViewById(R.id.channel_number);
        // Focus and text reach the field as they would from a user typing.
        field.requestFocus();
        field.setText(channel);
        // Advances the main looper 2100 ms so the work posted after the typing runs; by then the +
        // control must be locked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertFalse(mMain.findViewById(R.id.tv_channel_plus).isClickable());

        // The + control becomes clickable again when the move is over; the channel is then saved
        // as the user's own and shown.
        assertTrue(mHost.runUntil(() -> mMain.findViewById(R.id.tv_channel_plus).isClickable(), 10000));
        assertEquals(channel, AppPreferences.getMyChannelName());
        assertTrue(mHost.runUntil(() -> text(R.id.tv_channel).equals(channel), 15000));

        // Leave the voice server as it was.
        VoiceStart.voipCall(mHost, r -> mHost.service(MainService.class, null).getVoipServer().removeChannel(r, 1, db.getChannel(channel).getId()));
    }

    @Test
    public void talkButtonSwitchesTransmissionAndItsIconFollowsTheTalkState()
    {
        start();
        // The app's voice service reports whether sound is being sent.
        PlumbleService plumble = mHost.service(PlumbleService.class, null);
        ImageButton talk = mMain.findViewById(R.id.btn_talk);

        talk.performClick();
        // Lets the harness run the work the click posted before the checks.
        mHost.step();
        assertTrue(plumble.isTalking());
        // The sticky EvtB_Talking event keeps the last talk state; after the click it must read
        // EVT_TALK_ON.
        assertEquals("EVT_TALK_ON", EventBus.getDefault().getStickyEvent(EvtB_Talking.class).getMsg());
        // The icon is identified by the drawable resource it was created from.
        assertEquals(R.drawable.ic_mic_white_24dp, shadowOf(talk.getDrawable()).getCreatedFromResId());

        // Talk stopped elsewhere (e.g. the PTT key): the button follows.
        EventBus.getDefault().post(new EvtB_TalkRequest(false));
        mHost.step();
        // A talk request of false posted on the default EventBus must stop sending and bring back
        // the mic-off icon.
        assertFalse(plumble.isTalking());
        assertEquals(R.drawable.ic_mic_off_white_24dp, shadowOf(talk.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void droppedByTheVoiceServerShowsNotConnected()
    {
        start();
        // The same user connecting from another device: the server drops this one.
        mClients.add(VoiceStart.client(mHost, VoiceStart.ME, new ArrayList<>()));

        // Waits for the status line to read Not connected after the second login under the same
        // name.
        assertTrue(mHost.runUntil(() -> text(R.id.tv_status).equals("Not connected"), 15000));
        // The voice service itself must report no connection, not only the screen.
        assertFalse(mHost.service(PlumbleService.class, null).isConnectionEstablished());
    }
}
