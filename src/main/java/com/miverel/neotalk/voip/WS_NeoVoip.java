/*
 * Runs one SOAP call to the voice web service for each intent, off the main thread. service packs
 * the server address, function name, arguments and a ResultReceiver into an intent and starts the
 * service. onHandleIntent unpacks them, builds the request, makes the call and reports back to the
 * receiver. An IntentService handles intents one at a time on a single worker thread, so calls
 * queued together run in order.
 */
package com.miverel.neotalk.voip;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.google.gson.JsonObject;
import com.miverel.neoappserver.common.WebServiceReceiver;

import java.util.HashMap;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Calls one function of the voice web service (SOAP) in the IntentService's worker thread and
 * sends the answer to the receiver: STATUS_FINISHED with "data", or STATUS_ERROR with "error"
 * (and, for a SOAP fault, "data" = {"faultcode", "faultstring"} as JSON).
 */
public class WS_NeoVoip extends IntentService {

    private static final String TAG = WS_NeoVoip.class.getSimpleName();
    private static final String ACTION_SEND = "com.miverel.neotalk.voip." + TAG + ".action.SEND";
    private static final String EXTRA_SERVER = "com.miverel.neotalk.voip." + TAG + ".extra.SERVER";
    private static final String EXTRA_FUNCTION = "com.miverel.neotalk.voip." + TAG + ".extra.FUNCTION";
    private static final String EXTRA_ARGS = "com.miverel.neotalk.voip." + TAG + ".extra.ARGS";
    private static final String EXTRA_RECEIVER = "com.miverel.neotalk.voip." + TAG + ".extra.RECEIVER";
    private static final String NAMESPACE = "urn:NeoVoip";
    private static final String URL = "/NeoVoip";

    /**
     * args must be serializable to travel in the intent; the HashMap is passed as a raw type, and
     * each key and value is later sent as text.
     */
    public static void service(Context context, String serverUrl, String function, HashMap args,
                               ResultReceiver receiver) {
        Intent intent = new Intent(context, WS_NeoVoip.class);
        intent.setAction(ACTION_SEND);
        intent.putExtra(EXTRA_SERVER, serverUrl);
        intent.putExtra(EXTRA_FUNCTION, function);
        intent.putExtra(EXTRA_ARGS, args);
        intent.putExtra(EXTRA_RECEIVER, receiver);
        context.startService(intent);
    }

    public WS_NeoVoip() {
        super("WS_NeoVoip");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action is ignored, and the receiver gets nothing.
        if (intent == null || !ACTION_SEND.equals(intent.getAction())) {
            return;
        }
        String server = intent.getStringExtra(EXTRA_SERVER);
        String function = intent.getStringExtra(EXTRA_FUNCTION);
        HashMap<?, ?> args = (HashMap<?, ?>) intent.getSerializableExtra(EXTRA_ARGS);
        ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);

        SoapObject request = new SoapObject(NAMESPACE, function);
        if (args != null) {
            for (Map.Entry<?, ?> arg : args.entrySet()) {
                // String.valueOf turns every argument into text, so the number 5 is sent as "5"
                // and a null value as "null".
                request.addProperty(String.valueOf(arg.getKey()), String.valueOf(arg.getValue()));
            }
        }
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setOutputSoapObject(request);
        envelope.dotNet = false;
        String url = (server.startsWith("http") ? "" : "http://") + server + URL;

        Bundle bundle = new Bundle();
        try {
            // The SOAP action is the namespace and the function joined by a slash, for example
            // "urn:NeoVoip/Login".
            new HttpTransportSE(url).call(NAMESPACE + "/" + function, envelope);
            bundle.putString("data", envelope.getResponse().toString());
            receiver.send(WebServiceReceiver.STATUS_FINISHED, bundle);
        } catch (SoapFault fault) {
            JsonObject json = new JsonObject();
            json.addProperty("faultcode", fault.faultcode);
            json.addProperty("faultstring", fault.faultstring);
            bundle.putString("error", fault.faultstring);
            bundle.putString("data", json.toString());
            receiver.send(WebServiceReceiver.STATUS_ERROR, bundle);
        } catch (Exception e) {
            // An exception with no message gives the text "null" as the error.
            bundle.putString("error", String.valueOf(e.getMessage()));
            receiver.send(WebServiceReceiver.STATUS_ERROR, bundle);
        }
    }
}
