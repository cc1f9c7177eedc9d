/*
 * Exercises SearchResultFactory in two ways. The first is a NativeSerdes write and read of a plain
 * record and a keyed record holding one value of each kind. The second is the ordering compareTo
 * gives across nulls, numbers, typed strings and plain text. The round trip checks field order,
 * value types, a field present with a null value, and that sid and seed travel with the value
 * record but stay unset on the key.
 */
package com.splunk.df.search.compute;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.splunk.df.search.compute.SearchResult.FieldMeta;
import com.splunk.df.search.compute.SearchResultFactory.NullField;
import com.splunk.df.search.compute.SearchResultFactory.StringField;
import com.splunk.df.search.compute.SearchResultFactory.TimeField;
import com.splunk.df.search.compute.splunkcompute.Flushable;
import com.splunk.df.search.compute.splunkcompute.NativeSerdes;
import com.splunk.df.search.compute.splunkcompute.SplunkKVRecord;
import com.splunk.df.search.compute.splunkcompute.SplunkRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.stream.Collectors;

import org.junit.Test;

public class SearchResultFactoryTest {
	private static final SearchResultFactory F = SearchResultFactory.getInstance();

	private static FieldMeta[] names(String... names) {
		return Arrays.stream(names).map(FieldMeta::newFieldMeta).toArray(FieldMeta[]::new);
	}

	/** Spill-file round trip of a value-only and a key/value record through NativeSerdes. */
	@Test
	public void mixedValuesSurviveNativeSerdesRoundTrip() throws Exception {
		// One value per kind the spill format must carry: text, long, double, a null, a multivalue
		// array, a time field and a NullField.
		Object[] values = { "web", 42L, 2.5, null, new Object[] { "a", 7L }, new TimeField("1700000000.250"), new NullField(true) };
		SearchResult sr = F.createSearchResult(names("host", "n", "d", "none", "mv", "_time", "empty"), values);
		sr.setSid("remote_sid_1");
		sr.setSeed(99L);
		SearchResult key = F.createSearchResult(FieldMeta.newFieldMeta("host"), "web");

		NativeSerdes serdes = new NativeSerdes();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Flushable out = serdes.createWriter(bytes);
		serdes.write(out, Arrays.asList(new SplunkRecord(sr), new SplunkKVRecord(key, sr)).iterator());
		serdes.end(out);
		out.flush();
		// read is given the same Flushable the writer used, together with a stream over the
		// written bytes.
		Iterator<SplunkRecord> in = serdes.read(out, new ByteArrayInputStream(bytes.toByteArray()));

		SearchResult back = in.next().getVal();
		// The second record must come back as a keyed record; the cast fails if the key/value
		// split was lost.
		SplunkKVRecord kv = (SplunkKVRecord) in.next();
		assertFalse(in.hasNext());
		assertEquals("web", kv.getKey().getFieldValue(FieldMeta.newFieldMeta("host")));
		for (SearchResult r : new SearchResult[] { back, kv.getVal() }) {
			assertEquals(Arrays.asList("host", "n", "d", "none", "mv", "_time", "empty"),
					Arrays.stream(r.getFieldNames()).map(FieldMeta::fieldName).collect(Collectors.toList()));
			// Element-wise equals, so types must survive as well: 42L read back as an Integer
			// would fail.
			assertArrayEquals(values, r.getFieldValues());
			// A field whose value is null still counts as present after the round trip.
			assertTrue(r.containsField(FieldMeta.newFieldMeta("none")));
			assertEquals("remote_sid_1", r.sid());
			assertEquals(Long.valueOf(99L), r.seed());
		}
		// The key was created without sid or seed and must not pick up the value record's.
		assertNull(kv.getKey().sid());
		assertNull(kv.getKey().seed());
	}

	@Test
	public void compareToOrdersNullsThenNumbersThenText() {
		// StringField "2" sorts before "10", so numeric-looking typed strings compare as numbers,
		// not lexically. Likewise, TimeField "100" is above StringField "20" below.
		assertTrue(F.compareTo(new StringField("2"), new StringField("10")) < 0);
		assertTrue(F.compareTo(2L, 10.5) < 0);
		assertTrue(F.compareTo(new StringField("3"), 2L) > 0);
		assertTrue(F.compareTo(new TimeField("100"), new StringField("20")) > 0);
		// A null sorts below any number, even a negative one, and a NullField compares equal to
		// null whatever its flag.
		assertTrue(F.compareTo(null, -5L) < 0);
		assertTrue(F.compareTo(new NullField(true), "a") < 0);
		assertEquals(0, F.compareTo(null, new NullField(false)));
		// Numbers sort before text, and plain strings compare lexically: "abc" is below "abd".
		assertTrue(F.compareTo(99L, "abc") < 0);
		assertTrue(F.compareTo("abc", "abd") < 0);
		assertTrue(F.compareTo(new StringField("b"), "a") > 0);

		// Antisymmetry check: swapping the arguments must flip the sign. This covers mixed kinds,
		// such as a number against text that only starts with the same digits.
		Object[][] pairs = { { new StringField("2"), new StringField("10") }, { null, "x" }, { 1.5, "1.5x" }, { "b", new StringField("a") } };
		for (Object[] p : pairs) {
			assertEquals(Integer.signum(F.compareTo(p[0], p[1])), -Integer.signum(F.compareTo(p[1], p[0])));
		}
	}
}
