/*
 * Serializable contract that exposes one held value through getValue.
 */
package com.splunk.df.search.compute.objects;

import java.io.Serializable;

public interface SearchObject extends Serializable{

	public Object getValue();
}
