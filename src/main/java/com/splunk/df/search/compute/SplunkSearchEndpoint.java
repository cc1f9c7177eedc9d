/*
 * Holds the connection and query details for a search endpoint and serializes them to a stream in
 * a fixed field order that read mirrors. The nullable SPL and version fields are each preceded by
 * an int flag, 1 for null and 0 for present.
 */
package com.splunk.df.search.compute;

import com.splunk.df.search.SplunkReleaseVersion;
import com.splunk.df.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import org.json.JSONObject;

public class SplunkSearchEndpoint implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String provider = "splunk";
	private String host;
	private int port;
	private String user;
	private String password;
	private String splToExecute;
	private String app;
	private SplunkReleaseVersion version;

	/**
	 * Expects "hostport" as "host:port", so "idx:8089" gives host "idx" and port 8089. Without a
	 * colon tokens[1] throws, and a non-numeric port throws NumberFormatException. The app stays
	 * null here.
	 */
	public SplunkSearchEndpoint(JSONObject metaInfo) {

		String hostport = metaInfo.getString("hostport");
		String[] tokens = hostport.split(":");
		this.host = tokens[0];
		this.port = Integer.valueOf(tokens[1]);
		this.user = metaInfo.getString("username");
		this.password = metaInfo.getString("password");
		this.splToExecute = metaInfo.getString("spl");
		this.version = null;
	}

	/**
	 * Defaults the app to "search" and leaves SPL and version null.
	 */
	public SplunkSearchEndpoint(String host, int port, String user, String password) {
		this(host, port, user, password, "search");
	}
	
	public SplunkSearchEndpoint(String host, int port, String user, String password, String app) {
		this(host, port, user, password, null, null, app);
	}
	
	/**
	 * Defaults the app to "search".
	 */
	public SplunkSearchEndpoint(String host, int port, String user, String password, String spl, SplunkReleaseVersion version) {
		this(host, port, user, password, spl, version, "search"); 
	}
	
	public SplunkSearchEndpoint(String host, int port, String user, String password, String spl, SplunkReleaseVersion version, String app) {
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
		this.splToExecute = spl;
		this.version = version;
		this.app = app;

	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public String getProvider() {
		return provider;
	}

	public String getSPL() {
		return splToExecute;
	}

	public String getApp() {
		return app;
	}

	public SplunkReleaseVersion getVersion() {
		return version;
	}

	@Override
	public String toString() {
		// The password is replaced by asterisks in this text.
		return String.format("Splunk search endpoint: %s:****@%s:%d -> \"%s\"", user, host, port, splToExecute);
	}

	public static void write(OutputStream os, SplunkSearchEndpoint se) throws IOException {
		Utils.write(os, se.host);
		Utils.write(os, se.port);
		Utils.write(os, se.user);
		Utils.write(os, se.password);
		// splToExecute
		if (se.splToExecute == null) {
			Utils.write(os, 1);
			SearchResultFactory.writeNullValue(os);
		} else {
			Utils.write(os, 0);
			Utils.write(os, se.splToExecute);
		}
		
		// The app is written directly, with no null flag before it.
		Utils.write(os, se.app);
		
		// version
		if (se.version == null) {
			Utils.write(os, 1);
			SearchResultFactory.writeNullValue(os);
		} else {
			Utils.write(os, 0);
			SplunkReleaseVersion.write(os, se.version);
		}
	}

	/**
	 * Reads fields in exactly the order write emits them, so a change to one method must be
	 * mirrored in the other.
	 */
	public static SplunkSearchEndpoint read(InputStream is) throws IOException {
		String dsHost = Utils.readString(is);
		int dsPort = Utils.readInt(is);
		String dsUser = Utils.readString(is);
		String dsPassword = Utils.readString(is);

		int isNull = Utils.readInt(is);
		String dsSplToExecute;
		if (isNull == 1)
			dsSplToExecute = null;
		else
			dsSplToExecute = Utils.readString(is);
		
		String dsApp = Utils.readString(is);

		isNull = Utils.readInt(is);
		SplunkReleaseVersion dsVersion;
		if (isNull == 1) {
			dsVersion = null;
		} else {
			dsVersion = SplunkReleaseVersion.read(is);
		}

		// Uses the full constructor so the app and version come back as they were written.
		return new SplunkSearchEndpoint(dsHost, dsPort, dsUser, dsPassword, dsSplToExecute, dsVersion, dsApp);
	}
}
