// Replacement for the outside SDK class com.splunk.ResultsReaderXml: streams the results of an XML
// results page (see stubs/SDK-REST.md) as Events (stand-in written from the callers in
// src/main/java).
package com.splunk;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class ResultsReaderXml implements Iterable<Event> {
	private final List<String> fields = new ArrayList<>();
	private InputStream in;
	private XMLStreamReader xml;
	private boolean atResult;

	/**
	 * Reads up to the first {@code <result>}, collecting the names of {@code <meta><fieldOrder>}.
	 * An empty body is an empty page.
	 */
	public ResultsReaderXml(InputStream stream) throws IOException {
		in = new BufferedInputStream(stream);
		in.mark(1);
		if (in.read() < 0) {
			in.close();
			return;
		}
		in.reset();
		try {
			xml = XMLInputFactory.newInstance().createXMLStreamReader(in, "UTF-8");
			boolean inFieldOrder = false;
			while (xml.hasNext()) {
				int event = xml.next();
				if (event == XMLStreamReader.START_ELEMENT) {
					String name = xml.getLocalName();
					if (name.equals("result")) {
						atResult = true;
						return;
					} else if (name.equals("fieldOrder")) {
						inFieldOrder = true;
					} else if (inFieldOrder && name.equals("field")) {
						fields.add(xml.getElementText());
					}
				} else if (event == XMLStreamReader.END_ELEMENT && xml.getLocalName().equals("fieldOrder")) {
					inFieldOrder = false;
				}
			}
			close();
		} catch (XMLStreamException e) {
			throw new IOException("Malformed results XML", e);
		}
	}

	private void close() throws XMLStreamException, IOException {
		xml.close();
		in.close();
	}

	/** Field names of the page in column order (empty when the page has no fieldOrder). */
	public Collection<String> getFields() {
		return fields;
	}

	/** The next result, or null after the last one. */
	public Event getNextEvent() throws IOException {
		if (!atResult)
			return null;
		try {
			Event result = new Event();
			String key = null;
			List<String> values = new ArrayList<>();
			while (true) {
				int event = xml.next();
				if (event == XMLStreamReader.START_ELEMENT) {
					if (xml.getLocalName().equals("field")) {
						key = xml.getAttributeValue(null, "k");
						values.clear();
					} else if (xml.getLocalName().equals("text")) {
						values.add(xml.getElementText());
					}
				} else if (event == XMLStreamReader.END_ELEMENT) {
					if (xml.getLocalName().equals("field") && !values.isEmpty()) {
						result.putValues(key, values);
					} else if (xml.getLocalName().equals("result")) {
						break;
					}
				}
			}
			atResult = false;
			while (xml.hasNext()) {
				if (xml.next() == XMLStreamReader.START_ELEMENT && xml.getLocalName().equals("result")) {
					atResult = true;
					break;
				}
			}
			if (!atResult)
				close();
			return result;
		} catch (XMLStreamException e) {
			throw new IOException("Malformed results XML", e);
		}
	}

	public Iterator<Event> iterator() {
		return new Iterator<Event>() {
			private Event next = read();

			public boolean hasNext() {
				return next != null;
			}

			public Event next() {
				if (next == null)
					throw new NoSuchElementException();
				Event current = next;
				next = read();
				return current;
			}
		};
	}

	private Event read() {
		try {
			return getNextEvent();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
