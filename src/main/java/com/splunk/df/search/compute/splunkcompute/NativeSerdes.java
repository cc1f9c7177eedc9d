/*
 * Serializes streams of SplunkRecord as framed binary. Each frame is an int tag from RecordType
 * followed by one SearchResult for a value-only record, or by two (key, then value), and an
 * END_OF_FILE tag closes the stream. createWriter wraps the target in a BufferedOutputStream that
 * the Flushable exposes as its source; write and end append frames to it, and read walks the
 * frames lazily through readSR until the end tag. Reading needs no state from the writer, and the
 * Flushable's end() closes the stream.
 */
package com.splunk.df.search.compute.splunkcompute;

import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.sdk.Pair;
import com.splunk.df.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class NativeSerdes implements Serdes {
	/**
	 * Tags are the ordinals: VALUE_ONLY 0, KEY_VALUE 1, END_OF_FILE 2. Reordering or inserting
	 * constants changes the encoding, and data already written then no longer reads back
	 * correctly.
	 */
	private enum RecordType {
		VALUE_ONLY, KEY_VALUE, END_OF_FILE
	};
	static final Logger logger = Logger.getLogger(NativeSerdes.class);
	
	
	/**
	 * A SplunkKVRecord becomes a KEY_VALUE frame through toPair. Every other record becomes a
	 * VALUE_ONLY frame that keeps only getVal. The Flushable's source must be an OutputStream, so
	 * it has to come from createWriter.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void write(Flushable flushable, Iterator<SplunkRecord> srs) throws IOException {
		OutputStream os = (OutputStream)flushable.source();
		
		while (srs.hasNext()) {
			SplunkRecord sr = srs.next();
			if ( sr instanceof SplunkKVRecord) {
				SplunkKVRecord kvsr = (SplunkKVRecord)sr;
				Pair<SearchResult, SearchResult> kvSr = kvsr.toPair();
				write(os, kvSr);
			} else {
				SearchResult sr1 = sr.getVal();
				write(os, RecordType.VALUE_ONLY);
				SearchResultFactory.write(os, sr1);
			}
		}		
	}
	
	/**
	 * Writes the tag through Utils.write; readRecordType decodes it with Utils.readInt.
	 */
	private void write(OutputStream os, RecordType recType) throws IOException {
		int typeInt = recType.ordinal();
		Utils.write(os, typeInt);
	}

	/**
	 * Matches the int against each ordinal in turn. Any other value, for example 3 or -1, throws a
	 * RuntimeException, which readSR wraps again.
	 */
	private RecordType readRecordType(InputStream is) throws IOException {

		int recTypeInt = Utils.readInt(is);
		if ( recTypeInt == RecordType.KEY_VALUE.ordinal()) {
			return RecordType.KEY_VALUE;
		} else if ( recTypeInt == RecordType.VALUE_ONLY.ordinal()) {
			return RecordType.VALUE_ONLY;
		} else if ( recTypeInt == RecordType.END_OF_FILE.ordinal()) {
			return RecordType.END_OF_FILE;
		} else {
			throw new RuntimeException(String.format("unsupported record type: %d", recTypeInt));
		}
	}
	
	/**
	 * The key goes before the value, the same order in which readSR reads them back.
	 */
	private void write(OutputStream os, Pair<SearchResult, SearchResult> kvSr) throws IOException {
		SearchResult key = kvSr.first();
		SearchResult val = kvSr.second();
		write(os, RecordType.KEY_VALUE);
		SearchResultFactory.write(os, key);
		SearchResultFactory.write(os, val);
	}
	
	/**
	 * Returns null for the END_OF_FILE frame, which the iterator treats as the end. Any failure,
	 * including an unknown tag or a failed SearchResult read, is printed and then rethrown wrapped
	 * in a RuntimeException.
	 */
	private SplunkRecord readSR(InputStream is) {
		try {
			RecordType recType = readRecordType(is);
			if (recType.equals(RecordType.END_OF_FILE)) { // EOF marker
				return null;
			}
			SearchResult keySr = null;
			SearchResult valSr = null;
			if ( recType.equals(RecordType.KEY_VALUE)) {
				keySr = SearchResultFactory.readSr(is);
				valSr = SearchResultFactory.readSr(is);
				return new SplunkKVRecord(keySr, valSr); 
			}
			// Only a VALUE_ONLY frame reaches this point, since the other two tags have already
			// returned.
			valSr = SearchResultFactory.readSr(is);
			return new SplunkRecord(valSr);
		} catch (Throwable t) {
			t.printStackTrace();
			throw new RuntimeException(t);
		}
	}

	@Override
	public Iterator<SplunkRecord> read(Flushable flushable, InputStream is) {
		try {
			// The flushable argument is not used; the stream alone carries everything needed to
			// decode.
			final BufferedInputStream bis = new BufferedInputStream(is);
			return new Iterator<SplunkRecord>() {
				// Look-ahead slot: hasNext decodes into sr and next hands it out and clears it.
				// After the end frame, eof stops any further reads from the stream.
				private SplunkRecord sr;
				private boolean eof = false;

			    @Override
			    public boolean hasNext() {
			    	if ( sr != null) return true;
			    	if ( eof ) return false;
		    		sr = readSR(bis);
		    		if ( sr == null) {
		    			eof = true;
		    			return false;
		    		}
		    		return true;
			    }

			    @Override
			    public SplunkRecord next() {
			    	// next reads by itself if hasNext was not called first; once the records are
			    	// used up it logs and throws RuntimeException.
			    	if ( sr == null && ! hasNext()) {
			    		logger.error(String.format("no records available in temp"));
			    		throw new RuntimeException(String.format("no records available in temp"));
			    	}
			    	SplunkRecord ret = sr;
			    	sr = null;
			    	return ret;
			    }
			};
		} catch (Throwable t) {
			throw new RuntimeException(t);
		}
	}
	
	/**
	 * Writes the end tag as four big-endian bytes from a ByteBuffer rather than through
	 * Utils.write, so reading it back depends on Utils.readInt decoding that same layout. This
	 * must run before the Flushable's end() closes the stream, and nothing is flushed here.
	 */
	@Override
	public void end(Flushable flushable) throws IOException {
		OutputStream os =  (OutputStream)flushable.source();
		
		byte [] end = ByteBuffer.allocate(4).putInt(RecordType.END_OF_FILE.ordinal()).array();
		os.write(end);
	}

	@Override
	public Flushable createWriter(OutputStream os) {
		try {
			
			// Every frame passes through this buffer and reaches os only on flush or close.
			final BufferedOutputStream bos = new BufferedOutputStream(os);
			return new Flushable () {
				boolean ended = false;
				@Override
				public void flush() throws IOException {
					// Once end() has closed the stream, flush returns without touching it.
					if (ended) return;
					bos.flush();
				}

				@Override
				public Object source() {
					return bos;
				}

				@Override
				public void end() {
					try {
						// Closing the buffered stream flushes any remaining bytes and also closes
						// the wrapped os. If closing fails, the error is rethrown as a
						// RuntimeException and ended stays false.
						bos.close();
					} catch (Throwable t) {
						throw new RuntimeException(t);
					}
					ended = true;
				}

				@Override
				public boolean ended() {
					return ended;
				}};
		} catch (Throwable t) {
			throw new RuntimeException(t);
		}
	}
	
	
	/**
	 * Round-trips two SplunkKVRecords through an in-memory byte array and prints each decoded key
	 * and value.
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

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try  {
			NativeSerdes sd = new NativeSerdes();
			Flushable flushable = sd.createWriter(baos);
			sd.write(flushable, kvSrs.iterator());
			sd.end(flushable);
			// Flushing moves the buffered frames into baos before toByteArray copies them; the
			// Flushable's end() is not needed for that.
			flushable.flush();
			byte [] serData = baos.toByteArray();
			
			// deserialize
			ByteArrayInputStream bais = new ByteArrayInputStream(serData);
			Iterator<SplunkRecord> srsIter = sd.read(flushable, bais);
			while (srsIter.hasNext()) {
				// The cast holds here because every record written above is a SplunkKVRecord and
				// is read back from a KEY_VALUE frame.
				SplunkKVRecord locKvSr = (SplunkKVRecord)srsIter.next();
				System.out.println(String.format("deser key: %s, value: %s", locKvSr.getKey().toString(), locKvSr.getVal().toString()));
			}
			
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

}
