/*
 * Calls each method of NeoVoipServer against the running voice web service and checks the Bundle
 * each answer carries. setUp stores the voice host and web-service port 8090 in the app settings
 * before NeoVoipServer is built. The call helper waits through VoiceStart.voipCall for one answer,
 * data or error. The first test names its channels with System.nanoTime so runs do not collide,
 * and removes them at the end. It also opens a second Mumble client to have a user to move and
 * message, and end disconnects that client.
 */
package com.miverel.neotalk.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.miverel.neojumblelibrary.JumbleService;
import com.miverel.neotalk.Host;
import com.miverel.neotalk.app.AppPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** NeoVoipServer's calls of the voice web service, carried out on murmurd. */
@RunWith(RobolectricTestRunner.class)
public class NeoVoipServerTest
{
    private Host mHost;
    private NeoVoipServer mVoip;
    /**
     * Set only by the first test; end checks it for null.
     */
    private JumbleService mClient;

    @Before
    public void setUp()
    {
        mHost = new Host();
        AppPreferences.setVoipServerHost("voice.example");
        AppPreferences.setVoipServerWsPort(8090);
        mVoip = new NeoVoipServer(mHost.app);
    }

    @After
    public void end()
    {
        if (mClient != null)
            mClient.disconnect();
    }

    private Bundle call(Consumer<NeoVoipServer.Receiver> pCall)
    {
        return VoiceStart.voipCall(mHost, pCall);
    }

    @Test
    public void everyCallIsCarriedOutOnTheVoiceServer() throws Exception
    {
        // The version must be three dot-separated numbers.
        assertTrue(call(r -> mVoip.getVersion(r)).getString("Version").matches("\\d+\\.\\d+\\.\\d+"));
        // Server 1 comes first in the list, and every later call uses that id.
        assertEquals(1, new JSONArray(call(r -> mVoip.getAllServers(r)).getString("Servers")).getJSONObject(0).getInt("id"));
        assertEquals("true", call(r -> mVoip.isServerRunning(r, 1)).getString("ServerStatus"));
        // The first channel listed under the root channel's name is that channel itself, whose id
        // becomes the parent of the new one.
        JSONObject acme = new JSONArray(call(r -> mVoip.getChannels(r, 1, "Acme")).getString("Channels")).getJSONObject(0);
        assertEquals("Acme", acme.getString("name"));
        int acmeId = acme.getInt("id");

        String name = "test-" + System.nanoTime();
        // addChannel answers with the new channel's id, which the lookup by path must give back.
        int id = call(r -> mVoip.addChannel(r, 1, acmeId, name)).getInt("ChannelId");
        assertEquals(id, new JSONObject(call(r -> mVoip.getChannel(r, 1, "Acme", name)).getString("Channel")).getInt("id"));

        List<String> messages = new ArrayList<>();
        mClient = VoiceStart.client(mHost, VoiceStart.OTHER, messages);
        // Moves the other client by its name into the new channel; the result is the text true.
        assertEquals("true", call(r -> mVoip.moveUser(r, 1, VoiceStart.OTHER, "Acme", name, false)).getString("MoveUserResult"));
        JSONObject user = new JSONArray(call(r -> mVoip.getUsers(r, 1, id)).getString("Users")).getJSONObject(0);
        assertEquals(VoiceStart.OTHER, user.getString("name"));
        assertEquals(name, user.getString("channelName"));
        // Looking users up by channel path gives the same JSON as looking them up by channel id.
        assertEquals(user.toString(), new JSONArray(call(r -> mVoip.getUsers(r, 1, "Acme", name)).getString("Users")).getJSONObject(0).toString());
        // The quotes around OTHER make the check match the whole name.
        assertTrue(call(r -> mVoip.getAllUsersUnderChannel(r, 1, "Root", "Acme")).getString("UsersUnderChannel").contains("\"" + VoiceStart.OTHER + "\""));

        int session = user.getInt("session");
        assertEquals("true", call(r -> mVoip.sendMessage(r, 1, session, "hello <b>there</b>")).getString("SendMessageResult"));
        // The message reaches the other client with its HTML tags unchanged.
        assertTrue(mHost.runUntil(() -> messages.contains("hello <b>there</b>"), 10000));
        assertEquals("true", call(r -> mVoip.moveUserById(r, 1, session, acmeId)).getString("MoveUserResult"));
        assertEquals(acmeId, new JSONObject(call(r -> mVoip.getUser(r, 1, VoiceStart.OTHER)).getString("User")).getInt("channel"));

        assertEquals("true", call(r -> mVoip.removeChannel(r, 1, id)).getString("RemoveChannelResult"));
        // Once the channel is removed, its lookup fails with the plain System error.
        assertEquals("System error", call(r -> mVoip.getChannel(r, 1, "Acme", name)).getString("Error"));
        // addChannels takes comma-joined names and answers with one id per name; each is removed
        // so the server is left as it was.
        JSONArray added = new JSONArray(call(r -> mVoip.addChannels(r, 1, name + "-a," + name + "-b")).getString("AddChannelsResult"));
        assertEquals(2, added.length());
        for (int i = 0; i < added.length(); i++)
        {
            int addedId = added.getInt(i);
            call(r -> mVoip.removeChannel(r, 1, addedId));
        }
    }

    @Test
    public void aFaultOfTheVoiceServerReachesTheCallerAsItsFaultstring()
    {
        // The server's fault text comes back under Error and names the missing channel or user.
        assertEquals("Unknown channel: Acme/no-such-channel", call(r -> mVoip.getUsers(r, 1, "Acme", "no-such-channel")).getString("Error"));
        assertEquals("Unknown user: nobody", call(r -> mVoip.moveUser(r, 1, "nobody", "Acme", "1", true)).getString("Error"));
        // Calls without the fault reading keep a plain message.
        assertEquals("System error", call(r -> mVoip.getUser(r, 1, "nobody")).getString("Error"));
    }
}
