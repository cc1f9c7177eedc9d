/*
 * Points the partition files at a new temporary directory, creates streams for partitions 0 and 1,
 * and shuffles five one-field results through the shared manager. It then reads each
 * "<id>.partition" file back and checks that every value arrived, without caring which partition
 * got which.
 */
package com.splunk.df.search.compute;

import static org.junit.Assert.assertEquals;

import com.splunk.df.search.compute.SearchResult.FieldMeta;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class LocalShuffleManagerTest {

	/** Results shuffled over two partition streams are all written to the partition files. */
	@Test
	public void shuffledResultsReachThePartitionFiles() throws Exception {
		File root = Files.createTempDirectory("partitions").toFile();
		// Set before the manager is used, so the files land where the test reads them.
		System.setProperty("PARTITION_FILES_ROOT", root.getPath());
		LocalShuffleManager manager = LocalShuffleManager.getInstance();
		manager.createPartitionStream(0);
		manager.createPartitionStream(1);
		FieldMeta k = FieldMeta.newFieldMeta("k");
		List<SearchResult> srs = new ArrayList<>();
		for (String v : Arrays.asList("a", "b", "c", "d", "e"))
			srs.add(SearchResultFactory.getInstance().createSearchResult(k, v));
		manager.shuffle(srs.iterator());

		// A sorted set ignores both the order and the partition of the rows read back.
		Set<Object> read = new TreeSet<>();
		for (int id = 0; id < 2; id++) {
			try (InputStream in = new BufferedInputStream(new FileInputStream(new File(root, id + ".partition")))) {
				// available() on a buffered file stream is 0 only once the whole file is read, so
				// it serves as the end-of-file check.
				while (in.available() > 0)
					read.add(SearchResultFactory.readSr(in).getFieldValue(k));
			}
		}
		assertEquals(new TreeSet<>(Arrays.asList("a", "b", "c", "d", "e")), read);
	}
}
