/*
 * Reads id-to-text entries from a stream and maps ids back to text.
 */
package com.splunk.df.serdes.fieldCompressed.util;

import java.io.IOException;
import java.io.InputStream;

public interface DecodingStringCache {
	void readFrom(InputStream in) throws IOException;
	String getText(int id);
}
