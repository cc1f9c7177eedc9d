// Replacement for the outside SDK class com.splunk.modularinput.Parameter: a configuration value of a
// modular input (stand-in written from the callers in src/main/java). Only single values
// (<param name="...">value</param>) occur in this code base.
package com.splunk.modularinput;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class Parameter {

	/** The {@code <param name="n">value</param>} elements under {@code parent}, by name. */
	static Map<String, Parameter> parse(Element parent) {
		Map<String, Parameter> params = new LinkedHashMap<>();
		// param_list entries are dropped, where the SDK builds a MultiValueParameter.
		NodeList nodes = parent.getElementsByTagName("param");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element param = (Element) nodes.item(i);
			params.put(param.getAttribute("name"), new SingleValueParameter(param.getTextContent().trim()));
		}
		return params;
	}
}
