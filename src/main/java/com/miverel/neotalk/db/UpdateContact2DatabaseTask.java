/*
 * Background task that writes each contact of a given list into the local database through
 * DatabaseHandler.updateContact, with no clearing step first, then closes the handler.
 */
package com.miverel.neotalk.db;

import android.content.Context;
import android.os.AsyncTask;

import com.miverel.neotalk.models.Contact;

import java.lang.ref.WeakReference;
import java.util.List;

public class UpdateContact2DatabaseTask extends AsyncTask<List<Contact>, Void, Void> {

    private WeakReference<Context> weakContext;


    public UpdateContact2DatabaseTask(Context context) {
        weakContext = new WeakReference<>(context);
    }

    @Override
    protected Void doInBackground(List<Contact>... params) {

        Context context = weakContext.get();
        if (context!=null) {
            DatabaseHandler db = new DatabaseHandler(context);

            // Only the first list passed to execute is used; any further lists are ignored. When
            // the context has been collected, nothing is written.
            List<Contact> contacts = params[0];

            for(Contact contact : contacts) {
                // update informations into the internal database
                db.updateContact(contact);
            }
            db.close();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        super.onPostExecute(unused);
    }
}
