// Replacement for the outside SDK class com.splunk.modularinput.Script: the life cycle of a modular
// input run by its host (stand-in written from the callers in src/main/java).
package com.splunk.modularinput;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;

public abstract class Script {

	public abstract Scheme getScheme();

	/** Checks a configuration before the host accepts it; throw to reject it. Accepts all by default. */
	public void validateInput(ValidationDefinition definition) throws Exception {
	}

	public abstract void streamEvents(InputDefinition inputs, EventWriter ew)
			throws MalformedDataException, XMLStreamException, IOException;

	/**
	 * {@code --scheme}: prints the scheme XML. {@code --validate-arguments}: reads the validation XML
	 * from stdin and calls validateInput; a rejection is printed as
	 * {@code <error><message>...</message></error>}. No argument: reads the input definition XML from
	 * stdin and streams events to stdout, logs to stderr. Any failure ends the process with exit
	 * code 1 (the caller's main does not use a return value); success returns normally (exit 0).
	 */
	public void run(String[] args) {
		EventWriter ew = new EventWriter(System.out, System.err);
		String mode = args.length == 0 ? "" : args[0];
		try {
			switch (mode) {
			case "--scheme" -> System.out.println(getScheme().toXml());
			case "--validate-arguments" -> validateInput(ValidationDefinition.parse(System.in));
			case "" -> {
				streamEvents(InputDefinition.parse(System.in), ew);
				ew.close();
			}
			default -> throw new IllegalArgumentException("Unknown argument: " + mode);
			}
		} catch (Exception e) {
			String message = e.getMessage() != null ? e.getMessage() : e.toString();
			if (mode.equals("--validate-arguments"))
				System.out.println("<error><message>" + EventWriter.escape(message) + "</message></error>");
			else
				ew.log(EventWriter.ERROR, message);
			System.out.flush();
			System.exit(1);
		}
	}
}
