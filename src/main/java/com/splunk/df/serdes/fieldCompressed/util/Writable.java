package com.splunk.df.serdes.fieldCompressed.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Type tags written ahead of each record so the reader can tell records apart.
 */
public interface Writable {
	byte EVENT=(byte)0;
	byte CACHE=(byte)1;
	byte HEADER=(byte)2;
	byte getType();

	/**
	 * Records (events, headers) write themselves through the string cache; the cache itself is
	 * written with its own write(OutputStream).
	 */
	default void write(OutputStream out, EncodingStringCache cache) throws IOException {
		throw new UnsupportedOperationException(getClass().getName() + " is not written through a string cache");
	}
}
