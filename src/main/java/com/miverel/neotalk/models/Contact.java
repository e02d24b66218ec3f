/*
 * Holds one user's profile (name, phone, license, email, password) together with VoIP session
 * values, and converts it to and from JSON text. Every constructor goes through init, so VoIP ids
 * start at -1, the channel name empty, the state STATUS_UNKNOWN and the license a fixed default
 * text. extract builds contacts from comma-separated, tab-delimited records. toJson and fromJson
 * exchange only the five profile fields under the keys Pseudo, Phone, License, Email and Password,
 * so VoIP values come back as init defaults after a JSON round trip.
 */
package com.miverel.neotalk.models;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Contact {

    private static final String TAG = Contact.class.getSimpleName();

    /**
     * Values meant for mVoipUserState; init starts every contact at STATUS_UNKNOWN, but the setter
     * accepts any int.
     */
    public static final int STATUS_UNKNOWN = -1;
    public static final int STATUS_ONLINE = 1;
    public static final int STATUS_DISCONNECTED = 2;
    public static final int STATUS_BUSY = 3;

    private String mPhone;
    private String mLicense;
    private String mName;
    private String mEmail;
    private String mPassword;
    private int mVoipUserSessionId;
    private int mVoipUserId;
    private int mVoipUserState;
    private int mVoipUserChannelId;
    private String mVoipChannelName;

    public Contact() {
        init("", "", "", "");
    }

    public Contact(String name, String phone, String email, String password) {
        init(name, phone, email, password);
    }

    public Contact(String name, String phone) {
        init(name, phone, "", "");
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String phone) {
        mPhone = phone;
    }

    public String getLicense() {
        return mLicense;
    }

    public void setLicense(String license) {
        mLicense = license;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public int getVoipUserSessionId() {
        return mVoipUserSessionId;
    }

    public void setVoipUserSessionId(int voipUserSessionId) {
        mVoipUserSessionId = voipUserSessionId;
    }

    public int getVoipUserChannelId() {
        return mVoipUserChannelId;
    }

    public void setVoipUserChannelId(int voipUserChannelId) {
        mVoipUserChannelId = voipUserChannelId;
    }

    public String getVoipChannelName() {
        return mVoipChannelName;
    }

    public void setVoipChannelName(String voipChannelName) {
        mVoipChannelName = voipChannelName;
    }

    public int getVoipUserId() {
        return mVoipUserId;
    }

    public void setVoipUserId(int voipUserId) {
        mVoipUserId = voipUserId;
    }

    public int getVoipUserState() {
        return mVoipUserState;
    }

    public void setVoipUserState(int voipUserState) {
        this.mVoipUserState = voipUserState;
    }
    
    /**
     * Copies all ten fields from the given contact, which must not be null; the string fields end
     * up referring to the same String objects.
     */
    public void copyFrom(Contact contact) {
        mName = contact.getName();
        mPhone = contact.getPhone();
        mLicense = contact.getLicense();
        mEmail = contact.getEmail();
        mPassword = contact.getPassword();
        mVoipUserId = contact.getVoipUserId();
        mVoipUserSessionId = contact.getVoipUserSessionId();
        mVoipUserChannelId = contact.getVoipUserChannelId();
        mVoipChannelName = contact.getVoipChannelName();
        mVoipUserState = contact.getVoipUserState();
    }

    /**
     * Shared by every constructor so all instances start from the same defaults; the license is
     * not a parameter and is set to the same default text until setLicense replaces it.
     */
    private void init(String name, String phone, String email, String password) {
        mName = name;
        mPhone = phone;
        mEmail = email;
        mPassword = password;
        mVoipUserId = -1;
        mVoipUserSessionId = -1;
        mVoipUserChannelId = -1;
        mVoipChannelName = "";
        mVoipUserState = STATUS_UNKNOWN;
        mLicense = "dummy";
    }


    /**
     * Splits the text at each comma and keeps only pieces that match the whole record pattern: MA
     * plus seven digits, a tab, a name, a tab, then 0 or 1. For "MA1234567\tX Y\t1,junk" the first
     * piece gives a contact named X Y with license MA1234567 and an empty phone, and the second
     * piece is dropped. Null or empty text returns an empty list, and the trailing 0/1 is matched
     * but not stored.
     */
    public static List<Contact> extract(String text) {
        List<Contact> contacts = new ArrayList<>();

        String rest;
        String remaining = text;
        while (!TextUtils.isEmpty(remaining)) {
            String part;
            // Because a comma always ends a piece, a name containing a comma splits its record,
            // and neither half then matches.
            if (remaining.indexOf(",") != -1) {
                part = remaining.substring(0, remaining.indexOf(","));
                rest = remaining.substring(remaining.indexOf(",") + 1);
            } else {
                part = remaining;
                rest = "";
            }

            String regex = "(MA\\d{7})\t(.*)\t([01])";  // MATRICULE	PRENOM NOM	0/1
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(part);
            if (m.matches()) {
                Contact contact = new Contact(m.group(2), "");
                contact.setLicense(m.group(1));
                contacts.add(contact);
            }

            remaining = rest;
        }

        return contacts;
    }



    /**
     * Each value is quoted and escaped by JSONObject.quote, so a quote or backslash in a field
     * stays part of its text; a null field is written as an empty text.
     */
    public String toJson() {
        // The VoIP fields are not written, and the keys are the same ones fromJson reads back.
        return "{"
                + "\"Pseudo\":" + JSONObject.quote(mName) + ","
                + "\"Phone\":" + JSONObject.quote(mPhone) + ","
                + "\"License\":" + JSONObject.quote(mLicense) + ","
                + "\"Email\":" + JSONObject.quote(mEmail) + ","
                + "\"Password\":" + JSONObject.quote(mPassword)
                + "}";
    }

    /**
     * Starts from a default contact, so any missing key keeps its init value; for example, License
     * stays the default text when absent. If the text is not a valid JSON object, the error is
     * only printed and the default contact is returned.
     */
    public static Contact fromJson(String remaining) {
        Contact contact = new Contact();
        try {
            JSONObject json = new JSONObject(remaining);
            if (json.has("Pseudo")) {
                contact.setName(json.getString("Pseudo"));
            }
            if (json.has("Phone")) {
                contact.setPhone(json.getString("Phone"));
            }
            if (json.has("License")) {
                contact.setLicense(json.getString("License"));
            }
            if (json.has("Email")) {
                contact.setEmail(json.getString("Email"));
            }
            if (json.has("Password")) {
                contact.setPassword(json.getString("Password"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return contact;
    }
}
