package com.miverel.neojumblelibrary.model;

/**
 * Replacement (stand-in) for the vendored Mumble client library: a received text message (HTML).
 */
public interface IMessage
{
    String getMessage();
}
