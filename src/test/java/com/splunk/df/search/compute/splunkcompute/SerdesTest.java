/*
 * Builds one keyed record and one plain record, writes them through every serdes type in two
 * separate write calls, and reads each file back. Records are compared field by field as name
 * maps. Each format must therefore keep the record kind, the key/value split, value types
 * including a digest-based estimate, and the intermediary flag on key fields.
 */
package com.splunk.df.search.compute.splunkcompute;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResult.FieldMeta;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.sdk.Pair;
import com.splunk.df.search.compute.transformers.aggregatevalues.EstimateQuantileValue;
import com.tdunning.math.stats.TDigest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Records of mixed field types spilled to a partition file and read back through each of the four
 * Serdes that DFS_SERDES_TYPE picks, in the order Partition uses them (several writes to one writer,
 * then end, flush, and a read of the file).
 */
public class SerdesTest {
	@Rule
	public TemporaryFolder scratch = new TemporaryFolder();

	/**
	 * Takes names and values in alternating pairs. A name may already be a FieldMeta, which lets a
	 * caller pass a field marked intermediary; any other name must be a String.
	 */
	private static SearchResult sr(Object... namesAndValues) {
		List<Pair<FieldMeta, Object>> fields = new ArrayList<>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			Object name = namesAndValues[i];
			fields.add(new Pair<>(name instanceof FieldMeta ? (FieldMeta) name : FieldMeta.newFieldMeta((String) name), namesAndValues[i + 1]));
		}
		return SearchResultFactory.getInstance().createSearchResult(fields);
	}

	/** perc95 state as stats keeps it: a digest of the values. */
	private static EstimateQuantileValue digest(double... values) {
		// Compression 100. The digest reaches EstimateQuantileValue as its small byte encoding, in
		// a buffer sized exactly by smallByteSize, through accumulate.
		TDigest digest = TDigest.createMergingDigest(100);
		for (double v : values) {
			digest.add(v);
		}
		ByteBuffer bytes = ByteBuffer.allocate(digest.smallByteSize());
		digest.asSmallBytes(bytes);
		return (EstimateQuantileValue) new EstimateQuantileValue().accumulate(bytes);
	}

	private static Map<String, Object> fields(SearchResult sr) {
		Map<String, Object> m = new HashMap<>();
		for (FieldMeta f : sr.getFieldNames()) {
			m.put(f.fieldName(), sr.getFieldValue(f));
		}
		return m;
	}

	/**
	 * Field order is ignored because both sides become name maps, but the name sets must match
	 * exactly. Arrays compare element-wise and digests only by their 0.95 quantile with zero
	 * tolerance. Everything else compares with equals, so the Integer 2 coming back as a Long
	 * fails.
	 */
	private static void assertSameFields(SearchResult expected, SearchResult actual) {
		Map<String, Object> e = fields(expected), a = fields(actual);
		assertEquals(e.keySet(), a.keySet());
		for (Map.Entry<String, Object> field : e.entrySet()) {
			Object want = field.getValue(), got = a.get(field.getKey());
			if (want instanceof Object[]) {
				assertArrayEquals((Object[]) want, (Object[]) got);
			} else if (want instanceof EstimateQuantileValue) {
				assertEquals(((EstimateQuantileValue) want).getQuantile(0.95), ((EstimateQuantileValue) got).getQuantile(0.95), 0);
			} else {
				assertEquals(field.getKey(), want, got);
			}
		}
	}

	@Test
	public void eachSerdesReadsBackWhatPartitionSpilled() throws Exception {
		// u is made intermediary through newFieldMeta_ with true, and host holds a StringField.
		// The key thus covers both the flag and a typed value.
		SearchResult key = sr("host", SearchResultFactory.createStringField("b"), FieldMeta.newFieldMeta_("u", true), "x");
		// s carries a comma, quotes and a newline to stress any text-based format. raw is a
		// numeric-looking StringField, and missing is a NullField.
		SearchResult val = sr("count", 4L, "n", 2, "avg", 25.0, "s", "text, \"quoted\"\nline", "raw", SearchResultFactory.createStringField("10"),
				"missing", new SearchResultFactory.NullField(true), "mv", new Object[] { "r", "s" }, "p95", digest(10, 20, 30, 40));
		SearchResult plain = sr("host", SearchResultFactory.createStringField("d"), "count", 3L);

		// Every SerdesType is covered, each with its own file named after the type, so a failure
		// message names the format.
		for (SerdesFactory.SerdesType type : SerdesFactory.SerdesType.values()) {
			Serdes serdes = SerdesFactory.getInstance().getSerdes(type);
			File file = scratch.newFile(type + ".partition");
			Flushable flushable = serdes.createWriter(new FileOutputStream(file));
			// Two separate write calls go to one writer before end, as Partition does, so a format
			// must keep records from successive writes in order.
			serdes.write(flushable, Arrays.<SplunkRecord>asList(new SplunkKVRecord(key, val)).iterator());
			serdes.write(flushable, Arrays.asList(new SplunkRecord(plain)).iterator());
			serdes.end(flushable);
			flushable.flush();
			flushable.end();

			List<SplunkRecord> back = new ArrayList<>();
			// read is given the Flushable the writer used, with a fresh stream over the file.
			for (Iterator<SplunkRecord> it = serdes.read(flushable, new FileInputStream(file)); it.hasNext();) {
				back.add(it.next());
			}
			assertEquals(type.toString(), 2, back.size());
			SplunkKVRecord kv = (SplunkKVRecord) back.get(0);
			assertSameFields(key, kv.getKey());
			assertSameFields(val, kv.getVal());
			// stats drops the intermediary fields from its keys after the shuffle
			for (FieldMeta f : kv.getKey().getFieldNames()) {
				// Only u may come back intermediary; host must keep the flag off in every format.
				assertEquals(type + " " + f.fieldName(), f.fieldName().equals("u"), f.isIntermediary());
			}
			// The plain record must not come back keyed.
			assertTrue(type.toString(), !(back.get(1) instanceof SplunkKVRecord));
			assertSameFields(plain, back.get(1).getVal());
		}
	}
}
