// Replacement for the outside SDK class com.splunk.modularinput.InputDefinition: the configured
// stanzas the host passes on stdin when it starts a modular input (stand-in written from the
// callers in src/main/java).
package com.splunk.modularinput;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class InputDefinition {
	private final Map<String, Map<String, Parameter>> inputs = new LinkedHashMap<>();

	/** Reads {@code <input>...<configuration><stanza name="s"><param name="p">v</param>...}. */
	static InputDefinition parse(InputStream in) throws Exception {
		InputDefinition definition = new InputDefinition();
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		// Unlike the SDK, server_host, server_uri, session_key and checkpoint_dir are not read.
		NodeList stanzas = root.getElementsByTagName("stanza");
		for (int i = 0; i < stanzas.getLength(); i++) {
			Element stanza = (Element) stanzas.item(i);
			definition.inputs.put(stanza.getAttribute("name"), Parameter.parse(stanza));
		}
		return definition;
	}

	/** Stanza name to its parameters by name. */
	public Map<String, Map<String, Parameter>> getInputs() {
		return inputs;
	}

	@Override
	public String toString() {
		return inputs.toString();
	}
}
