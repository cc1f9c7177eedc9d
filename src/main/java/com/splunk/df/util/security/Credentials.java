package com.splunk.df.util.security;

/**
 * Represents credentials to connect to a remote server.
 */
public abstract class Credentials {

    /**
     * Serializes the credentials.
     *
     * @return The serialized credentials.
     */
    public abstract String serialize();
}
