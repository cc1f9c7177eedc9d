/*
 * Maps a record to the index of the partition it belongs to.
 */
package com.splunk.df.search.compute.splunkcompute;

public interface Partitioner {

    int partition(SplunkRecord sr);
}
