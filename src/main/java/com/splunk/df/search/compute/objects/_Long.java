/*
 * Wraps the given Long in BaseObject's value field, null included.
 */
package com.splunk.df.search.compute.objects;

public class _Long extends BaseObject {
	public _Long(Long item) {
		value = item;
	}
}
