/*
 * Holds the host, port and credentials of a Splunk server behind FederatedMetaInfo. getVersion
 * logs in through the Splunk Java SDK on every call and returns the version the server reports,
 * while getApproximateEventCount always returns 0.
 */
package com.splunk.df.search;

import com.splunk.Service;
import com.splunk.ServiceArgs;

import java.io.Serializable;

public class SplunkFederatedMetaInfo implements FederatedMetaInfo, Serializable {
  private String splunkIP;
  private int splunkPort;
  private String user;
  private String password;

  public SplunkFederatedMetaInfo(String ip, int port, String user, String password) {
	splunkIP = ip;
	splunkPort = port;
	this.user = user;
	this.password = password;
  }

  @Override
  public String getVersion() {
	  ServiceArgs loginArgs = new ServiceArgs();
	  loginArgs.setHost(splunkIP);
	  loginArgs.setPort(splunkPort);
	  loginArgs.setUsername(this.user);
	  loginArgs.setPassword(this.password);
	  // Opens a new authenticated session on every call, so an unreachable host or a failed login
	  // surfaces as an exception thrown from getVersion.
	  Service service = Service.connect(loginArgs);
	  return service.version.toString();
  }

  @Override
  public long getApproximateEventCount() {
    return 0;
  }
}
