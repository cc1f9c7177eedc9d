/*
 * Orders two records, returning an int whose sign gives their order.
 */
package com.splunk.df.search.compute.splunkcompute;

public interface SplunkComparator {

    int compare(SplunkRecord lhs, SplunkRecord rhs);
}
