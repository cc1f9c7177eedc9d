package com.splunk.df.search;

import com.splunk.df.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * A factory class of methods to create EstimateCounters 
 * NOTE: Should be immutable as it is used by the compute execution engine. 
 * 
 */
public class EstimateCountFactory {
	
	/*
	 * Private Constructor to prevent instantiation
	 */
	private EstimateCountFactory() {
	}
	
	/**
	 * An interface implementation of EstimateCounter returning a constant.
	 *
	 */
	public static class ConstEstimateCounter implements EstimateCounter {

		/**
		 * Serialized form is the long count alone; see write and read for the stream form used
		 * alongside Java serialization.
		 */
		private static final long serialVersionUID = 1L;
		private final long count;
		
		/*
		 * Package-private constructor, instances are created through the factory
		 */
		ConstEstimateCounter(long count) {
			this.count = count;
		}

		@Override
		public long getEstimatedCount(String connectionId) {
			return count;
		}
		
		@Override
		public String toString() {
			return String.format("constant: %s", count);
		}

	}
	
	/**
	 * Returns an instance of <b>EstimateCounter</b> which returns a constant value.
	 * @param value the fixed estimate value.
	 * @return an instance of <b>EstimateCounter</b> 
	 */
	public static EstimateCounter constEstimate(long value) {
		return new ConstEstimateCounter(value);
	}
	
	/*
	 * An interface implementation of EstimateCounter returns a value from Splunk using the passed in predicates.
	 *
	 */
	public static class TstatsEstimateCounter implements EstimateCounter {
		
		private static final long serialVersionUID = 1L;
		private final String estimatedSearchString;
		
		TstatsEstimateCounter(List<String> predicates, SplunkReleaseVersion deploymentVersion) {
			
			StringBuilder sb = new StringBuilder();
			
			// Versions from IVORY up to, but not including, KIMONO get a single tstats search, so
			// exactly one predicate is expected; the assert only checks this when assertions are
			// enabled.
			if(deploymentVersion.compareTo(SplunkReleaseVersion.IVORY)>=0 && deploymentVersion.compareTo(SplunkReleaseVersion.KIMONO)<0) {
			
				assert(predicates.size() == 1);
				sb.append(String.format("| tstats count where %s", predicates.get(0)));
			
			} else {
				// Other versions run one tstats subsearch per predicate inside a union; for
				// example, predicates p1 and p2 give "| union [| tstats count where p1][| tstats
				// count where p2]".
				sb.append("| union ");
				
				for (String predicate : predicates) {
					sb.append(String.format("[| tstats count where %s]", predicate));
				}
				
				// From QUAKE on, a trailing noop marks mixed time ranges across subsearches as
				// warnings only.
				if(deploymentVersion.compareTo(SplunkReleaseVersion.QUAKE)>=0) {
					sb.append(" | noop tstats_multiple_timeranges_warn_only=true ");
				}
			}
			estimatedSearchString = sb.toString();
		}
		
		/**
		 * Used when reading back a stored search string, so the version-based building is skipped.
		 */
		private TstatsEstimateCounter(String estimatedSearchString) {
			this.estimatedSearchString = estimatedSearchString;
		}

		@Override
		public long getEstimatedCount(String connectionId) throws Exception {	
			return FSHSplunkConnectionHandler.getEstimatedEventCount(connectionId, estimatedSearchString);
		}
		
		@Override
		public String toString() {
			return estimatedSearchString;
		}

	}
	
	/**
	 * Returns an instance of <b>EstimateCounter</b> which uses a tstats search to generate an estimate based on the passed predicates
	 * @param predicates a list of predicates to use for performing a tstats search to generate an estimated count.
	 * @param deploymentVersion deployment version of Splunk for which the predicates will be applied.
	 * @return an instance of <b>EstimateCounter</b> 
	 */
	public static EstimateCounter tstatsEstimate(List<String> predicates, SplunkReleaseVersion deploymentVersion) {
		return new TstatsEstimateCounter(predicates, deploymentVersion);
	}
	
	/**
	 * The ordinals are written to the stream as type tags, so reordering or inserting constants
	 * breaks reading of data already written.
	 */
	private enum TypeSelector {
		CONST_COUNTER,
		TSTATS_COUNTER
	} 
	
	/**
	 * Method to serialize an instance of <b>EstimateCounter</b> to the passed OutputStream
	 * @param os OutputStream to use for serialization.
	 * @param counter an instance of <b>EstimateCounter</b> to serialize.
	 * @throws IOException
	 */
	public static void write(OutputStream os, EstimateCounter counter) throws IOException {
		
		// Stream form is an int type tag followed by the long count or the search string; read
		// must mirror this order exactly.
		if(counter instanceof ConstEstimateCounter) {
			Utils.write(os, TypeSelector.CONST_COUNTER.ordinal());
			Utils.write(os, ((ConstEstimateCounter)counter).count);
		} else if(counter instanceof TstatsEstimateCounter) {
			Utils.write(os, TypeSelector.TSTATS_COUNTER.ordinal());
			Utils.write(os, ((TstatsEstimateCounter)counter).estimatedSearchString);
		} else {
			// Only the two factory types can be written; any other EstimateCounter implementation
			// is rejected.
			throw new IOException("Unknown estimate counter type at serialization");
		}
	}
	
	/**
	 * Method to deserialize an instance of <b>EstimateCounter</b> from the passed InputStream
	 * @param is InputStream to read an instance of <b>EstimateCounter</b> from.
	 * @throws IOException
	 */
	public static EstimateCounter read(InputStream is) throws IOException {

		int estimateCounterType = Utils.readInt(is);
			
		if(estimateCounterType == TypeSelector.CONST_COUNTER.ordinal()) {
			long count = Utils.readLong(is);
			return new ConstEstimateCounter(count);
		} else if(estimateCounterType == TypeSelector.TSTATS_COUNTER.ordinal()) {
			String estimatedSearchString = Utils.readString(is);
			return new TstatsEstimateCounter(estimatedSearchString);
		} else {
			// An unknown tag fails at once, since its payload length cannot be known and the rest
			// of the stream cannot be read.
			throw new IOException(String.format("Unknown estimate counter type %d", estimateCounterType));
		}
	}
}
