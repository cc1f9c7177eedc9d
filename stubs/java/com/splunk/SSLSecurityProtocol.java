// Replacement for the outside SDK enum com.splunk.SSLSecurityProtocol: the TLS version Service
// asks for (stand-in written from the callers in src/main/java).
package com.splunk;

public enum SSLSecurityProtocol {
	/**
	 * Only TLSv1_2 exists in this stub; the SDK enum also has TLSv1, TLSv1_1 and SSLv3.
	 */
	TLSv1_2;

	/** The JSSE protocol name, e.g. "TLSv1.2". */
	String jsseName() {
		return name().replace('_', '.');
	}
}
