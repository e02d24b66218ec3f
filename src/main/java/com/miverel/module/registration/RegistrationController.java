package com.miverel.module.registration;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.miverel.neoappserver.NeoAppServer;

import java.util.ArrayList;

/**
 * Registration screen that picks between the licence flow and the SMS flow, based on the "Method"
 * value returned by the server.
 */
public class RegistrationController extends RegistrationGui{

    /**
     * Static fields, so every instance shares the listener chosen in the last onCreate.
     */
    protected static RegistrationListener mListener; // Listener de la classe utilisant ce module d'enregistrement.
    private static ArrayList<RegistrationListener> mListeners = null;
    private static int mListenerIndex = 0;

    private String mServerAddress = "server.example"; // Adresse du serveur.
    private String mProductAlias = null;

    private String mPhoneNumber = null;

    private static final String TAG = RegistrationController.class.getSimpleName();

    /**
     * Listeners are never removed. The returned index is what callers pass as the "ListenerIndex"
     * extra.
     */
    public static int addListener(RegistrationListener pListener)
    {
        if (mListeners == null) mListeners = new ArrayList<>();
        mListeners.add(pListener);
        mListenerIndex = mListeners.size() - 1;
        return mListenerIndex; // Position de pListener au sein de la liste mListeners.
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate"); // Test de diagnostic.

        Intent intent = getIntent();
        int listenerIndex = intent.getIntExtra("ListenerIndex", 0); // L'index du listener est passé en paramètre.
        // This overrides the default server address, and becomes null if the extra is absent.
        mServerAddress = intent.getStringExtra("ServerAddress"); // L'adresse du serveur est passée en paramètre.
        mProductAlias = intent.getStringExtra("ProductAlias"); // L'alias du produit est passé en paramètre. Optionnel.

        // If the "ListenerIndex" extra is missing, index 0 is used. Without any listener (never
        // added, or lost with the process), the screen closes.
        if (mListeners == null)
        {
            finish();
            return;
        }
        mListener = mListeners.get(listenerIndex); // Récupérer le listener.
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        Log.d(TAG, "onStop: "); // Test de diagnostic.
    }

    public void setServerAddress(String pServerAddress)
    {
        mServerAddress = pServerAddress;
    }

    public void setProductAlias(String pAlias)
    {
        mProductAlias = pAlias;
    }

    @Override
    protected void askToLogin(String pPhone, String pSerialNumber)
    {
        // Both values must be non-empty; a null value would throw here.
        if (!pPhone.isEmpty() && !pSerialNumber.isEmpty())
            mListener.register(pPhone, pSerialNumber); // Notifier le listener.
        else
            Toast.makeText(this, "Informations non valide", Toast.LENGTH_LONG).show();
    }

    @Override
    protected void checkPhoneNumber(String pPhoneNumber)
    {
        // On mémorise le n° fourni par l'utilisateur.
        mPhoneNumber = pPhoneNumber;

        // On affiche une fenêtre montrant le déroulement du processus.
        final ProgressDialog progressDialog = new ProgressDialog(this, R.style.AppTheme_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getResources().getString(R.string.number_checking) + "...");
        progressDialog.show();

        // Interface de retour pour le traitement de la réponse à la requête.
        NeoAppServer.Receiver serverReceiver = new NeoAppServer.Receiver() {
            @Override
            public void onDataReceived(Bundle pReceivedData)
            { // La requête s'est déroulée normalement.
                progressDialog.dismiss();
                // On met à jour l'adresse du serveur car elle a peut-être été changée.
                mServerAddress = pReceivedData.getString("ServerAddress");
                // The licence read here is not used in this method.
                String licence = pReceivedData.getString("SerialNumber"); // C'est en fait un n° de licence, et non un n° de série.
                int registrationMethod = pReceivedData.getInt("Method");

                // 0 means the licence flow and 1 means the SMS flow; any other value is reported
                // as an unknown method.
                if (registrationMethod == NeoAppServer.REGITRATION_BY_SERIAL_NUMBER) // Méthode d'enregistrement : par licence (on interroge l'utilisateur sur sa licence).
                {
                    Intent enterLicenceIntent = new Intent(RegistrationController.this, EnterLicenceActivity.class);
                    enterLicenceIntent.putExtra("server", mServerAddress);
                    enterLicenceIntent.putExtra("numtel", mPhoneNumber);
                    enterLicenceIntent.putExtra("alias", mProductAlias);
                    startActivityForResult(enterLicenceIntent, EnterLicenceActivity.LICENCE_REQUEST);
                }
                else if (registrationMethod == NeoAppServer.REGITRATION_BY_SMS) // Méthode d'enregistrement : par SMS.
                {
                    RequestSmsCode(mServerAddress, mProductAlias, mPhoneNumber);
                }
                else // Méthode d'enregistrement inconnue.
                {
                    onRegistrationFailed(getResources().getString(R.string.registration_unknown_method));
                }
            }

            @Override
            public void onErrorReceived(Bundle pReceivedData)
            { // La requête s'est mal déroulée.
                // On ferme la boîte de dialogue.
                progressDialog.dismiss();

                if (pReceivedData.getString("SystemError") != null)
                    onRegistrationFailed(getResources().getString(R.string.connection_too_weak_or_server_not_reachable) + ".");
                else if (pReceivedData.getString("Error") != null) {
                    String error = pReceivedData.getString("Error");
                    // "Multiple phone number" sends the user to licence entry, as with method 0.
                    if (error.equals("Invalid phone number"))
                        Toast.makeText(getApplicationContext(), R.string.phone_number_unknown, Toast.LENGTH_LONG).show();
                    else if (error.equals("Multiple phone number")) {
                        // Erreur atypique renvoyée par le service (n° disponible dans plusieurs licences) :
                        // On interroge l'utilisateur sur sa licence, puis on reprend la procédure d'enregistrement.
                        Intent enterLicenceIntent = new Intent(RegistrationController.this, EnterLicenceActivity.class);
                        enterLicenceIntent.putExtra("server", mServerAddress);
                        enterLicenceIntent.putExtra("numtel", mPhoneNumber);
                        enterLicenceIntent.putExtra("alias", mProductAlias);
                        startActivityForResult(enterLicenceIntent, EnterLicenceActivity.LICENCE_REQUEST);
                    } else
                        onRegistrationFailed(error);
                } else
                    onRegistrationFailed(getResources().getString(R.string.unknown_error));
            }
        };

        // Lancer la requête.
        NeoAppServer neoAppServer = NeoAppServer.getInstance(this); // Interface avec le serveur.
        neoAppServer.appCheckRegistration(serverReceiver, mPhoneNumber);
    }

