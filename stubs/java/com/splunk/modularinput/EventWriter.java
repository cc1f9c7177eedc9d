// Replacement for the outside SDK class com.splunk.modularinput.EventWriter: writes a modular input's
// events as XML to stdout and its log lines to stderr (stand-in written from the callers in
// src/main/java).
package com.splunk.modularinput;

import java.io.PrintStream;

public class EventWriter {
	public static final String INFO = "INFO";
	public static final String WARN = "WARN";
	public static final String ERROR = "ERROR";

	private final PrintStream out;
	private final PrintStream err;
	private boolean streamStarted;

	EventWriter(PrintStream out, PrintStream err) {
		this.out = out;
		this.err = err;
	}

	/** Writes {@code <event><data>...</data></event>}, opening the {@code <stream>} on the first event. */
	public synchronized void writeEvent(Event event) throws MalformedDataException {
		if (event.getData() == null)
			throw new MalformedDataException("An event needs its data set to be written");
		if (!streamStarted) {
			out.print("<stream>");
			streamStarted = true;
		}
		out.println("<event><data>" + escape(event.getData()) + "</data></event>");
		out.flush();
	}

	/** Same as writeEvent, which is already safe for several threads. */
	public void synchronizedWriteEvent(Event event) throws MalformedDataException {
		writeEvent(event);
	}

	/** Writes {@code <severity> <message>} as one line to stderr. */
	public void log(String severity, String message) {
		err.println(severity + " " + message);
		err.flush();
	}

	/** Closes the {@code <stream>} if one was opened. */
	synchronized void close() {
		if (streamStarted)
			out.println("</stream>");
		out.flush();
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
