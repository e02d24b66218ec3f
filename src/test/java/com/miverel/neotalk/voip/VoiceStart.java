/*
 * Shared setup for the voice tests: it drives a registered startup up to the voice connection,
 * waits on the callback clients of the app server and the voice web service until they answer, and
 * opens extra Mumble clients on the same voice server. begin gets the uuid, starts SplashActivity
 * with the licence request held and sends LicenceOk. started goes on to accept the certificate
 * dialog and wait for MainActivity. appCall and voipCall give the call a receiver that keeps the
 * first answer, then run the harness until one arrives, so each returns data or error without a
 * callback. end disconnects the app's voice service.
 */
package com.miverel.neotalk.voip;

import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.miverel.neoappserver.NeoAppServer;
import com.miverel.neojumblelibrary.JumbleService;
import com.miverel.neojumblelibrary.model.IMessage;
import com.miverel.neojumblelibrary.model.Server;
import com.miverel.neojumblelibrary.util.JumbleObserver;
import com.miverel.neotalk.Host;
import com.miverel.neotalk.activities.MainActivity;
import com.miverel.neotalk.activities.SplashActivity;
import com.miverel.neotalk.app.AppPreferences;
import com.miverel.neotalk.services.main.MainService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test helper: a registered phone started up to the voice start behind the licence (the test
 * sends LicenceOk itself), and extra Mumble clients of the same server (murmurd + voicews run).
 */
public final class VoiceStart
{
    /** Licences of the app server's customer (stubs/appserver/data.json). */
    public static final String ME = "MA0000001", ME_NAME = "Alice Martin", OTHER = "MA0000006", OTHER_NAME = "Emma Blanc";
    /**
     * The phone under which ME registers and to which the registration SMS goes.
     */
    private static final String ME_PHONE = "0033612345678";

    private VoiceStart()
    {
    }

