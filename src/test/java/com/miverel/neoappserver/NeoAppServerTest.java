/*
 * Tests that each NeoAppServer request ends in exactly one Receiver callback, reported by call as
 * "data: " or "error: " plus one bundle entry. The first test uses the registered phone identity
 * from VoiceStart. The second checks how refusals and odd answers are turned into error texts. The
 * third points a separate NeoAppServer at a local HttpServer whose reply text is swapped between
 * calls. The last switches the JVM's default time zone around one registration check.
 */
package com.miverel.neoappserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.miverel.neoappserver.models.LicenceInformation;
import com.miverel.neoappserver.models.ServerInformation;
import com.miverel.neotalk.Host;
import com.miverel.neotalk.models.Contact;
import com.miverel.neotalk.voip.VoiceStart;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** App server calls off the startup path, and how NeoAppServer reads refusals and failures. */
@RunWith(RobolectricTestRunner.class)
public class NeoAppServerTest
{
    private final Host mHost = new Host();
    /**
     * Host's constructor nulls NeoAppServer's static instance, so mHost must be built first;
     * otherwise getInstance could hand back the previous test's server.
     */
    private final NeoAppServer mServer = NeoAppServer.getInstance(mHost.app);

    /** The bundle of the one callback a request answers with: "data: " or "error: " first. */
    private String call(Consumer<NeoAppServer.Receiver> pRequest, String pKey)
    {
        // A one-element array, because the anonymous receiver cannot assign a local; null means no
        // callback has fired yet.
        String[] answer = {null};
        pRequest.accept(new NeoAppServer.Receiver()
        {
            @Override
            public void onDataReceived(Bundle pData)
            {
                // pKey picks which bundle entry is shown, so one helper serves every request type.
                answer[0] = "data: " + pData.getString(pKey);
            }

            @Override
            public void onErrorReceived(Bundle pError)
            {
                answer[0] = "error: " + pError.getString("Error");
            }
        });
        // Answers come on real threads and service starts wait for Host.step, so runUntil keeps
        // the host working; no callback within 20 s fails the test.
        assertTrue(mHost.runUntil(() -> answer[0] != null, 20000));
        return answer[0];
    }

    @Test
    public void participantsAccountAndRawCallsOfARegisteredPhone()
    {
        String uuid = VoiceStart.uuid(mHost);
        mServer.setImei(uuid);
        mServer.setSerialNumber(VoiceStart.ME);

        String participants = call(mServer::askForAllParticipants, "FilAllParticipants");
        // The "data: " prefix is cut off before the text is parsed as contacts.
        List<Contact> contacts = Contact.extract(participants.substring("data: ".length()));
        assertEquals(6, contacts.size());
        assertEquals(VoiceStart.ME, contacts.get(0).getLicense());
        assertEquals(VoiceStart.ME_NAME, contacts.get(0).getName());

        assertEquals("data: ACME-001", call(mServer::getAccount, "GetAccount"));

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("sIMEI", uuid);
        // The expected value is the answer text followed by a comma and the phone's serial.
        assertEquals("data: a1.vendor.example," + VoiceStart.ME, call(r -> mServer.wsOutdoor(r, "DEVICE_GetServer", parameters), "WS_Outdoor"));
    }

    @Test
    public void refusalsAndOddAnswersReachTheErrorCallback()
    {
        // An answer without "address,serial".
        assertEquals("error: Bad response", call(r -> mServer.askForServerAddress(r, "no-such-uuid"), "ServerAddress"));
        // A text answer starting with ERROR.
        assertEquals("error: Response with error", call(mServer::askForAllParticipants, "FilAllParticipants"));
        // JSON answers with a Status other than OK carry the server's Message.
        mServer.setSerialNumber("MA9999999");
        // MA9999999 is an unregistered serial, so the JSON answer carries a non-OK Status and its
        // Message.
        assertEquals("error: Unknown serial", call(mServer::getAccount, "GetAccount"));
        ServerInformation information = new ServerInformation();
        assertEquals("error: Unknown serial", call(r -> mServer.getServerInformation(r, information), "ServerInformation"));
        // A refused answer leaves the passed ServerInformation untouched, so its port keeps the
        // default 0.
        assertEquals(0, information.getMumbleServerPort());
        // A SOAP fault after the token is a failure, not an empty answer.
        assertTrue(call(r -> mServer.wsOutdoor(r, "NO_SUCH_FUNCTION", new HashMap<String, String>()), "WS_Outdoor").startsWith("error: "));
    }

    @Test
    public void malformedRepliesReachTheErrorCallback() throws Exception
    {
        // An app server answering every call, the token request included, with the same text.
        String[] reply = {""};
        // Port 0 lets the system pick a free port; backlog 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // reply[0] is read on each request, so changing it between calls changes the next
            // answer, the token request included.
            byte[] body = ("<E:Envelope xmlns:E=\"http://schemas.xmlsoap.org/soap/envelope/\"><E:Body><R><r>" + reply[0]
                    + "</r></R></E:Body></E:Envelope>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try
        {
            // Built directly rather than through getInstance so this server targets the local
            // port.
            NeoAppServer appServer = new NeoAppServer(mHost.app, "localhost:" + server.getAddress().getPort(), "NEOTALK");
            // "port" is not a number, so reading MumbleServerPort fails even though Status is OK.
            reply[0] = "{\"Status\":\"OK\",\"Result\":{\"MumbleServerPort\":\"port\"}}";
            assertEquals("error: Json malformed", call(r -> appServer.getServerInformation(r, new ServerInformation()), "ServerInformation"));
            // A licence without name and phone is listed; a reply cut short is an error.
            ArrayList<LicenceInformation> licences = new ArrayList<>();
            reply[0] = "{\"Status\":\"OK\",\"Results\":[{\"Serial\":\"MA0000001\"}]}";
            assertTrue(call(r -> appServer.getLicencesInformation(r, licences), "LicencesInformation").startsWith("data: "));
            assertEquals("MA0000001", licences.get(0).getSerial());
            // The object is never closed, so parsing fails.
            reply[0] = "{\"Status\":\"OK\"";
            assertEquals("error: Json malformed", call(r -> appServer.getLicencesInformation(r, licences), "LicencesInformation"));
        }
        finally
        {
            // stop(0) closes at once without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void aPhoneInAHalfHourTimeZoneGetsAToken()
    {
        // The default zone is JVM-wide, so it is saved here and restored in finally for the tests
        // that follow.
        TimeZone zone = TimeZone.getDefault();
        // Kolkata is offset by five and a half hours, not a whole number of hours.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try
        {
            assertEquals("data: " + VoiceStart.ME, call(r -> mServer.appCheckRegistration(r, "0033612345678"), "SerialNumber"));
        }
        finally
        {
            TimeZone.setDefault(zone);
        }
    }
}
