/*
 * Lists the protocol's message types and map keys as wire strings, plus one numeric limit.
 * toString yields the string form, or the number for the numeric constant, and getValue yields the
 * number.
 */
package com.splunk.df.search;

public enum DFSProtocolConstants {

	PROTO_DFS_ROOT("DFS_ROOT"),
	PROTO_DFS_USER_ID("user"),
	PROTO_DFS_AUTH_KEY("DFS_AUTH_KEY"),
	// Input search string key in the map
	PROTO_DFS_SEARCH_STR("dfsjob"),
	// Returned search result info key in the map
	PROTO_DFS_SRI("sri"),
	PROTO_DFS_CONF_BLOB("DFS_CONF_BLOB"),
	PROTO_DFS_ROLE_ID("role"),
	PROTO_DFS_AUTH("auth"),
	PROTO_DFS_SID("sid"),
	PROTO_DFS_FAILED("ACK_FAIL"),
	PROTO_DFS_ACK("ACK"),
	PROTO_DFS_WARN("ACK_WARN"),
	PROTO_DFS_ARGS("DFS_ARGS"),
	PROTO_DFS_NEWREQUEST("DFS_NEW_REQUEST"),
	PROTO_DFS_SECURITY_BOOTSTRAP_REQ("DFS_SECURITY_BOOTSTRAP_REQ"),
	PROTO_DFS_NEW_SEARCH_REQUEST("DFS_NEW_SRCH"),
	PROTO_DFS_COORDINATOR_STATUS("DFS_COORDINATOR_STATUS"),
	PROTO_DFS_SEARCH_UPDATE("DFS_SEARCH_UPDATE"),
	PROTO_DFS_SEARCH_COORDINATOR_UPDATE("DFS_SEARCH_COORDINATOR_UPDATE"),
	PROTO_DFS_MONITOR_REQ("DFS_MONITOR_REQUEST"),

	/**
	 * kick off the shutdown procedure
	 */
	PROTO_DFS_SHUTDOWN("DFS_SHUTDOWN"),
	PROTO_DFS_REPORT_SYSTEM_STATUS("DFS_REPORT_SYSTEM_STATUS"),
	PROTO_DFS_SPARK_CLUSTER_INFO("DFS_SPARK_CLUSTER_INFO"),
	PROTO_DFS_INVALID_REQUEST("DFS_INVALID_REQUEST"),
	PROTO_DFS_DFC_UP("DFS_DFC_UP"),
	// Maximum size of a control message
	PROTO_DFS_MAX_CONTROL_MESSAGE_SIZE(99999),
	PROTO_DFS_SH_SIG("SH_SIG"),
	PROTO_DFS_SPLUNK_SERVER_NAME("SplunkServerName"),
	PROTO_DFS_DFC_IP_ADDRESS("DfcIpAddress"),
	PROTO_DFS_RUN_SEARCH("RUN_SEARCH"),
	PROTO_DFS_CANCEL_SEARCH("DFS_CANCEL_SEARCH"),
	PROTO_DFS_FSH_INFO("FshInfo"),
	PROTO_DFS_KEEPALIVE("KeepAliveMaxTime"),
	PROTO_DFS_MAX_NUM_KEEPALIVE("MaxNumKeepAlive"),
	PROTO_DFS_SSL_CONFIG_REQ("DFS_SSL_CONFIG_REQ"),
	PROTO_DFS_RESERVE_PORT("DFS_RESERVE_PORT"),
	PROTO_DFS_META_PHASE_EXEC_TIMEOUT("dfs_meta_phase_exec_timeout");

	/**
	 * Only one of these two fields is meaningful per constant: string constants carry -1 here and
	 * the integer constant carries null in the string field.
	 */
	private String protoConstantStr;
	private int protoConstantInt;

	DFSProtocolConstants(String protoConstant) {
		protoConstantStr = protoConstant;
		protoConstantInt = -1;
	}

	DFSProtocolConstants(int protoContant) {
		protoConstantInt = protoContant;
		protoConstantStr = null;
	}

	/**
	 * Falls back to the numeric value only when no string was given.
	 */
	@Override
	public String toString() {
		return (null == protoConstantStr ? String.valueOf(protoConstantInt)
				: protoConstantStr);
	}

	/**
	 * Returns -1 for every string constant.
	 */
	public int getValue() {
		return protoConstantInt;
	}
}
