// Replacement for the outside SDK class com.splunk.modularinput.ValidationDefinition: the
// configuration the host passes on stdin for --validate-arguments (stand-in written from the
// callers in src/main/java).
package com.splunk.modularinput;

import java.io.InputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class ValidationDefinition {
	private final Map<String, Parameter> parameters;

	private ValidationDefinition(Map<String, Parameter> parameters) {
		this.parameters = parameters;
	}

	/** Reads {@code <items>...<item name="i"><param name="p">v</param>...</item></items>}. */
	static ValidationDefinition parse(InputStream in) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		// Unlike the SDK, the item name is dropped.
		return new ValidationDefinition(Parameter.parse(root));
	}

	public Map<String, Parameter> getParameters() {
		return parameters;
	}
}
