/*
 * Holds one licence's serial, user name and phone number as mutable fields that are
 * package-visible as well as reachable through accessors; toString joins the three with single
 * spaces.
 */
package com.miverel.neoappserver.models;

/**
 * A licence of the customer's account: its serial, the user's name and phone number.
 *
 */

public class LicenceInformation {

    String serial;
    String name;
    String phoneNumber;

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public String toString() {
        // A null field shows as the text null: serial MA1, no name and phone 06 give "MA1 null
        // 06".
        return serial + " " + name + " " + phoneNumber;
    }
}
