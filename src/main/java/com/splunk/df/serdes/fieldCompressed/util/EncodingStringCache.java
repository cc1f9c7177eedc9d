package com.splunk.df.serdes.fieldCompressed.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Write side of the string ID table: hands out IDs for repeated text and writes new entries.
 */
public interface EncodingStringCache extends Writable {
	/**
	 * @return null if no ID, Integer value if ID exists
	 */
	Integer getId(String txt);
	void write(OutputStream out) throws IOException;
}
