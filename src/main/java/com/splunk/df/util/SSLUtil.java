package com.splunk.df.util;

import com.splunk.df.security.NIOTls;

import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class SSLUtil {
	/**
	 * Makes every later HttpsURLConnection accept any server certificate and host name.
	 */
	public static void trustEveryone() {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, NIOTls.trustAllCertificates(), null);
			// Both defaults are JVM-wide and apply to connections created afterwards. A factory or
			// verifier set on a single connection still takes precedence.
			HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier((hostname, session) -> true);
		} catch (GeneralSecurityException e) {
			throw new DFSException(e);
		}
	}
}
