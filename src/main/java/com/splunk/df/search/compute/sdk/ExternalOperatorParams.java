package com.splunk.df.search.compute.sdk;

import java.io.Serializable;

/**
 * An operator may have parameters that serve it's configuration
 * Those parameters are set by name-value pair.
 * 
 */
public interface ExternalOperatorParams extends Serializable {
	/**
	 * Returns the value of the parameter specified by paramName
	 * 
	 * @param paramName
	 * @return
	 */
	Object getParamValue(String paramName);

	/**
	 * Inserts a name-value pair to the map, given a name and a value
	 * 
	 * @param paramName
	 * @param paramValue
	 */
	void setParam(String paramName, Object paramValue);
}
