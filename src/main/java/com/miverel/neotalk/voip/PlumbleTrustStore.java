/*
 * Keeps the trusted voice server certificates in one key store file under the app's files
 * directory. The store uses the platform's default key store type and one fixed password for both
 * loading and saving. getTrustStore and saveTrustStore get the path and password from the same
 * getters and constant, so a store saved here loads back here.
 */
package com.miverel.neotalk.voip;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * The voice server certificates the user chose to trust, kept in a key store file of the app.
 */
public class PlumbleTrustStore {
    private static final String STORE_FILE = "voip-trust-store";
    private static final String STORE_PASSWORD = "neotalk-trust";

    public static String getTrustStorePath(Context context) {
        return new File(context.getFilesDir(), STORE_FILE).getAbsolutePath();
    }

    public static String getTrustStorePassword() {
        return STORE_PASSWORD;
    }

    public static String getTrustStoreFormat() {
        return KeyStore.getDefaultType();
    }

    /**
     * The stored trust store, or an empty one when none was saved yet.
     */
    public static KeyStore getTrustStore(Context context) throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(getTrustStoreFormat());
        File file = new File(getTrustStorePath(context));
        // When no file has been saved, load with a null stream and null password sets up an empty
        // store instead of failing.
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                keyStore.load(in, STORE_PASSWORD.toCharArray());
            }
        } else {
            keyStore.load(null, null);
        }
        return keyStore;
    }

    public static void saveTrustStore(Context context, KeyStore keyStore) throws GeneralSecurityException, IOException {
        // FileOutputStream truncates the file, so each save replaces the whole stored set.
        try (OutputStream out = new FileOutputStream(getTrustStorePath(context))) {
            keyStore.store(out, STORE_PASSWORD.toCharArray());
        }
    }
}
