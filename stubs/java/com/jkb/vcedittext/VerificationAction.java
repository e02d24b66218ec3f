package com.jkb.vcedittext;

/**
 * Replacement for the vcedittext library (not served): the listener of a verification code field.
 */
public interface VerificationAction {

    interface OnVerificationCodeChangedListener {

        /** The code's text changed. */
        void onVerCodeChanged(CharSequence s, int start, int before, int count);

        /** The code reached its full length. */
        void onInputCompleted(CharSequence s);
    }
}
