/*
 * Serializes streams of SplunkRecord with Kryo. createWriter builds one Kryo with required
 * registration and a buffered Output, and hands both out as the Flushable's source in a Pair.
 * write appends each record with its class tag, end appends an EndOfFile marker, and the caller
 * then flushes. read takes the same Kryo from the Flushable, so the class IDs given out during
 * registration match those used when writing. The Flushable's own end() only sets a flag and
 * closes nothing.
 */
package com.splunk.df.search.compute.splunkcompute;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.sdk.Pair;
import com.splunk.df.search.compute.spark.KryoRegisteredClassHolder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.objenesis.strategy.StdInstantiatorStrategy;

public class KryoSerdes implements Serdes {
	static final Logger logger = Logger.getLogger(KryoSerdes.class);
	// marker object to denote the end of the file
	private static class EndOfFile implements Serializable {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Writes each remaining record with writeClassAndObject, so a class tag comes before the data
	 * and read can restore a SplunkKVRecord as well as a plain SplunkRecord. An empty iterator
	 * writes nothing, and nothing is flushed here. The Flushable must come from createWriter,
	 * because its source is cast to a pair.
	 */
	@Override
	public void write(Flushable flushable, Iterator<SplunkRecord> srs) throws IOException {
		@SuppressWarnings("unchecked")
		Pair<Kryo, Output> kryoOutput = (Pair<Kryo, Output>)flushable.source();
		Output output = kryoOutput.second();
		Kryo kryo = kryoOutput.first();
		while(srs.hasNext()) {
			SplunkRecord sr = srs.next();
			kryo.writeClassAndObject(output, sr);
		}
	}

	/**
	 * Only the Kryo is taken from the Flushable; the Output is ignored and the bytes come from the
	 * given stream. The stream must have been written with the same registration order and must
	 * end with the EndOfFile marker, since the marker is the only way the iterator finds the end.
	 */
	@Override
	public Iterator<SplunkRecord> read(Flushable flushable, InputStream is) throws IOException {
		final Input input = new Input(new BufferedInputStream(is));
		@SuppressWarnings("unchecked")
		Pair<Kryo, Output> source = (Pair<Kryo, Output>)flushable.source();
		
		final Kryo kryo = source.first();
		return new Iterator<SplunkRecord>() {
			// One record of look-ahead: hasNext decodes into sr and next hands it out and clears
			// it, so calling hasNext again reads nothing more until next has run.
			private SplunkRecord sr;
			private boolean eof = false;
	
		    @Override
		    public boolean hasNext() {
		    	if ( sr != null) return true;
		    	if ( eof ) return false;
		    	// If the input runs out before the marker, Kryo throws here and hasNext never
		    	// returns false.
		    	Object obj = kryo.readClassAndObject(input);
	    		if ( obj instanceof EndOfFile) {
	    			eof = true;
	    			return false;
	    		}
	    		sr = (SplunkRecord)obj;
	    		return true;
		    }
	
		    @Override
		    public SplunkRecord next() {
		    	// next also works without a prior hasNext, because it triggers the read itself;
		    	// once the records are used up it logs and throws RuntimeException.
		    	if ( sr == null && ! hasNext()) {
		    		KryoSerdes.logger.error(String.format("no records available in temp"));
		    		throw new RuntimeException(String.format("no records available in temp"));
		    	}
		    	SplunkRecord ret = sr;
		    	sr = null;
		    	return ret;
		    }
		};
	}

	/**
	 * Puts the marker only into the Kryo Output's buffer. It reaches the stream when the Flushable
	 * is flushed, so flush has to follow this call, as main does.
	 */
	@Override
	public void end(Flushable flushable) {
		@SuppressWarnings("unchecked")
		Pair<Kryo, Output> kryoOutput = (Pair<Kryo, Output>)flushable.source();
		Output output = kryoOutput.second();
		Kryo kryo = kryoOutput.first();
		kryo.writeClassAndObject(output, new EndOfFile());
	}

	@Override
	public Flushable createWriter(OutputStream os) {
		final BufferedOutputStream bos = new BufferedOutputStream(os);
		final Output output = new Output(bos);
		
		Kryo kryo = new Kryo();
		// With references off, each object is written in full wherever it appears and no
		// back-reference IDs are written.
		kryo.setReferences(false);
		kryo.setCopyReferences(false);
		// Every class that is written or read must be registered below or Kryo fails on it. IDs
		// follow the order of registration, which is why read reuses this instance.
		kryo.setRegistrationRequired(true);
		// Classes without a no-arg constructor (the aggregators, Pair) are created as Spark's Kryo
		// serializer creates them.
		kryo.setInstantiatorStrategy(new Kryo.DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));

		// The extra classes come from a JVM system property; when the property is unset, an empty
		// string is passed on instead.
		String extraClassesToRegisterWithKryo = System.getProperty("DFC_EXTRA_KRYO_CLASSES");
		if (extraClassesToRegisterWithKryo == null) extraClassesToRegisterWithKryo = "";
		Class[] classes = KryoRegisteredClassHolder.getClasses(extraClassesToRegisterWithKryo);
		for (Class c : classes) {
			kryo.register(c);
		}
		
		// These three are registered after the holder's classes, so their IDs shift with the
		// number of classes that getClasses returns.
		kryo.register(EndOfFile.class);
		kryo.register(SplunkRecord.class);
		kryo.register(SplunkKVRecord.class);
		
		final Pair<Kryo, Output> kryoOutput = new Pair<Kryo, Output>(kryo, output);		
		return new Flushable () {
			boolean ended = false;
			@Override
			public void flush() throws IOException {
				output.flush();
				bos.flush();
			}

			@Override
			public Object source() {
				return kryoOutput;
			}

			@Override
			public void end() {
				ended = true;
			}

			@Override
			public boolean ended() {
				return ended;
			}};
	}	

	/**
	 * Builds two SplunkKVRecords, each with a two-field key and a two-field value, writes them to
	 * a temp file and prints what read returns.
	 */
	public static void main ( String args[] ) {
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

		
		List<SplunkRecord> kvSrs = new ArrayList<SplunkRecord>();
		SplunkKVRecord  kvSr = new SplunkKVRecord(keySr, valSr);
		kvSrs.add(kvSr);
		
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
		
		kvSr = new SplunkKVRecord(keySr, valSr);
		kvSrs.add(kvSr);		

		try {
			KryoSerdes serdes = new KryoSerdes();
			
			File file = File.createTempFile("test", ".kryo");
			OutputStream bos = new FileOutputStream(file);
			Flushable flushable = serdes.createWriter(bos);
			serdes.write(flushable, kvSrs.iterator());
			// The marker is written before flush, so a single flush pushes both records and the
			// marker to the file.
			serdes.end(flushable);
			flushable.flush();
			
			InputStream is = new FileInputStream(file);
			// The writer's Flushable is passed in so that reading uses the writer's Kryo and its
			// class IDs.
			Iterator<SplunkRecord> readKvSrs = serdes.read(flushable, is);
			while (readKvSrs.hasNext()) {
				SplunkRecord readKvSr = readKvSrs.next();
				System.out.println(String.format("read kv srs: %s", readKvSr));
			}
			file.deleteOnExit();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}	
}
