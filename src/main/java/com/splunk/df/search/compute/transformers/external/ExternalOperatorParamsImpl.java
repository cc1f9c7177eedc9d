/*
 * Holds named operator parameters in a HashMap: setParam overwrites any earlier value for the same
 * name, and getParamValue returns null for a name that was never set.
 */
package com.splunk.df.search.compute.transformers.external;

import com.splunk.df.search.compute.sdk.ExternalOperatorParams;

import java.util.HashMap;

public class ExternalOperatorParamsImpl implements ExternalOperatorParams {

    private static final long serialVersionUID = 1L;

    private HashMap<String, Object> params = new HashMap<String,Object>();
    
    public Object getParamValue(String param) {
        return params.get(param);
    }

    public void setParam(String paramName, Object paramValue) {
        params.put(paramName, paramValue);
    }
}
