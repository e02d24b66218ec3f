package com.miverel.neoappserver;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Base64;

import com.miverel.neoappserver.common.WebServiceReceiver;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.kxml2.kdom.Element;

/**
 * Helper class for making calls to WS_Outdoor web service.
 *
 */
public class WS_Outdoor extends IntentService {

    private static final String TAG = WS_Outdoor.class.getSimpleName();
    private static final String ACTION_SEND = "com.miverel.neoappserver." + TAG + ".action.SEND";
    private static final String EXTRA_SERVER = "com.miverel.neoappserver." + TAG + ".extra.SERVER";
    private static final String EXTRA_METHOD_NAME = "com.miverel.neoappserver." + TAG + ".extra.NAME";
    private static final String EXTRA_PARAMS = "com.miverel.neoappserver." + TAG + ".extra.PARAMS";
    private static final String EXTRA_RECEIVER = "com.miverel.neoappserver." + TAG + ".extra.RECEIVER";
    private static final String NAMESPACE = "urn:WS_OutDoor";
    private static final String URL = "/WS_OUTDOOR_WEB/awws/WS_OutDoor.awws";
    public static final String FUNCTION_REGISTER = "GEN_RegisterEx";
    public static final String FUNCTION_UNREGISTER = "GEN_Unregister";

    private String mServer;
    private String mName;
    private Element[] mHeader;
    private ResultReceiver mResultReceiver;

    public interface Receiver {
        /**
         * Invoked when a WebService receive a result.
         * @param resultData bundle containing the result
         */
        void onDataReceived(Bundle resultData);

        /**
         * Invoked when an error is thrown.
         * @param resultData bundle containing the error
         */
        void onErrorReceived(Bundle resultData);
    }

    /**
     * Method used to start requesting a WebService in a separate threat.
     * Executed by the IntentService.
     */
    public static void service(Context context, String server, String function,
                               HashMap<String, String> params,
                               ResultReceiver receiver) {
        Intent intent = new Intent(context, WS_Outdoor.class);
        intent.setAction(ACTION_SEND);
        intent.putExtra(EXTRA_SERVER, server);
        intent.putExtra(EXTRA_METHOD_NAME, function);
        intent.putExtra(EXTRA_PARAMS, params);
        intent.putExtra(EXTRA_RECEIVER, receiver);
        context.startService(intent);
    }

    /**
     * Constructor.
     */
    public WS_Outdoor() {
        super("WS_Outdoor");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Gets data from the incoming Intent
        if (intent != null) {
            mServer = intent.getStringExtra(EXTRA_SERVER);
            mName = intent.getStringExtra(EXTRA_METHOD_NAME);
            mResultReceiver = intent.getParcelableExtra(EXTRA_RECEIVER);
            final String action = intent.getAction();
            String token;

            // Handles a request to send data
            if (ACTION_SEND.equals(action)) {
                // request a token
                token = requestToken();

                HashMap<String, String> params = (HashMap<String, String>)intent.getSerializableExtra(EXTRA_PARAMS);

                // send a command
                Bundle bundle = new Bundle();
                if(token != null && !token.equals("")) {
                    params.put("sJeton", token);
                    String data = sendSoapRequest(mName, params, mServer);
                    if (data != null) {
                        bundle.putString("data", data);
                        mResultReceiver.send(WebServiceReceiver.STATUS_FINISHED, bundle);
                    }
                    else {
                        bundle.putString("error", "Request failed");
                        mResultReceiver.send(WebServiceReceiver.STATUS_ERROR, bundle);
                    }
                    // unregister token
                    unregisterToken(token);
                }
                else {
                    bundle.putString("error", "Get bad token");
                    mResultReceiver.send(WebServiceReceiver.STATUS_ERROR, bundle);
                }
            }
        }
    }

    /**
     * Sends a new request to WebService.
     */
    private String sendSoapRequest(String function, HashMap<String, String> params, String serverIp) {
        String result = "";
        // Create soap object
        SoapObject request = new SoapObject(WS_Outdoor.NAMESPACE, function);
        String url;
        if(!serverIp.startsWith("http"))
            url = "http://" + serverIp + WS_Outdoor.URL;
        else
            url = serverIp + WS_Outdoor.URL;

        // Add properties if have any
        if (params != null && !params.isEmpty()) {
            Iterator<String> it = params.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                request.addProperty(key, params.get(key));
            }
        }
        // Create soap envelope & send a request
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
        envelope.setOutputSoapObject(request);
        envelope.dotNet = false;
        if (!function.equals(FUNCTION_REGISTER))
            envelope.headerOut = mHeader;
        Bundle bundle = new Bundle();

        HttpTransportSE httpTransport = new HttpTransportSE(url);

        try {
            httpTransport.call(NAMESPACE + "/" +   function, envelope);
            SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
            if (function.equals(FUNCTION_REGISTER)) {
                bundle.putString("token", response.toString());
                // Store SOAP HEADER for next requests
                mHeader = envelope.headerIn;
            }
            else
                bundle.putString("data", response.toString());
            result = response.toString();
        } catch (Exception e) {
            // Any failure yields null
            result = null;
        }
        return result;
    }

    /**
     * Request a token to WebService.
     */
    private String requestToken() {
        // set identifier check
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sIdentifiant", hashSha1Base64(getIdentifier()));
        // Call WebService to get a token
        return sendSoapRequest(WS_Outdoor.FUNCTION_REGISTER, params, mServer);
    }

    /**
     * Releases a token on the WebService.
     */
    private boolean unregisterToken(String token) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("sJeton", token);
        return Boolean.parseBoolean(sendSoapRequest(WS_Outdoor.FUNCTION_UNREGISTER, params, mServer));
    }

    /**
     * Gets the check identifier for getting a token.
     *
     * @return an identifier
     */
    private String getIdentifier() {
        // Compute current minute

        SimpleDateFormat dateFormatMinute = new SimpleDateFormat("mm");
        dateFormatMinute.setTimeZone(TimeZone.getTimeZone("UTC"));
        String currentMinute = dateFormatMinute.format(System.currentTimeMillis());
        int iMinute = (Integer.valueOf(currentMinute) / 10);
        SimpleDateFormat dateFormatIdentifier = new SimpleDateFormat("yyyyMMdd - HH");
        dateFormatIdentifier.setTimeZone(TimeZone.getTimeZone("UTC"));

        return "Bienvenue chez MIVEREL le " + dateFormatIdentifier.format(System.currentTimeMillis()) + String.valueOf(iMinute) + "0";
    }

    /**
     * Hashes a string with SHA-1 and encodes the digest in Base64.
     *
     * @param sText to hash
     * @return the Base64 SHA-1 digest, or an empty string on failure
     */
    private String hashSha1Base64(String sText) {
        MessageDigest md;
        byte[] sha1hash = new byte[40];
        try {
            md = MessageDigest.getInstance("SHA-1");
            md.update(sText.getBytes());
            sha1hash = md.digest();
            sText = Base64.encodeToString(sha1hash, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            sText = "";
        }
        return sText;
    }
}
