/*
 * Shared key constant, inherited by ExternalTransformer through extending this interface.
 */
package com.splunk.df.search.compute.sdk;

public interface ExternalConstants {
	public static final String EXTERNAL_COMMAND_PARAMS = "external.command.params";
}
