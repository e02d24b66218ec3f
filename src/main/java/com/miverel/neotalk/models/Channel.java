/*
 * A plain holder for one voice server channel: id, name, parent id and description, read and
 * written through accessors.
 */
package com.miverel.neotalk.models;

/**
 * A channel of the voice server.
 */
public class Channel {
    private int mId;
    private String mName;
    private int mParent;
    private String mDescription;

    public Channel() {
        // The defaults mark a channel that has not been set: -1 for id and parent, empty text for
        // name and description, so no getter returns null before a setter runs.
        mId = -1;
        mName = "";
        mParent = -1;
        mDescription = "";
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getParent() {
        return mParent;
    }

    public void setParent(int parent) {
        mParent = parent;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }
}
