package com.miverel.neojumblelibrary.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Replacement (stand-in) for the vendored Mumble client library: the voice server to connect to,
 * with the user name and password to log in with.
 */
public class Server implements Parcelable
{
    private final int mId;
    private final String mName;
    private final String mHost;
    private final int mPort;
    private final String mUsername;
    private final String mPassword;

    public Server(int id, String name, String host, int port, String username, String password)
    {
        mId = id;
        mName = name;
        mHost = host;
        mPort = port;
        mUsername = username;
        mPassword = password;
    }

    public String getHost()
    {
        return mHost;
    }

    public int getPort()
    {
        return mPort;
    }

    public String getUsername()
    {
        return mUsername;
    }

    public String getPassword()
    {
        return mPassword;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(mId);
        dest.writeString(mName);
        dest.writeString(mHost);
        dest.writeInt(mPort);
        dest.writeString(mUsername);
        dest.writeString(mPassword);
    }

    public static final Creator<Server> CREATOR = new Creator<Server>()
    {
        @Override
        public Server createFromParcel(Parcel in)
        {
            return new Server(in.readInt(), in.readString(), in.readString(), in.readInt(), in.readString(), in.readString());
        }

        @Override
        public Server[] newArray(int size)
        {
            return new Server[size];
        }
    };
}
