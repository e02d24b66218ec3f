/*
 * Asks for a licence number, checks its format locally, then sends it with the phone number and
 * alias from the caller's extras to the server through NeoAppServer. The button runs registration,
 * which validates the licence, shows a progress dialog and hands a Receiver to the shared
 * NeoAppServer instance. The Receiver dismisses the dialog and either returns the UUID, server
 * address and licence to the caller through setResult, or reports the failure and leaves the
 * screen open.
 */
package com.miverel.module.registration;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.miverel.neoappserver.NeoAppServer;

public class EnterLicenceActivity extends AppCompatActivity {

    /**
     * Request code the caller passes to startActivityForResult; a success comes back as RESULT_OK
     * with the extras "id", "server" and "licence".
     */
    public static final int LICENCE_REQUEST = 1;

    private EditText licenceText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_licence);

        Intent intent = getIntent();
        final String server = intent.getStringExtra("server");
        final String alias = intent.getStringExtra("alias");
        final String phoneNumber = intent.getStringExtra("numtel");

        licenceText = (EditText) findViewById(R.id.et_licence);

        Button nextButton = findViewById(R.id.btn_next);
        if (nextButton != null) {
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    registration(server, alias, phoneNumber);
                }
            });
        }

        // La fin du texte d'information est un lien cliquable.
        SpannableString infoText = new SpannableString(getResources().getString(R.string.must_enter_licence_to_identify));
        ClickableSpan clickableSpan = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                // No result is set before finishing, so the caller receives RESULT_CANCELED with
                // no data.
                finish(); // Revenir à l'activité précédente.
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the link colour from the base span but drops its underline.
                ds.setUnderlineText(false);
            }
        };
        // The link covers the last characters of the message, as many as the incorrect_number
        // string has, so the message must end with that text. Example: a 70-character message and
        // a 20-character link text give a span from 50 to 70.
        int length = getResources().getString(R.string.must_enter_licence_to_identify).length();
        int off = length - getResources().getString(R.string.incorrect_number).length();
        infoText.setSpan(clickableSpan, off, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView info = findViewById(R.id.tv_info);
        info.setText(infoText);
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
        info.setMovementMethod(LinkMovementMethod.getInstance());
    }

    // On teste si la licence saisie a un format valide.
    private boolean validate() {
        if (licenceText != null) {
            String licence = licenceText.getText().toString();
            // A valid licence has exactly 9 characters and starts with "MA": "MA1234567" passes,
            // while "MA12345" or "XA1234567" set the error shown on the field.
            if (licence.isEmpty() || !licence.startsWith("MA") || (licence.length() != 9)) {
                licenceText.setError(getResources().getString(R.string.invalid_licence_number));
                return false;
            } else {
                licenceText.setError(null);
            }
        }
        // Also reached when the field view is not found, so the check then passes.
        return true;
    }

    private void registration(String server, String alias, String phoneNumber) {
        if (!validate()) {
            // The empty text makes onRegistrationFailed show nothing, so the error set on the
            // field is the only feedback.
            onRegistrationFailed("");
            return;
        }

        final ProgressDialog progressDialog = new ProgressDialog(this, R.style.AppTheme_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getResources().getString(R.string.licence_checking) + "...");
        progressDialog.show();

        // Interface de retour pour le traitement de la réponse à la requête.
        NeoAppServer.Receiver serverReceiver = new NeoAppServer.Receiver() {
            @Override
            public void onDataReceived(Bundle bundle) {
                progressDialog.dismiss();
                // On récupère l'UUID et l'adresse du serveur contenus dans la réponse.
                String uuid = bundle.getString("Uuid");
                String server = bundle.getString("ServerAddress");
                // The licence returned is the one typed in the field, not a value from the
                // response.
                onRegistrationSuccess(uuid, server, licenceText.getText().toString());
            }

            @Override
            public void onErrorReceived(Bundle bundle) {
                progressDialog.dismiss();
                // A "Malformed response" system error gets its own message and any other system
                // error is shown as a connectivity problem. A plain Error text is shown as the
                // server sent it, and a bundle with neither gives the unknown-error message.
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

        // The shared instance receives the server address from the caller's extras before the
        // registration request is sent.
        NeoAppServer neoAppServer = NeoAppServer.getInstance(this);
        neoAppServer.setServerAddress(server);
        neoAppServer.appRegistration(serverReceiver, phoneNumber, licenceText.getText().toString(), alias);
    }

    // Notifier l'échec de l'enregistrement.
    private void onRegistrationFailed(String text) {
        // The server text "No place for ID" opens an alert instead of a toast; both of its buttons
        // only close it.
        if (text.equals("No place for ID")) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.registration_failed)
                    .setMessage(R.string.uuid_already_exist)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } else if (!TextUtils.isEmpty(text))
        {
            Toast myToast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
            myToast.show();
        }
    }

    // Renvoyer l'UUID, l'adresse du serveur et la licence du téléphone.
    private void onRegistrationSuccess(String uuid, String server, String licence) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("id", uuid);
        resultIntent.putExtra("server", server);
        resultIntent.putExtra("licence", licence);
        // The caller reads RESULT_OK and the three extras; finishing right after hands control
        // back to it.
        setResult(RESULT_OK, resultIntent);
        finish();
    }
}
