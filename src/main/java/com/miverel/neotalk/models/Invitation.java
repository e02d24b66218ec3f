/*
 * Holds an invitation to a channel: the channel's name, its parent channel, the inviting host's
 * pseudo and phone, and a date, and converts it to and from JSON text. All fields start null.
 * toJson writes null texts as JSON null, and fromJson checks isNull, so a key that is missing or
 * null leaves the field null again.
 */
package com.miverel.neotalk.models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Invitation {

    private String hostPseudo;
    private String hostPhone;
    private String channelName;
    private String parentChannelName;
    private Date date;

    public String getParentChannelName() {
        return parentChannelName;
    }

    public void setParentChannelName(String parentChannelName) {
        this.parentChannelName = parentChannelName;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getHostPseudo() {
        return hostPseudo;
    }

    public void setHostPseudo(String hostPseudo) {
        this.hostPseudo = hostPseudo;
    }

    public String getHostPhone() {
        return hostPhone;
    }

    public void setHostPhone(String hostPhone) {
        this.hostPhone = hostPhone;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }




    /**
     * The date is formatted in the device's default time zone, and a null date throws. Texts are
     * quoted and escaped by JSONObject.quote; a null text is written as JSON null.
     */
    public String toJson() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        return "{"
                + "\"ParentChannelName\":" + quote(parentChannelName) + ","
                + "\"ChannelName\":" + quote(channelName) + ","
                + "\"HostPseudo\":" + quote(hostPseudo) + ","
                + "\"HostPhone\":" + quote(hostPhone) + ","
                + "\"Date\":\"" + dateFormat.format(date) + "\""
                + "}";
    }

    /**
     * Needed because JSONObject.quote turns null into an empty text, while fromJson reads only
     * JSON null as no value.
     */
    private static String quote(String text) {
        return text == null ? "null" : JSONObject.quote(text);
    }

    public static Invitation fromJson(String arg) {
        Invitation invitation = new Invitation();
        try {
            JSONObject json = new JSONObject(arg);

            if (!json.isNull("ParentChannelName")) {
                invitation.setParentChannelName(json.getString("ParentChannelName"));
            }

            if (!json.isNull("ChannelName")) {
                invitation.setChannelName(json.getString("ChannelName"));
            }

            if (!json.isNull("HostPseudo")) {
                invitation.setHostPseudo(json.getString("HostPseudo"));
            }

            if (!json.isNull("HostPhone")) {
                invitation.setHostPhone(json.getString("HostPhone"));
            }

            // The date is parsed with the same pattern toJson uses. A text that does not parse is
            // printed and the date becomes the current time, while a missing Date key leaves the
            // date null.
            if (json.has("Date")) {
                // A new formatter is made on each call, so no SimpleDateFormat instance is shared
                // between calls.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                String jsonDate = json.getString("Date");
                Date date = new Date();
                try {
                    date = dateFormat.parse(jsonDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                invitation.setDate(date);
            }

        } catch (JSONException e) {
            // On malformed JSON, the fields set before the failure are kept and the rest stay
            // null.
            e.printStackTrace();
        }
        return invitation;
    }
}
