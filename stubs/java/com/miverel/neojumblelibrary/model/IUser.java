package com.miverel.neojumblelibrary.model;

/**
 * Replacement (stand-in) for the vendored Mumble client library: a user on the voice server.
 */
public interface IUser
{
    String getName();

    int getSession();

    /** The channel the user is in, or null when not known yet. */
    IChannel getChannel();
}
