/*
 * An immutable value for one voice server entry: id, display name, host, port, user name and
 * password. All are set once in the constructor and read only through getters, with the port kept
 * apart from the host and no setters.
 */
package com.miverel.neotalk.voip;

/**
 * The voice server to connect to and the account to log in with.
 */
public class VoipServerModel {
    private int mId;
    private String mName;
    private String mHost;
    private int mPort;
    private String mUsername;
    private String mPassword;

    public VoipServerModel(int id, String name, String host, int port, String username, String password) {
        mId = id;
        mName = name;
        mHost = host;
        mPort = port;
        mUsername = username;
        mPassword = password;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getHost() {
        return mHost;
    }

    public int getPort() {
        return mPort;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }
}
