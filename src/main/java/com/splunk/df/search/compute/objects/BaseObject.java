/*
 * Holds one value that subclasses set in their constructors.
 */
package com.splunk.df.search.compute.objects;

public abstract class BaseObject implements SearchObject{
	private static final long serialVersionUID = 1L;
	Object value;
	
	public Object getValue(){
		return this.value;
	}

}
