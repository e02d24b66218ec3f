/*
 * Callback with a single no-argument method signalling that a contact was selected.
 */
package com.miverel.neotalk.activities.contact;

public interface ContactsCallback {

    public void onContactSelected();
}