    @Override
    protected void backButtonPressed() {
        mListener.onBackPressed(); // Notifier le listener.
    }

    private void RequestSmsCode(String pServer, String pAlias, String pPhoneNumber)
    {
        // La requête fonctionne avec un n° comportant le préfixe 00 au lieu de +.
        final String phoneNumber = pPhoneNumber.replace("+", "00");

        final ProgressDialog progressDialog = new ProgressDialog(this, R.style.AppTheme_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getResources().getString(R.string.number_checking) + "...");
        progressDialog.show();

        // Interface de retour pour le traitement de la réponse à la requête.
        NeoAppServer.Receiver serverReceiver = new NeoAppServer.Receiver() {
            @Override
            public void onDataReceived(Bundle bundle) {
                progressDialog.dismiss();
                // Ouvrir l'activité de saisie du code reçu par SMS : on y passe l'adresse du serveur, le n° de tél
                // et l'alias du produit.
                Intent enterSMSCodeIntent = new Intent(RegistrationController.this, EnterSmsCodeActivity.class);
                enterSMSCodeIntent.putExtra("server", pServer);
                enterSMSCodeIntent.putExtra("numtel", phoneNumber);
                enterSMSCodeIntent.putExtra("alias", pAlias);
                startActivityForResult(enterSMSCodeIntent, EnterSmsCodeActivity.SMS_CODE_REQUEST);
            }

            @Override
            public void onErrorReceived(Bundle bundle) {
                progressDialog.dismiss();
                if (bundle.getString("SystemError") != null) {
                    if (bundle.getString("SystemError").equals("Malformed response")) {
                        onRegistrationFailed(getResources().getString(R.string.malformed_server_response));
                    } else
                        onRegistrationFailed(getResources().getString(R.string.connection_too_weak_or_server_not_reachable) + ".");
                } else if (bundle.getString("Error") != null) {
                    String text = bundle.getString("Error");
                    onRegistrationFailed(text);
                } else {
                    onRegistrationFailed(getResources().getString(R.string.unknown_error));
                }
            }
        };

        NeoAppServer neoAppServer = NeoAppServer.getInstance(this);
        neoAppServer.setServerAddress(pServer);
        neoAppServer.askToSendSmsForAppRegistration(serverReceiver, phoneNumber, pAlias);
    }

    // Notifier l'échec de l'enregistrement.
    private void onRegistrationFailed(String pText)
    {
        // This throws if pText is null, unlike the TextUtils check used in the two child screens.
        if (!pText.isEmpty())
        {
            Toast myToast = Toast.makeText(getApplicationContext(), pText, Toast.LENGTH_LONG);
            myToast.show();
        }
    }

    // Notifier le succès de l'enregistrement : renvoyer l'UUID, l'adresse du serveur et la licence du téléphone.
    private void onRegistrationSuccess(String pServerAddress, String licence, String pPhoneNumber, String uuid)
    {
        // The listener is notified before the result is set and the screen closes. The phone
        // number passed is the one the user entered, not the converted "00" form.
        mListener.registrationSucceed(pServerAddress, licence, pPhoneNumber, uuid); // Notifier le listener.

        Intent resultIntent = new Intent();
        resultIntent.putExtra("id", uuid);
        resultIntent.putExtra("server", pServerAddress);
        resultIntent.putExtra("licence", licence);
        setResult(RESULT_OK, resultIntent); // Notifier la classe appelante.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    { // Traiter le retour des activités EnterLicenceActivity et EnterSmsCodeActivity.
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK)
        {
            // Both request codes are 1, so this check only confirms the code is 1. Results without
            // RESULT_OK are ignored, so the user stays on this screen.
            if (requestCode == EnterLicenceActivity.LICENCE_REQUEST || requestCode == EnterSmsCodeActivity.SMS_CODE_REQUEST)
            {
                // L'UUID du téléphone.
                String uuid = data.getStringExtra("id");

                // On déclenche la suite de l'enregistrement : notifier le listener et la classe appelante.
                onRegistrationSuccess(data.getStringExtra("server"), data.getStringExtra("licence"), mPhoneNumber, uuid);
            }
        }
    }
}
