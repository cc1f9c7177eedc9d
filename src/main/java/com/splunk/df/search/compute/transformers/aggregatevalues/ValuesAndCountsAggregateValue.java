/*
 * Merges value-to-count maps by summing counts per key into one HashMap. Both accumulate overloads
 * add each incoming key's count to the existing count, taken as zero when the key is absent.
 * getValue returns the live map, and the merge overload reads that same map from another instance.
 */
package com.splunk.df.search.compute.transformers.aggregatevalues;

import java.util.HashMap;
import java.util.Map;

public class ValuesAndCountsAggregateValue extends BaseAggregateValue {

    private Map<Object, Long> valsCountsMap = new HashMap<Object, Long>();

    @Override
    public AggregateValue accumulate(Object item) {
        assert item instanceof Map;

        @SuppressWarnings("unchecked")
        Map<Object, Long> itemAsMap = (Map<Object, Long>) item;

        for (Object o : itemAsMap.keySet()) {
            // Example: held {a=2} plus item {a=3, b=1} gives {a=5, b=1}.
            Long existingCount = ((valsCountsMap.get(o) == null) ? 0 : valsCountsMap.get(o) )
                    ;
            valsCountsMap.put(o, (itemAsMap.get(o) + existingCount));
        }
        return this;
    }

    @Override
    public AggregateValue accumulate(AggregateValue aggregateValue) {

        assert aggregateValue instanceof ValuesAndCountsAggregateValue;

        @SuppressWarnings("unchecked")
        Map<Object, Long> agValMap = (Map<Object, Long>) aggregateValue.getValue();

        for (Object o : agValMap.keySet()) {
            Long existingCount = ((valsCountsMap.get(o) == null) ? 0 : valsCountsMap.get(o) )
                    ;
            valsCountsMap.put(o, (agValMap.get(o) + existingCount));
        }
        return this;
    }

    @Override
    public Object getValue() {
        return valsCountsMap;
    }

}
