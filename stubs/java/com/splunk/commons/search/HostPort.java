// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: an immutable host:port pair (port -1: none bound).
package com.splunk.commons.search;

import java.io.Serializable;
import java.util.Objects;

public class HostPort implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String host;
	private final int port;

	public HostPort(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() { return host; }
	public int getPort() { return port; }

	@Override
	public String toString() { return host + ":" + port; }
	@Override
	public boolean equals(Object o) { return o instanceof HostPort && ((HostPort) o).port == port && Objects.equals(((HostPort) o).host, host); }
	@Override
	public int hashCode() { return Objects.hash(host, port); }
}
