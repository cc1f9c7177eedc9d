package com.splunk.df.util.security;

/**
 * Holds basic authentication credentials for a remote server.
 */
public class BasicCredentials extends Credentials {
    private final String username;
    private final String password;

    /**
     * Default constructor that uses "admin/changeme" as the credential.
     */
    public BasicCredentials() {
        // The no-argument form always yields these fixed values, so any caller relying on it gets
        // the same username and password.
        this("admin", "changeme");
    }

    /**
     * Creates a new set of Splunk basic authentication credentials with a username and password.
     *
     * @param username Non-null, non-empty username.
     * @param password Non-null password.
     */
    public BasicCredentials(String username, String password) {
        // Checked before assignment so an instance never holds a null or empty username; an empty
        // password is still accepted.
        if (username == null || username.equals(""))
            throw new IllegalArgumentException("Username must not be null or empty.");
        if (password == null)
            throw new IllegalArgumentException("Password must not be null.");

        this.username = username;
        this.password = password;
    }

    /**
     * Gets the username.
     *
     * @return The username.
     */
    public String getUsername() {
        return username;
    }

    /**
     * Gets the password.
     *
     * @return The password.
     */
    public String getPassword() {
        return password;
    }

    @Override
    public String serialize() {
        // Output puts the password in plain text, e.g. "username=admin password=changeme"; values
        // containing spaces are not escaped.
        return String.format("username=%1$s password=%2$s", username, password);
    }
}
