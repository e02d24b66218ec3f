/*
 * Holds one customer's id, name, server and channel, together with the host, ids and ports of a
 * server linked to that customer, as a plain mutable bean. No field is validated or derived, and
 * each getter returns exactly what its setter last stored.
 */
package com.miverel.neoappserver.models;

/**
 * Contains information about a customer and its Mumble server.
 *
 */

public class ServerInformation {

    /**
     * These fields have package access, so classes in this package can read or write them directly
     * without going through the setters.
     */
    String customerChannel;
    /**
     * Until set, int fields hold 0 and String fields hold null, so an id of 0 cannot be told apart
     * from an unset one.
     */
    int customerId;
    String customerName;
    String customerServer;
    String mumbleServer;
    int mumbleServerId;
    int mumbleServerPort;
    int mumbleServerControlPort;
    int mumbleServerVirtualId;

    public String getCustomerServer() {
        return customerServer;
    }

    public void setCustomerServer(String customerServer) {
        this.customerServer = customerServer;
    }

    public int getCustomerId() {
        return customerId;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public int getMumbleServerVirtualId() {
        return mumbleServerVirtualId;
    }

    public void setMumbleServerVirtualId(int mumbleServerVirtualId) {
        this.mumbleServerVirtualId = mumbleServerVirtualId;
    }

    public int getMumbleServerId() {
        return mumbleServerId;
    }

    public void setMumbleServerId(int mumbleServerId) {
        this.mumbleServerId = mumbleServerId;
    }

    public String getMumbleServer() {
        return mumbleServer;
    }

    public void setMumbleServer(String mumbleServer) {
        this.mumbleServer = mumbleServer;
    }

    public int getMumbleServerPort() {
        return mumbleServerPort;
    }

    public void setMumbleServerPort(int mumbleServerPort) {
        // Any int is accepted and stored as given, with no range check.
        this.mumbleServerPort = mumbleServerPort;
    }

    public int getMumbleServerControlPort() {
        return mumbleServerControlPort;
    }

    public void setMumbleServerControlPort(int mumbleServerControlPort) {
        this.mumbleServerControlPort = mumbleServerControlPort;
    }

    public String getCustomerChannel() {
        return customerChannel;
    }

    public void setCustomerChannel(String customerChannel) {
        this.customerChannel = customerChannel;
    }
}
