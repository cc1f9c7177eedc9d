// Replacement for the outside SDK class com.splunk.modularinput.Scheme: the description of a modular
// input printed for --scheme (stand-in written from the callers in src/main/java).
package com.splunk.modularinput;

import java.util.ArrayList;
import java.util.List;

public class Scheme {
	private final String title;
	private String description;
	/**
	 * This defaults to false here, while the SDK class defaults it to true.
	 */
	private boolean useExternalValidation;
	private final List<Argument> arguments = new ArrayList<>();

	public Scheme(String title) {
		this.title = title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setUseExternalValidation(boolean useExternalValidation) {
		this.useExternalValidation = useExternalValidation;
	}

	public void addArgument(Argument argument) {
		arguments.add(argument);
	}

	/** The scheme document; events are streamed as XML. */
	String toXml() {
		StringBuilder sb = new StringBuilder("<scheme><title>").append(EventWriter.escape(title)).append("</title>");
		if (description != null)
			sb.append("<description>").append(EventWriter.escape(description)).append("</description>");
		sb.append("<use_external_validation>").append(useExternalValidation).append("</use_external_validation>");
		sb.append("<streaming_mode>xml</streaming_mode><endpoint><args>");
		for (Argument argument : arguments)
			sb.append(argument.toXml());
		return sb.append("</args></endpoint></scheme>").toString();
	}
}
