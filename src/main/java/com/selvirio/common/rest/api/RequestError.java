package com.selvirio.common.rest.api;

/**
 * The entity of an error response, carrying the message of the exception
 */
public class RequestError
{
    /**
     * Kept as given, null included.
     */
    private final String message;

    /**
     * @param message the error message
     */
    public RequestError(String message)
    {
        this.message = message;
    }

    /**
     * The error message
     *
     * @return the message
     */
    public String getMessage()
    {
        return message;
    }
}
