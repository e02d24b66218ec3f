/*
 * Collects the SMS code for a phone number and sends it, with the alias and server address from
 * the caller's extras, to the server through NeoAppServer. Completing the code field hides the
 * keyboard and runs checkSmsCode, which shows a progress dialog and hands a Receiver to the shared
 * NeoAppServer instance. On success the UUID, server address and licence from the response go back
 * to the caller through setResult. On failure a toast is shown and the screen stays open.
 */
package com.miverel.module.registration;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jkb.vcedittext.VerificationAction;
import com.jkb.vcedittext.VerificationCodeEditText;
import com.miverel.neoappserver.NeoAppServer;

public class EnterSmsCodeActivity extends AppCompatActivity {

    /**
     * Request code the caller uses with startActivityForResult; it has the same value, 1, as
     * EnterLicenceActivity.LICENCE_REQUEST.
     */
    public static final int SMS_CODE_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_sms_code);

        Intent intent = getIntent();
        final String server = intent.getStringExtra("server");
        final String alias = intent.getStringExtra("alias");
        final String phoneNumber = intent.getStringExtra("numtel");

        VerificationCodeEditText vcet = findViewById(R.id.et_sms_code);
        vcet.setOnVerificationCodeChangedListener(new VerificationAction.OnVerificationCodeChangedListener() {
            @Override
            public void onVerCodeChanged(CharSequence s, int start, int before, int count) {
                //callback. No need to implement if not use
            }

            @Override
            public void onInputCompleted(CharSequence s) {
                // On masque le clavier virtuel et on lance la vérification du code.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(vcet.getWindowToken(), 0);
                // The entered code goes to the server as it is, with no local check of its format.
                checkSmsCode(server, alias, phoneNumber, s.toString());
            }
        });

        // La fin du texte d'information est un lien cliquable.
        SpannableString infoText = new SpannableString(getResources().getString(R.string.enter_code_sent_by_sms, phoneNumber));
        // The link closes the screen without setting a result, so the caller gets RESULT_CANCELED.
        ClickableSpan clickableSpan = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                finish(); // Revenir à l'activité précédente.
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        // The message is formatted with the phone number. The link covers its last characters, as
        // many as incorrect_number has, counted from the end, so the length of the number does not
        // move the link. Example: a 60-character message and a 20-character link text give a span
        // from 40 to 60.
        int length = getResources().getString(R.string.enter_code_sent_by_sms, phoneNumber).length();
        int off = length - getResources().getString(R.string.incorrect_number).length();
        infoText.setSpan(clickableSpan, off, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView info = findViewById(R.id.tv_info);
        info.setText(infoText);
        // LinkMovementMethod lets the ClickableSpan receive taps.
        info.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void checkSmsCode(String server, String alias, String phoneNumber, String smsCode) {
        // The dialog stays up until one of the Receiver callbacks dismisses it.
        final ProgressDialog progressDialog = new ProgressDialog(this, R.style.AppTheme_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getResources().getString(R.string.code_checking) + "...");
        progressDialog.show();

        // Interface de retour pour le traitement de la réponse à la requête.
        NeoAppServer.Receiver serverReceiver = new NeoAppServer.Receiver() {
            @Override
            public void onDataReceived(Bundle bundle) {
                progressDialog.dismiss();
                // On récupère l'UUID et l'adresse du serveur contenus dans la réponse.
                String uuid = bundle.getString("Uuid");
                String server = bundle.getString("ServerAddress");
                // Unlike on the licence screen, the licence comes from the response's
                // "SerialNumber" entry.
                String licence = bundle.getString("SerialNumber"); // C'est en fait un n° de licence, et non un n° de série.
                onRegistrationSuccess(uuid, server, licence);
            }

            @Override
            public void onErrorReceived(Bundle bundle) {
                progressDialog.dismiss();
                // A "Malformed response" system error gets its own message and other system errors
                // a connectivity message. A plain Error text is shown as sent, and a bundle with
                // neither gives the unknown-error message.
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
        // The server address from the caller's extras is set on the shared instance before the
        // code is sent.
        neoAppServer.setServerAddress(server);
        neoAppServer.appRegistrationBySms(serverReceiver, phoneNumber, smsCode, alias);
    }

    // Notifier l'échec de l'enregistrement.
    private void onRegistrationFailed(String text) {
        // Empty text shows nothing; any server text, including "No place for ID", becomes a long
        // toast.
        if (!TextUtils.isEmpty(text))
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
        // The caller reads the extras "id", "server" and "licence" together with RESULT_OK.
        setResult(RESULT_OK, resultIntent);
        finish();
    }
}
