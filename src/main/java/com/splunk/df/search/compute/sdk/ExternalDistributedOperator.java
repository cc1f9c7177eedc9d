package com.splunk.df.search.compute.sdk;

import java.io.Serializable;

/**
 * Base interface implemented by all operators (mappers / explodes / reducers ...)
 */
public interface ExternalDistributedOperator extends Serializable {
}
