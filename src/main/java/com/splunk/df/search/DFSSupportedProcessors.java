/*
 * Answers whether a processor name is in one of two fixed sets. One set holds every processor
 * distributed search accepts. The other is a smaller set, each of whose names is also in the
 * first, of those allowed for low-latency runs. One lazily created instance holds both sets, and
 * lookups are exact, case-sensitive matches.
 */
package com.splunk.df.search;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class DFSSupportedProcessors {
    private Set<String> supportedProcessors = ImmutableSet.of(        
        "dedup",
        "eval",
        "fields",
        "filter",
        "head",
        "join",
        "mvexpand",
        "rename",
        "rest",
        "reverse",
        "sort",
        "stats",
        "tail",
        "tstats",
        "union",
        "where"
    );
    
    /**
     * Every name here also appears in supportedProcessors.
     */
    private Set<String> supportedProcessorsByLowLatency = ImmutableSet.of(        
		"eval",
		"fields",
		"filter",
		"head",
		"rename",
		"sort",
		"stats",
		"union",
		"where"
    );
    
    private DFSSupportedProcessors() {
    }

    private static DFSSupportedProcessors instance;

    /**
     * The method itself is synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized DFSSupportedProcessors getInstance() {
        if (instance == null) {
            synchronized (DFSSupportedProcessors.class) {
                if (instance == null) {
                    instance = new DFSSupportedProcessors();
                }
            }
        }
        return instance;
    }

    public boolean isProcessorSupported(String processorName) {
        return supportedProcessors.contains(processorName);
    }
    
    public boolean isProcessorSupportedByLowLatency(String processorName) {
        return supportedProcessorsByLowLatency.contains(processorName);
    }   
    
    
}
