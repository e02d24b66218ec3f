package com.miverel.neojumblelibrary.util;

/**
 * Replacement (stand-in) for the vendored Mumble client library's exception: why a connection
 * ended (a Reject carries "Reject" in its message).
 */
public class JumbleException extends Exception
{
    public JumbleException(String message)
    {
        super(message);
    }

    public JumbleException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
