// Replacement for the outside SDK class com.splunk.ServiceArgs: the connection settings read by
// Service.connect (stand-in written from the callers in src/main/java).
package com.splunk;

public class ServiceArgs extends Args {

	public void setUsername(String username) {
		put("username", username);
	}

	public void setPassword(String password) {
		put("password", password);
	}

	public void setHost(String host) {
		put("host", host);
	}

	public void setPort(int port) {
		put("port", port);
	}

	public void setApp(String app) {
		put("app", app);
	}

	public void setSSLSecurityProtocol(SSLSecurityProtocol protocol) {
		put("SSLSecurityProtocol", protocol);
	}
}
