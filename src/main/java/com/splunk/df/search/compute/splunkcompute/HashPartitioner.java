/*
 * Maps a record to a partition index from 0 to numPars - 1 by its hash code, treating numPars
 * below 1 as a single partition.
 */
package com.splunk.df.search.compute.splunkcompute;

public class HashPartitioner implements Partitioner {
	
	private final int numPars;

	HashPartitioner(int numPars) {
		this.numPars = numPars;
	}
	
	@Override
	public int partition(SplunkRecord sr) {
		
		int hashCode = sr.hashCode();
		
		if(hashCode < 0)
			hashCode = hashCode * (-1);
		// A zero hash becomes 1, so it lands in partition 1 when numPars exceeds 1.
		if(0 == hashCode)
			hashCode = 1;
		
		int pars = Math.max(1, numPars);
		
		// Math.abs covers Integer.MIN_VALUE, whose negation stays negative; e.g. hash -7 with 3
		// partitions gives 7 % 3 = 1.
		int parId = Math.abs(hashCode % pars);
		
		return parId;
	}
}
