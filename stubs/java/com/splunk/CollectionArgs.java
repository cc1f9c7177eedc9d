// Replacement for the outside SDK class com.splunk.CollectionArgs: paging arguments (count, offset)
// for Job.getResults (stand-in written from the callers in src/main/java).
package com.splunk;

public class CollectionArgs extends Args {

	public void setCount(int count) {
		put("count", count);
	}

	public void setOffset(int offset) {
		put("offset", offset);
	}
}
