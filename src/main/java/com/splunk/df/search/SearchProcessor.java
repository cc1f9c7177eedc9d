package com.splunk.df.search;

import java.io.Serializable;

/**
 * Serializable, so implementations can be shipped along with distributed work.
 */
public interface SearchProcessor extends Serializable {
    /**
     * Data query definition.
     */
    public void setArgs(String query);

    /**
     * Name of the search processor.
     */
    public String getName();

    /**
     * Name of the search processor.
     */
    public void setName(String name);
}
