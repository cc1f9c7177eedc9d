/*
 * Spreads search results across local partition files by hash. The one shared instance takes its
 * directory from the PARTITION_FILES_ROOT system property and creates that directory if it is
 * absent. createPartitionStream opens one buffered stream per partition id and records the ids in
 * creation order. shuffle groups an iterator's results by hash code modulo the stream count, maps
 * each index to an id through that order, then writes and flushes each group under a lock on its
 * stream. If no streams exist, shuffle returns without reading the iterator.
 */
package com.splunk.df.search.compute;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class LocalShuffleManager implements ComputeEngineConstants {
	final static Logger logger = Logger.getLogger(LocalShuffleManager.class);
	/**
	 * Built during class initialization, so a missing property or a failed mkdirs surfaces as an
	 * ExceptionInInitializerError on first use of the class.
	 */
	private static LocalShuffleManager singleton = new LocalShuffleManager();

	private HashMap<Integer, BufferedOutputStream> partitionStreams = new HashMap<Integer, BufferedOutputStream>();
	/**
	 * Ids are kept in creation order, and shuffle indexes into this list, so an id's position
	 * decides which hash codes land in it.
	 */
	private ArrayList<Integer> partitionIds = new ArrayList<Integer>();
	private final String streamFileNamePrefix;

	private LocalShuffleManager() {
		String partitionFilesRoot = System.getProperty("PARTITION_FILES_ROOT");
		if (partitionFilesRoot == null) {
			throw new RuntimeException(String.format("partition files root not found"));
		}
		final File root = new File(partitionFilesRoot);
		if (!root.exists()) {
			boolean success = root.mkdirs();
			if (!success) {
				throw new RuntimeException(String.format("could not create partition files root: %s", partitionFilesRoot));
			}
		}
		streamFileNamePrefix = root.getAbsolutePath();
	}

	public static LocalShuffleManager getInstance() {
		return singleton;
	}

	public void createPartitionStream(int partitionId) throws IOException {
		if (partitionStreams.containsKey(partitionId)) {
			return;
		}
		// The second check under the lock stops two callers from opening the same id twice.
		synchronized (partitionStreams) {
			if (partitionStreams.containsKey(partitionId)) {
				return;
			}
			String partitionFilePath = String.format("%s/%d.partition", this.streamFileNamePrefix, partitionId);
			File partitionFile = new File(partitionFilePath);
			if (!partitionFile.exists()) {
				partitionFile.createNewFile();
			}
			// FileOutputStream opens without append, so a file left by an earlier run is
			// overwritten.
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(partitionFilePath));
			partitionStreams.put(partitionId, bos);
			partitionIds.add(partitionId);
		}
	}

	public void shuffle(Iterator<SearchResult> srs) {
		int numPars = partitionStreams.size();
		if (numPars == 0) {
			return;
		}
		HashMap<Integer, ArrayList<SearchResult>> hashPartitioned = new HashMap<Integer, ArrayList<SearchResult>>();
		while (srs.hasNext()) {
			SearchResult sr = srs.next();
			int hashCode = sr.hashCode();
			// Example: hash code -7 with 3 partitions gives -7 % 3 = -1, flipped to 1, so the
			// result goes to the second id created.
			int targetPartitionIdx = hashCode % numPars;
			if (targetPartitionIdx < 0) {
				targetPartitionIdx *= -1;
			}
			int targetPartitionId = partitionIds.get(targetPartitionIdx);
			if (!hashPartitioned.containsKey(targetPartitionId)) {
				ArrayList<SearchResult> bucket = new ArrayList<SearchResult>();
				bucket.add(sr);
				hashPartitioned.put(targetPartitionId, bucket);
			} else {
				ArrayList<SearchResult> bucket = hashPartitioned.get(targetPartitionId);
				bucket.add(sr);
			}
		}
		for (Integer partitionId : hashPartitioned.keySet()) {
			BufferedOutputStream bos = partitionStreams.get(partitionId);
			synchronized (bos) {
				try {
					for (SearchResult sr : hashPartitioned.get(partitionId)) {
						SearchResultFactory.write(bos, sr);
					}
					bos.flush();
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
		}
	}
}
