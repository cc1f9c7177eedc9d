package com.splunk.df.util.security;

/**
 * Represents a connection to a remote Splunk instance.
 */
public class SplunkConnection {
    private final BasicCredentials credentials;
    private final String host;
    private final int port;

    /**
     * Default constructor that connects to "localhost:8089" with "admin/changeme" as the credential.
     */
    public SplunkConnection() {
        // Delegates to the validating constructor, so the defaults pass the same checks as
        // caller-supplied values.
        this(new BasicCredentials(), "localhost", 8089);
    }

    /**
     * Creates a new connection to a remote Splunk instance.
     *
     * @param credentials Non-null credentials.
     * @param host        Non-null, non-empty host name.
     * @param port        Port number greater than 0.
     */
    public SplunkConnection(BasicCredentials credentials, String host, int port) {
        if (credentials == null)
            throw new IllegalArgumentException("Credentials must be provided.");
        if (host == null || host.equals(""))
            throw new IllegalArgumentException("Host must be provided.");
        // Only the lower bound is checked; any positive int, including values above 65535, is
        // accepted.
        if (port < 1)
            throw new IllegalArgumentException("Port must be a greater than 0.");

        this.credentials = credentials;
        this.host = host;
        this.port = port;
    }

    /**
     * Gets the credentials.
     *
     * @return The credentials.
     */
    public BasicCredentials getCredentials() {
        return credentials;
    }

    /**
     * Gets the host name.
     *
     * @return The host name.
     */
    public String getHost() {
        return host;
    }

    /**
     * Gets the port number.
     *
     * @return The port number.
     */
    public int getPort() {
        return port;
    }

    /**
     * Serializes the connection.
     *
     * @return The serialized connection.
     */
    public String serialize() {
        // Appends the credentials' own serialization, e.g. "host=localhost port=8089
        // username=admin password=changeme".
        return String.format("host=%1$s port=%2$s %3$s", host, port, credentials.serialize());
    }
}
