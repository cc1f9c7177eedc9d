package com.splunk.df.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Simple Java SDK for the Splunk REST API, built on top of {@link HttpURLConnection}.
 * <p>
 * To run a REST call on the Splunk REST API, create a {@link SplunkMiniSDK} instance (with the Splunk URI and either a
 * session token or a username and password) and use the different methods (get, post, postJSON, delete) to run the
 * respective HTTP commands. All requests ask for JSON output.
 * 
 * <pre>
 * SplunkMiniSDK sdk = new SplunkMiniSDK(URI.create("https://localhost:8089"), "&lt;username&gt;", "&lt;password&gt;");
 * JSONArray entries = sdk.get("/services/saved/searches").entries();
 * for (int i = 0; i &lt; entries.length(); i++) {
 *     String name = entries.getJSONObject(i).getString("name");
 *     // print the name of the saved search
 * }
 * </pre>
 * <p>
 * When the URI uses https, the server certificate and host name are checked as for any HTTPS connection of the JVM.
 *
 */
@Deprecated
public class SplunkMiniSDK {
	
	/** The mime type for forms in Splunk. */
	public static final String FORM_CONTENT_TYPE = "application/x-www-form";
	
    /** The mime type for json in Splunk. */
    public static final String JSON_CONTENT_TYPE = "application/json";
	
	private static final String OUTPUT_MODE = "output_mode=json";
	
	private final URI uri;
	private String sessionToken;
	
	public SplunkMiniSDK(final URI uri, final String sessionToken) {
		this.uri = uri;
		this.sessionToken = sessionToken;
	}
	
	public SplunkMiniSDK(final URI uri, final String username, final String password) throws IOException {
		this.uri = uri;
		this.sessionToken = getSessionToken(username, password);
	}
	
    public static SplunkMiniSDK create(URI uri, String user, String pass) throws IOException {
        return new SplunkMiniSDK(uri, new SplunkMiniSDK(uri, null).getSessionToken(user, pass));
    }
    
	private String getSessionToken(String user, String pass) throws IOException {
		return post("/services/auth/login", "username", user, "password", pass).raw().getString("sessionKey");
	}
	
	private URI getEndpoint(String path, String... kvs) throws UnsupportedEncodingException {
		return URI.create(uri.toString() + encodePath(path) + "?" + OUTPUT_MODE + createUrlParams(kvs));
	}
	
	private String encodePath(String path) throws UnsupportedEncodingException {
		ArrayList<String> pathParts = new ArrayList<String>();
		for (String p : path.split("/"))
			pathParts.add(encode(p).replace("+", "%20"));
		return StringUtils.join(pathParts, "/");
	}
	
	private String encode(String s) throws UnsupportedEncodingException {
		return URLEncoder.encode(s, "UTF-8");
	}
	
	private String createUrlParams(String[] kvs) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		if (kvs.length % 2 != 0)
			throw new IllegalArgumentException("kvs need to be divisible by two: " + Arrays.toString(kvs));
		for (int i = 0; i < kvs.length; i += 2) {
			sb.append("&");
			sb.append(encode(kvs[i]));
			sb.append("=");
			sb.append(encode(kvs[i + 1]));
		}
		return sb.toString();
	}
	
	public SplunkResponse get(String path, String... kvs) throws IOException {
		return executeHttpRequest(getEndpoint(path, kvs), new HttpMethod() {

			@Override
			public void handleConnection(HttpURLConnection conn) throws IOException {
				conn.setRequestMethod("GET");
			}
		});
	}
	
	public SplunkResponse post(String path, String... kvs) throws IOException {
		return doPost(path, createUrlParams(kvs), FORM_CONTENT_TYPE);
	}
	
    public SplunkResponse postJSON(String path, final String postData) throws IOException {
        return doPost(path, postData, JSON_CONTENT_TYPE);
    }
    
    private SplunkResponse doPost(String path, final String postData, final String contentType) throws IOException {
        return executeHttpRequest(getEndpoint(path), new HttpMethod() {

            @Override
            public void handleConnection(HttpURLConnection conn) throws IOException {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", contentType);
                conn.setRequestProperty("Content-Length", "" + postData.length());
                OutputStream out = null;
                try {
                    out = conn.getOutputStream();
                    IOUtils.write(postData.getBytes(), out);
                } finally {
                    IOUtils.closeQuietly(out);
                }
            }
        });
    }
	
	public SplunkResponse delete(String path, String... kvs) throws IOException {
		return executeHttpRequest(getEndpoint(path, kvs), new HttpMethod() {

			@Override
			public void handleConnection(HttpURLConnection conn) throws IOException {
				conn.setRequestMethod("DELETE");
			}
		});
	}
	
	private SplunkResponse executeHttpRequest(URI endpoint, HttpMethod httpMethod) throws IOException {
		InputStream in = null;
		try {
			URL u = endpoint.toURL();
			HttpURLConnection conn = (HttpURLConnection) u.openConnection();
			if (sessionToken != null)
				conn.setRequestProperty("Authorization", "Splunk " + sessionToken);
			httpMethod.handleConnection(conn);
			in = getInputStream(conn);
			
			SplunkResponse resp = new SplunkResponse(conn.getResponseCode(), parseContent(in));
			if (!resp.is2xx())
				throw new SplunkResponseException(resp);
			return resp;
		} finally {
			IOUtils.closeQuietly(in);
		}
	}
	
	/**
	 * The only reason we have to use this method is because if we get an error response, we still have access to the
	 * body through the error stream (though it has a different name, and you can't access both.)
	 */
	private InputStream getInputStream(HttpURLConnection conn) {
		try {
			return conn.getInputStream();
		} catch (Exception e) {
			return conn.getErrorStream();
		}
	}
	
	private synchronized JSONObject parseContent(InputStream content) throws IOException {
		try {
			JSONTokener tokener = new JSONTokener(content);
			return new JSONObject(tokener);
		} catch (Exception e) {
			return null;
		}
	}
	
	public String getURI() {
		return uri.toString();
	}

	/**
	 * Sets up the request on an {@link HttpURLConnection} for a particular HTTP method.
	 *
	 */
	private interface HttpMethod {
		
		/**
		 * Configure the connection and write any request body.
		 */
		void handleConnection(HttpURLConnection conn) throws IOException;
	}
	
	public static class SplunkResponseException extends IOException {

		private static final long serialVersionUID = 1L;
		
		private final SplunkResponse response;
		
		public SplunkResponseException(SplunkResponse response) {
			super("Did not get a 2xx status code when executing request. Got status_code=" + response.getStatusCode()
			        + ". See SplunkResponseException.getResponse() for more info.");
			this.response = response;
		}
		
		public SplunkResponse getResponse() {
			return response;
		}
	}
	
	public static class SplunkResponse {

		private final int statusCode;
		private final JSONObject raw;
		
		public SplunkResponse(int statusCode, JSONObject raw) {
			this.statusCode = statusCode;
			this.raw = raw;
		}
		
		public JSONObject raw() throws IOException {
			return raw;
		}
		
		public JSONArray entries() throws IOException {
			return raw.getJSONArray("entry");
		}
		
		public JSONObject firstEntry() throws IOException {
			return entries().getJSONObject(0);
		}
		
		public boolean is2xx() {
			return statusCode >= 200 && statusCode < 300;
		}
		
		public int getStatusCode() {
			return statusCode;
		}
		
		@Override
		public String toString() {
			// raw is null when the body was not valid JSON
			return "Status Code::" + statusCode + ", Message::" + raw;
		}

	}
	
}