    /** Registered startup until the licence question, then LicenceOk: the voice start begins. */
    public static Host begin(String pVoipName)
    {
        Host host = new Host();
        AppPreferences.setNeoUuid(uuid(host));
        AppPreferences.setMyVoipContactName(pVoipName);
        AppPreferences.setMyCompanyChannelName("Root");
        host.grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.READ_PHONE_STATE);
        host.enableAccessibility();
        // Holding the request stops the startup at the licence question.
        host.holdLicence = true;
        host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // Waits until the request is held and the root channel name has been saved before
        // LicenceOk is sent.
        assertTrue(host.runUntil(() -> !host.heldLicenceRequests.isEmpty() && !AppPreferences.getMyRootChannelName().isEmpty(), 30000));
        host.service(MainService.class, null).smSendEvent(MainService.Events.LicenceOk);
        return host;
    }

    /**
     * The uuid the app server issued to ME's phone: registered once per JVM by SMS, as the
     * registration screens do it (the code read where the SMS gateway stand-in writes it).
     */
    public static String uuid(Host pHost)
    {
        // The first call in a JVM stores the uuid in a system property; every later call, from any
        // test class, reuses it without registering again.
        String uuid = System.getProperty("neotalk.test.uuid");
        if (uuid != null)
            return uuid;
        NeoAppServer server = new NeoAppServer(pHost.app, "appserver.example", "NEOTALK");
        appCall(pHost, r -> server.askToSendSmsForAppRegistration(r, ME_PHONE, "NEOTALK"));
        try
        {
            // Keeps only the log lines addressed to ME's phone; the last of them gives the code as
            // its final space-separated word, for example 4821 from a line ending in " 4821".
            List<String> sms = Files.readAllLines(Paths.get("/tmp/neotalk-sms.txt"));
            sms.removeIf(line -> !line.contains("SMS to " + ME_PHONE + ":"));
            // If no line matches, the index is -1 and get throws.
            String last = sms.get(sms.size() - 1);
            String code = last.substring(last.lastIndexOf(' ') + 1);
            uuid = appCall(pHost, r -> server.appRegistrationBySms(r, ME_PHONE, code, "NEOTALK")).getString("Uuid");
        }
        catch (IOException e)
        {
            // A missing or unreadable SMS log stops the test with an unchecked error.
            throw new IllegalStateException(e);
        }
        System.setProperty("neotalk.test.uuid", uuid);
        return uuid;
    }

    private static Bundle appCall(Host pHost, Consumer<NeoAppServer.Receiver> pCall)
    {
        // A one-element array lets the anonymous receiver store the answer where the waiting loop
        // can see it.
        Bundle[] answer = {null};
        pCall.accept(new NeoAppServer.Receiver()
        {
            @Override
            public void onDataReceived(Bundle pData)
            {
                answer[0] = pData;
            }

            @Override
            public void onErrorReceived(Bundle pError)
            {
                answer[0] = pError;
            }
        });
        // Waits up to 20000 for either callback; an error Bundle is returned just like data, so
        // callers read the keys it carries.
        assertTrue(pHost.runUntil(() -> answer[0] != null, 20000));
        return answer[0];
    }

    /** The answer to one call of the voice web service: its data, or its error under "Error". */
    public static Bundle voipCall(Host pHost, Consumer<NeoVoipServer.Receiver> pCall)
    {
        Bundle[] answer = {null};
        pCall.accept(new NeoVoipServer.Receiver()
        {
            @Override
            public void onDataReceived(Bundle pData)
            {
                answer[0] = pData;
            }

            @Override
            public void onErrorReceived(Bundle pError)
            {
                answer[0] = pError;
            }
        });
        // Waits up to 10000 here, against 20000 for the app server.
        assertTrue(pHost.runUntil(() -> answer[0] != null, 10000));
        return answer[0];
    }

    /** The dialog asking to trust the voice server's certificate. */
    public static AlertDialog trustDialog(Host pHost)
    {
        // Waits until the latest dialog is an AlertDialog that is showing.
        assertTrue(pHost.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 30000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The whole voice start: the certificate trusted, up to the main screen. */
    public static Host started(String pVoipName)
    {
        Host host = begin(pVoipName);
        // The positive button trusts the certificate, and the startup then reaches MainActivity.
        trustDialog(host).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> host.top(MainActivity.class) != null, 30000));
        return host;
    }

    public static void end(Host pHost)
    {
        // A null harness, left by a setup that failed early, is skipped.
        if (pHost != null)
            pHost.service(PlumbleService.class, null).disconnect();
    }

    /** Another Mumble client on the voice server, connected, trusting its certificate. */
    public static JumbleService client(Host pHost, String pName, List<String> pMessages)
    {
        // A library service built directly by Robolectric, apart from the app's own voice service.
        JumbleService client = Robolectric.buildService(JumbleService.class).create().get();
        // Observer state: whether the client connected, and the certificate chains it refused.
        List<X509Certificate[]> untrusted = new ArrayList<>();
        boolean[] connected = {false};
        client.registerObserver(new JumbleObserver()
        {
            @Override
            public void onConnected()
            {
                connected[0] = true;
            }

            @Override
            public void onTLSHandshakeFailed(X509Certificate[] pChain)
            {
                untrusted.add(pChain);
            }

            @Override
            public void onMessageLogged(IMessage pMessage)
            {
                pMessages.add(pMessage.getMessage());
            }
        });
        // Connects as pName with the app's trust store, so a certificate the app already trusts is
        // trusted here as well.
        Intent connect = new Intent("com.miverel.neojumblelibrary.CONNECT")
                .putExtra("server", new Server(1, "test", "voice.example", 64738, pName, "secret"))
                .putExtra("client_name", "test client")
                .putExtra("trust_store", PlumbleTrustStore.getTrustStorePath(pHost.app))
                .putExtra("trust_store_password", PlumbleTrustStore.getTrustStorePassword())
                .putExtra("trust_store_format", PlumbleTrustStore.getTrustStoreFormat());
        client.onStartCommand(connect, 0, 1);
        // Waits for either outcome without asserting, because a refused certificate is handled
        // below.
        pHost.runUntil(() -> connected[0] || !untrusted.isEmpty(), 10000);
        // If the client did not connect, the leaf certificate of the first refused chain is saved
        // in the app's trust store under the voice host's name and the connection starts again; if
        // nothing arrived at all, get(0) throws and the test stops.
        if (!connected[0])
        {
            try
            {
                KeyStore store = PlumbleTrustStore.getTrustStore(pHost.app);
                store.setCertificateEntry("voice.example", untrusted.get(0)[0]);
                PlumbleTrustStore.saveTrustStore(pHost.app, store);
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
            client.onStartCommand(connect, 0, 2);
        }
        // The second attempt must connect within 10000.
        assertTrue(pHost.runUntil(() -> connected[0], 10000));
        return client;
    }
}
