// Replacement for the outside SDK class com.splunk.Service: a logged-in HTTPS session with a
// search server's REST API (stand-in written from the callers in src/main/java).
// The wire format it speaks is described in stubs/SDK-REST.md.
package com.splunk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class Service {
	/** Server version reported by server/info at connect time, e.g. "8.0.0". */
	public String version;

	private final String baseUrl;
	private final String prefix;
	private final SSLSocketFactory sslSocketFactory;
	private String sessionKey;

	private Service(ServiceArgs args) {
		baseUrl = "https://" + args.get("host") + ":" + args.get("port");
		String app = (String) args.get("app");
		prefix = app == null ? "/services/"
				: "/servicesNS/" + pathSegment((String) args.get("username")) + "/" + pathSegment(app) + "/";
		SSLSecurityProtocol protocol = (SSLSecurityProtocol) args.get("SSLSecurityProtocol");
		sslSocketFactory = trustAllFactory(protocol == null ? "TLS" : protocol.jsseName());
	}

	/** Logs in with the username and password of the arguments and reads the server version. */
	public static Service connect(ServiceArgs args) {
		Service service = new Service(args);
		try {
			Args login = new Args("username", args.get("username"));
			login.put("password", args.get("password"));
			service.sessionKey = service.json("POST", "/services/auth/login", login).getString("sessionKey");
			service.version = service.json("GET", "/services/server/info", new Args()).getJSONArray("entry")
					.getJSONObject(0).getJSONObject("content").getString("version");
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot log in to " + service.baseUrl, e);
		}
		return service;
	}

	public JobCollection getJobs() {
		return new JobCollection(this);
	}

	/** Configuration files by name; each lookup reads the stanzas of that file from the server. */
	public Map<String, EntityCollection> getConfs() {
		// Only get is overridden, so the map stays empty: containsKey, keySet and size see no conf
		// files here, unlike the SDK's ConfCollection, which lists them.
		return new HashMap<>() {
			@Override
			public EntityCollection get(Object conf) {
				return new EntityCollection(Service.this, "configs/conf-" + conf);
			}
		};
	}

	/** Forgets the session key; the server keeps no session state that needs ending. */
	public void logout() {
		sessionKey = null;
	}

	/**
	 * Sends a request to {@code path}: absolute when it starts with '/', else relative to
	 * /services/ (or /servicesNS/&lt;user&gt;/&lt;app&gt;/ when an app was given). A non-2xx reply throws.
	 */
	public ResponseMessage send(String path, RequestMessage request) throws IOException {
		URL url = new URL(baseUrl + (path.startsWith("/") ? path : prefix + path));
		HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
		conn.setSSLSocketFactory(sslSocketFactory);
		conn.setHostnameVerifier((host, session) -> true);
		conn.setRequestMethod(request.getMethod());
		request.getHeader().forEach(conn::setRequestProperty);
		if (sessionKey != null)
			conn.setRequestProperty("Authorization", "Splunk " + sessionKey);
		if (request.getContent() != null) {
			conn.setDoOutput(true);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(request.getContent().getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = conn.getResponseCode();
		// Any non-2xx status throws a checked IOException in this stub; the SDK throws its
		// unchecked HttpException, and only for status 400 and up.
		if (status / 100 != 2) {
			InputStream err = conn.getErrorStream();
			String body = err == null ? "" : new String(err.readAllBytes(), StandardCharsets.UTF_8);
			throw new IOException("HTTP " + status + " for " + request.getMethod() + " " + url.getPath() + ": " + body);
		}
		return new ResponseMessage(conn.getInputStream());
	}

	/**
	 * Sends {@code args} with output_mode=json, in the query for GET and as a form body for POST,
	 * and returns the parsed JSON reply.
	 */
	JSONObject json(String method, String path, Args args) throws IOException {
		RequestMessage request = new RequestMessage(method);
		path += "?output_mode=json";
		if (method.equals("GET")) {
			if (!args.isEmpty())
				path += "&" + Args.encode(args);
		} else {
			request.getHeader().put("Content-Type", "application/x-www-form-urlencoded");
			request.setContent(Args.encode(args));
		}
		try (InputStream in = send(path, request).getContent()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	private static String pathSegment(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/** TLS with the given protocol that accepts any server certificate (self-signed servers). */
	private static SSLSocketFactory trustAllFactory(String protocol) {
		try {
			SSLContext context = SSLContext.getInstance(protocol);
			context.init(null, new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} }, null);
			return context.getSocketFactory();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
