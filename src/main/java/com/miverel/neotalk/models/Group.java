/*
 * Holds a named group with a description and a list of contacts, and converts it to and from JSON
 * text. toJson embeds each contact through Contact.toJson. fromJson rebuilds the contacts itself
 * from the Pseudo, Phone, License, Password and optional Email keys rather than through
 * Contact.fromJson.
 */
package com.miverel.neotalk.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Group {

    private static final String TAG = Group.class.getSimpleName();

    private String mName;
    private String mDescription;
    private List<Contact> mContacts;

    public Group() {
        mName = "";
        mDescription = "";
        mContacts = new ArrayList<>();
    }

    /**
     * Keeps the caller's list object, so later changes through either reference are seen by both;
     * the list must not be null for toJson or addContact to work.
     */
    public Group(String name, List<Contact> contacts) {
        mName = name;
        mDescription = "";
        mContacts = contacts;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }


    public List<Contact> getContacts() {
        return mContacts;
    }

    public void setContacts(List<Contact> contacts) {
        mContacts = contacts;
    }

    public void addContact(Contact contact) {
        mContacts.add(contact);
    }

    /**
     * Contact does not override equals, so this removes the first entry that is the very same
     * object, not one with equal fields.
     */
    public void removeContact(Contact contact) {
        mContacts.remove(contact);
    }


    public String toJson() {
        String json = "{"
                + "\"Name\":" + JSONObject.quote(mName) + ","
                + "\"Description\":" + JSONObject.quote(mDescription);

        // The Contacts key is written only when the list is non-empty; fromJson then keeps its
        // default empty list, so both cases read back the same.
        if (mContacts.size() > 0) {
            String jsonContacts = ",\"Contacts\": [";
            for (Contact contact : mContacts) {
                jsonContacts += contact.toJson();
                // A comma follows each contact that is not the same object as the last element, so
                // three contacts A, B and C give [A,B,C].
                if (contact != mContacts.get(mContacts.size() - 1))
                    jsonContacts += ",";
            }
            jsonContacts += "]";
            json += jsonContacts;
        }

        return json + "}";
    }

    public static Group fromJson(String arg) {
        Group group = new Group();
        try {
            JSONObject json = new JSONObject(arg);
            if (json.has("Name")) {
                group.setName(json.getString("Name"));
            }
            if (json.has("Description")) {
                group.setDescription(json.getString("Description"));
            }
            if (json.has("Contacts")) {
                List<Contact> contacts = new ArrayList<>();
                // The array value is read as its JSON text and then parsed again as a JSONArray.
                String jsonContacts = json.getString("Contacts");
                try {
                    JSONArray jsonArray = new JSONArray(jsonContacts);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonContact = jsonArray.getJSONObject(i);

                        Contact contact = new Contact();
                        // An entry missing any of Pseudo, Phone, Password or License is skipped
                        // without any message.
                        if (jsonContact.has("Pseudo") && jsonContact.has("Phone") && jsonContact.has("Password") && jsonContact.has("License")) {
                            contact.setName(jsonContact.getString("Pseudo"));
                            contact.setPhone(jsonContact.getString("Phone"));
                            contact.setLicense(jsonContact.getString("License"));
                            contact.setPassword(jsonContact.getString("Password"));
                            if (jsonContact.has("Email"))
                                contact.setEmail(jsonContact.getString("Email"));
                            contacts.add(contact);
                        }
                    }
                } catch (Exception e) {
                    // A failure on any entry stops the loop, but the contacts read before it are
                    // still set on the group.
                    e.printStackTrace();
                }

                group.setContacts(contacts);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return group;
    }
}
