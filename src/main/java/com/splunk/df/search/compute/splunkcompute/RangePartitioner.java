/*
 * Assigns key-value records to partitions using a sorted list of boundary records and a
 * comparator.
 */
package com.splunk.df.search.compute.splunkcompute;

import java.util.List;

public class RangePartitioner implements Partitioner{
    private final List<SplunkRecord> ranges;
    private final SplunkComparator comparator;

    RangePartitioner(SplunkComparator comparator, List<SplunkRecord> ranges){
        this.ranges = ranges;
        this.comparator = comparator;
    }

    /**
     * Returns the first index whose boundary compares greater than the record, or the list size if
     * none does. For boundaries [10, 20]: 5 goes to 0, 15 to 1, 20 to 2 and 25 to 2.
     */
    @Override
    public int partition(SplunkRecord sr) {
        SplunkKVRecord kvSr = (SplunkKVRecord)sr;
        int size = ranges.size();
        int parId = -1;
        for(int i = 0; i < size; ++i){
            SplunkKVRecord range = (SplunkKVRecord)ranges.get(i);
            if(comparator.compare(range, kvSr) > 0){
                parId = i;
                break;
            }
        }
        if(parId < 0){
            parId = size;
        }

        return parId;
    }
}
