package com.miverel.neotalk.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.miverel.neotalk.R;

/**
 * Shows one non-cancelable AlertDialog built from the intent extras "Title", "Msg",
 * "PositiveButtonLabel" and "NegativeButtonLabel". Button listeners come from the static setters,
 * so set them before the activity resumes.
 */
public class NeoDialogActivity extends Activity {

    private static final String TAG = NeoDialogActivity.class.getSimpleName();

    private String mTitle;                                                                          // Dialog title
    private String mMsg;                                                                            // Dialog message
    private String mPositiveButtonLabel;                                                            // Positive button label
    private String mNegativeButtonLabel;                                                            // Negative button label
    /**
     * Static, so a listener set here is shared by every instance and stays until it is replaced.
     */
    private static DialogInterface.OnClickListener mPositiveListener;                               // Positive button listener
    private static DialogInterface.OnClickListener mNegativeListener;                               // Negative button listener
    private AlertDialog mDialog;                                                                    // Dialog shown


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        mTitle = i.getStringExtra("Title");
        mMsg = i.getStringExtra("Msg");
        mPositiveButtonLabel = i.getStringExtra("PositiveButtonLabel");
        mNegativeButtonLabel = i.getStringExtra("NegativeButtonLabel");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the dialog is built and shown again each time the activity
        // comes back to the foreground, in place of the one shown before.
        showAlertDialog(mTitle, mMsg, mPositiveButtonLabel, mPositiveListener, mNegativeButtonLabel, mNegativeListener);
    }

    /**
     * Set listener for positive button.
     *
     * @param listener Listener for Positive button
     */
    public static void setPositiveButtonListener(DialogInterface.OnClickListener listener) {
        mPositiveListener = listener;
    }

    /**
     * Set listener for negative button.
     *
     * @param listener Listener for Negative button
     */
    public static void setNegativeButtonListener(DialogInterface.OnClickListener listener) {
        mNegativeListener = listener;
    }

    private void showAlertDialog(String title, String message, String positiveLabel, DialogInterface.OnClickListener positiveListener, String negativeLabel, DialogInterface.OnClickListener negativeListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);

        builder.setTitle(title);
        builder.setMessage(message)
                .setCancelable(false);

        // A button is added only when its listener is set. With neither listener set the dialog
        // has no buttons, and back does not close it.
        if(null != positiveListener) {
            // The label must be non-null whenever the listener is set. An empty label falls back
            // to "Ok".
            if(positiveLabel.isEmpty()) {
                builder.setPositiveButton("Ok", positiveListener);
            } else {
                builder.setPositiveButton(positiveLabel, positiveListener);
            }
        }

        if(null != negativeListener) {
            if (negativeLabel.isEmpty()) {
                builder.setNegativeButton("Cancel", negativeListener);
            } else {
                builder.setNegativeButton(negativeLabel, negativeListener);
            }
        }

        if (mDialog != null) mDialog.dismiss();
        AlertDialog dialog = builder.create();
        mDialog = dialog;
        // The window exists only on the created dialog, so styling happens after create().
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.LTGRAY));

        dialog.show();
    }
}
