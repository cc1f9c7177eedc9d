/*
 * Wraps a String; the no-argument constructor leaves the value null.
 */
package com.splunk.df.search.compute.objects;

public class _String extends BaseObject {
	public _String() {
		
	}
	public _String(String item) {
		value = item;
	}
}
