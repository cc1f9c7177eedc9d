/*
 * Orders key-value records by the fields of their keys, one field at a time, each field ascending
 * or descending. When all fields tie, the key seeds break the tie.
 */
package com.splunk.df.search.compute.splunkcompute;

import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResultFactory;

public class SearchResultComparator implements SplunkComparator{
    private final SearchResult.FieldMeta[] sortFields;
    private final int[] sortOrders;

    /**
     * true maps to 1 and false to -1, and each field result is multiplied by this value to flip
     * its order. isAscs must be at least as long as sortFields.
     */
    SearchResultComparator(SearchResult.FieldMeta[] sortFields, boolean[] isAscs){
        this.sortFields = sortFields;
        int len = isAscs.length;
        sortOrders = new int[len];
        for(int i = 0; i < len; ++i){
            boolean sortDirection = isAscs[i];
            sortOrders[i] = sortDirection?1:-1;
        }
    }

    @Override
    public int compare(SplunkRecord lhsSr, SplunkRecord rhsSr) {
        SplunkKVRecord lhsKvsr = (SplunkKVRecord)lhsSr;
        SplunkKVRecord rhsKvsr = (SplunkKVRecord)rhsSr;
        SearchResult lhs = lhsKvsr.getKey();
        SearchResult rhs = rhsKvsr.getKey();
        int len = sortFields.length;
        for(int i = 0; i < len; ++i){
            SearchResult.FieldMeta fieldName = sortFields[i];
            int ordering = sortOrders[i];
            Object lhsVal = lhs.getFieldValue(fieldName);
            Object rhsVal = rhs.getFieldValue(fieldName);

            // A null value sorts before a non-null one when ascending and after it when
            // descending. For example, lhs null and rhs 5 gives -1 ascending and 1 descending.
            if(lhsVal == null && rhsVal == null){
                // we move onto the next field
            }
            else{
                if(lhsVal != null && rhsVal == null){
                    return 1 * ordering;
                }
                if(lhsVal == null && rhsVal != null){
                    return -1 * ordering;
                }

                if(lhsVal != null && rhsVal != null){
                    int ret = SearchResultFactory.getInstance().compareTo(lhsVal, rhsVal);
                    if(ret != 0){
                        return ret * ordering;
                    }
                }
            }
        }

        // The seed comparison ignores the sort direction. If either seed is null, the records
        // compare equal.
        Long lhsSeed = lhs.seed();
        Long rhsSeed = rhs.seed();
        if(lhsSeed != null && rhsSeed != null){
            return lhsSeed.compareTo(rhsSeed);
        }

        /**
         * equal on all dimensions on which we can compare
         */
        return 0;
    }
}
