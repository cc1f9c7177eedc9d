/*
 * Holds the connection, credential and execution settings for one federated deployment, and turns
 * them into a byte stream and back. Every field is fixed at construction except the deployment
 * version, which defaults to INVALID when not given and can be set later. The static write and
 * read methods must stay in step: read consumes values in exactly the order and widths that write
 * emits them, so adding or reordering a field means changing both together.
 */
package com.splunk.df.search;

import com.splunk.df.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import org.apache.log4j.Logger;

public class FederatedDeploymentInfo implements Serializable {
	final static Logger logger = Logger.getLogger(FederatedDeploymentInfo.class);

	public String getIP() {
		return ip;
	}

	public Integer getPort() {
		return port;
	}

	public String getDeploymentName() {
		return deploymentName;
	}

	public String getServiceAccount() {
		return serviceAccount;
	}

	public String getPassword() {
		return password;
	}

	public String getApp() {
		return app;
	}

	public int getFshMaxRemotePipeline() {
		return fshMaxRemotePipeline;
	}

	public FSHSplunkExecutionType getExecutionType() {
		return executionType;
	}

	public SplunkReleaseVersion getDeploymentVersion() {
		return deploymentVersion;
	}

	/**
	 * This is the only setter; the version field is left non-final so it can be replaced after
	 * construction.
	 */
	public void setDeploymentVersion(SplunkReleaseVersion version) {
		this.deploymentVersion = version;
	}

	public long getFshMaxSriCntr() {
		return fshMaxSriCntr;
	}

	/**
	 * Used when the version is not yet known, so the version is set to
	 * SplunkReleaseVersion.INVALID.
	 */
	public FederatedDeploymentInfo(String ip, Integer port, String deploymentName, String serviceAccount,
			String password, String app, int fshMaxRemotePipeline, FSHSplunkExecutionType executionType,
			long fshMaxSriCntr) {
		this.ip = ip;
		// The Integer parameter is unboxed into an int field, so passing a null port throws
		// NullPointerException here.
		this.port = port;
		this.deploymentName = deploymentName;
		this.serviceAccount = serviceAccount;
		this.password = password;
		this.app = app;
		this.deploymentVersion = SplunkReleaseVersion.INVALID;
		this.fshMaxRemotePipeline = fshMaxRemotePipeline;
		this.executionType = executionType;
		this.fshMaxSriCntr = fshMaxSriCntr;
	}

	/**
	 * Takes an explicit version, so read can restore a serialized version instead of resetting it
	 * to INVALID.
	 */
	public FederatedDeploymentInfo(String ip, Integer port, String deploymentName, String serviceAccount,
			String password, String app, SplunkReleaseVersion version, int fshMaxRemotePipeline,
			FSHSplunkExecutionType executionType, long fshMaxSriCntr) {
		this.ip = ip;
		this.port = port;
		this.deploymentName = deploymentName;
		this.serviceAccount = serviceAccount;
		this.password = password;
		this.app = app;
		this.deploymentVersion = version;
		this.fshMaxRemotePipeline = fshMaxRemotePipeline;
		this.executionType = executionType;
		this.fshMaxSriCntr = fshMaxSriCntr;
	}

	public static void write(OutputStream os, FederatedDeploymentInfo federatedDeploymentInfo) throws IOException {
		Utils.write(os, federatedDeploymentInfo.ip);
		Utils.write(os, federatedDeploymentInfo.port);
		Utils.write(os, federatedDeploymentInfo.deploymentName);
		Utils.write(os, federatedDeploymentInfo.serviceAccount);
		Utils.write(os, federatedDeploymentInfo.password);
		Utils.write(os, federatedDeploymentInfo.app);
		// Version and execution type are written before the two numeric limits, which differs from
		// the constructor's parameter order; read follows this stream order.
		SplunkReleaseVersion.write(os, federatedDeploymentInfo.deploymentVersion);
		FSHSplunkExecutionType.write(os, federatedDeploymentInfo.executionType);
		// The pipeline limit is written as an int and the counter as a long, matching readInt and
		// readLong in read.
		Utils.write(os, federatedDeploymentInfo.fshMaxRemotePipeline);
		Utils.write(os, federatedDeploymentInfo.fshMaxSriCntr);
	}

	public static FederatedDeploymentInfo read(InputStream is) throws IOException {
		String deserIP = Utils.readString(is);
		int deserPort = Utils.readInt(is);
		String deserDeploymentName = Utils.readString(is);
		String deserServiceAccount = Utils.readString(is);
		String deserPassword = Utils.readString(is);
		String deserApp = Utils.readString(is);
		SplunkReleaseVersion deserVersion = SplunkReleaseVersion.read(is);
		FSHSplunkExecutionType deserFSHSplunkExecutionType = FSHSplunkExecutionType.read(is);
		int deserFshMaxRemotePipeline = Utils.readInt(is);
		long deserFshMaxSriCntr = Utils.readLong(is);
		// Passing the values to the version-taking constructor keeps the deserialized version.
		return new FederatedDeploymentInfo(deserIP, deserPort, deserDeploymentName, deserServiceAccount, deserPassword,
				deserApp, deserVersion, deserFshMaxRemotePipeline, deserFSHSplunkExecutionType, deserFshMaxSriCntr);
	}

	private final String ip;
	private final int port;
	private final String deploymentName;
	private final String serviceAccount;
	private final String password;
	private final String app;
	/**
	 * Not final, because setDeploymentVersion may replace it.
	 */
	private SplunkReleaseVersion deploymentVersion;
	private final FSHSplunkExecutionType executionType;
	private final int fshMaxRemotePipeline;
	private final long fshMaxSriCntr;
}
