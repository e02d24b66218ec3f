package com.miverel.neojumblelibrary.model;

/**
 * Replacement (stand-in) for the vendored Mumble client library: a channel on the voice server.
 */
public interface IChannel
{
    int getId();
}
