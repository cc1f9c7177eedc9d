/*
 * Round-trips one key/value Pair of SearchResults through Kryo directly, without KryoSerdes. It
 * builds two pairs, writes only the last one to a temp file, reads it back with the same Kryo
 * instance and prints it. Because registration is required, every class in the object graph
 * outside Kryo's built-in defaults, such as String and Integer, is registered by hand before
 * writing.
 */
package com.splunk.df.search.compute.splunkcompute;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.SearchResultImpl;
import com.splunk.df.search.compute.sdk.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class KryoTest {
	public static void main ( String args[] ) {
		// Each SearchResult gets the same field/value pairs in three forms: a map, a field array
		// and a value array, where fields[i] goes with vals[i].
		SearchResult.FieldMeta keyFld1 = SearchResult.FieldMeta.newFieldMeta("KeyField1");
		Object keyVal1 = "KeyVal1";
		SearchResult.FieldMeta keyFld2 = SearchResult.FieldMeta.newFieldMeta("KeyField2");
		Object keyVal2 = 10;
		
		SearchResult.SRHashMap<SearchResult.FieldMeta, Object> keyData = new SearchResult.SRHashMap<SearchResult.FieldMeta, Object>();
		SearchResult.FieldMeta[] keyFields = new SearchResult.FieldMeta[2];
		Object[] keyVals = new Object[2];
		keyFields[0] = keyFld1;
		keyFields[1] = keyFld2;
		keyVals[0] = keyVal1;
		keyVals[1] = keyVal2;
		keyData.put(keyFld1, keyVal1);
		keyData.put(keyFld2, keyVal2);
		SearchResult keySr = SearchResultFactory.getInstance().createSearchResult(keyData, keyFields, keyVals);
		
		SearchResult.FieldMeta valFld1 = SearchResult.FieldMeta.newFieldMeta("ValueField1");
		Object valVal1 = "ValVal1";
		SearchResult.FieldMeta valFld2 = SearchResult.FieldMeta.newFieldMeta("ValField2");
		Object valVal2 = 20;
		
		SearchResult.SRHashMap<SearchResult.FieldMeta, Object> valData = new SearchResult.SRHashMap<SearchResult.FieldMeta, Object>();
		SearchResult.FieldMeta[] valFields = new SearchResult.FieldMeta[2];
		Object[] valVals = new Object[2];
		valFields[0] = valFld1;
		valFields[1] = valFld2;
		valVals[0] = valVal1;
		valVals[1] = valVal2;
		valData.put(valFld1, valVal1);
		valData.put(valFld2, valVal2);
		SearchResult valSr = SearchResultFactory.getInstance().createSearchResult(valData, valFields, valVals);		

		
		List<Pair<SearchResult, SearchResult>> kvSrs = new ArrayList<Pair<SearchResult, SearchResult>>();
		Pair<SearchResult, SearchResult> kvSr = new Pair<SearchResult, SearchResult>(keySr, valSr);
		kvSrs.add(kvSr);
		
		// Rebinding these variables builds a second pair. The first pair stays unchanged in the
		// list, because each SearchResult gets its own new map and arrays.
		keyFld1 = SearchResult.FieldMeta.newFieldMeta("KeyField1_1");
		keyVal1 = "KeyVal1_1";
		keyFld2 = SearchResult.FieldMeta.newFieldMeta("KeyField2_1");
		keyVal2 = 30;
		
		keyData = new SearchResult.SRHashMap<SearchResult.FieldMeta, Object>();
		keyFields = new SearchResult.FieldMeta[2];
		keyVals = new Object[2];
		keyFields[0] = keyFld1;
		keyFields[1] = keyFld2;
		keyVals[0] = keyVal1;
		keyVals[1] = keyVal2;
		keyData.put(keyFld1, keyVal1);
		keyData.put(keyFld2, keyVal2);
		keySr = SearchResultFactory.getInstance().createSearchResult(keyData, keyFields, keyVals);
		
		valFld1 = SearchResult.FieldMeta.newFieldMeta("ValueField1");
		valVal1 = "ValVal1";
		valFld2 = SearchResult.FieldMeta.newFieldMeta("ValField2");
		valVal2 = 40;
		
		valData = new SearchResult.SRHashMap<SearchResult.FieldMeta, Object>();
		valFields = new SearchResult.FieldMeta[2];
		valVals = new Object[2];
		valFields[0] = valFld1;
		valFields[1] = valFld2;
		valVals[0] = valVal1;
		valVals[1] = valVal2;
		valData.put(valFld1, valVal1);
		valData.put(valFld2, valVal2);
		valSr = SearchResultFactory.getInstance().createSearchResult(valData, valFields, valVals);		
		
		kvSr = new Pair<SearchResult, SearchResult>(keySr, valSr);
		kvSrs.add(kvSr);		

		try {
			
			File file = File.createTempFile("test", ".kryo");
			OutputStream os = new FileOutputStream(file);

			Kryo kryo = new Kryo();
			// Every class Kryo meets in the Pair graph, the array types included, must be listed
			// here. This order fixes the IDs used by both the write and the read below.
			kryo.setRegistrationRequired(true);
			kryo.register(SearchResultImpl.class);
			kryo.register(SearchResult.SRHashMap.class);
			kryo.register(SearchResult.FieldMeta.class);
			kryo.register(SearchResult.FieldType.class);
			kryo.register(SearchResult.FieldMeta[].class);
			kryo.register(Object[].class);
			kryo.register(Pair.class);
			
			Output output = new Output (os);
			// Only kvSr, which now holds the second pair, is written; the kvSrs list itself is
			// never serialized.
			kryo.writeClassAndObject(output, kvSr);
			// Output buffers internally, so it must be flushed before the file is opened again for
			// reading.
			output.flush();
			os.flush();
			
			InputStream is = new FileInputStream(file);
			Input input = new Input (is);
			// The cast is unchecked: readClassAndObject returns Object, and the class tag written
			// with the object decides its concrete type.
			Pair<SearchResult, SearchResult> readKvSr = (Pair<SearchResult, SearchResult>)kryo.readClassAndObject(input);
			System.out.println(String.format("val read: %s", readKvSr.toString()));
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}	
}
