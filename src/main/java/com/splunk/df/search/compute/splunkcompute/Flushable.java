/*
 * Abstracts a serdes writer: flushing its buffer, exposing the object it writes to, and tracking
 * whether it has been ended.
 */
package com.splunk.df.search.compute.splunkcompute;

import java.io.IOException;

public interface Flushable {

	void flush() throws IOException;
	
	Object source();
	
	void end();
	
	boolean ended();
}
