/*
 * Binary serdes built on Java object serialization. createWriter wraps an output stream in a
 * buffered ObjectOutputStream and returns a Flushable exposing it; write streams each record with
 * writeObject, and end appends an EndOfFile marker object. read wraps an input stream in an
 * ObjectInputStream and returns an iterator that looks one record ahead and stops at that marker.
 * A writer must have its marker written and be flushed before its bytes are read back, as main
 * does.
 */
package com.splunk.df.search.compute.splunkcompute;

import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResult.FieldMeta;
import com.splunk.df.search.compute.SearchResult.SRHashMap;
import com.splunk.df.search.compute.SearchResultFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class JavaSerdes implements Serdes {

	final static Logger logger = Logger.getLogger(JavaSerdes.class);

	/**
	 * Sentinel written after the last record; the reader stops at the first one it meets and never
	 * returns it as a record.
	 */
	private static class EndOfFile implements Serializable {

		private static final long serialVersionUID = 1L;
		
	}
	
	@Override
	public void write(Flushable flushable, Iterator<SplunkRecord> srs) throws IOException {
		
		// The cast holds only for Flushables made by this class's createWriter; any other source
		// throws ClassCastException.
		ObjectOutputStream oos = (ObjectOutputStream)flushable.source();
		
		while(srs.hasNext())
		{
			SplunkRecord sr = srs.next();
			oos.writeObject(sr);
			// reset clears the stream's handle table after each record, so every record is written
			// in full rather than as back-references to earlier objects, and the stream does not
			// keep earlier records reachable.
			oos.reset();
		}
	}
	
	@Override
	public Iterator<SplunkRecord> read(Flushable flushable, InputStream is) throws IOException {

		// Constructing the ObjectInputStream reads the serialization header at once, so an empty
		// or headerless stream fails here with an IOException before any record is read.
		ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(is));
		
		return new Iterator<SplunkRecord>(){

			// Lookahead slot filled by hasNext and emptied by next; eof latches once the marker is
			// read so later calls skip the stream.
			SplunkRecord sr;
			boolean eof = false;
			
			@Override
			public boolean hasNext() {
				try {
					if(sr != null)
						return true;
					if(eof)
						return false;
					Object rec = ois.readObject();
					if(rec instanceof EndOfFile) {
						eof = true;
						return false;
					}
					sr = (SplunkRecord)rec;
					return true;
				} catch(Throwable t) {
					// Any failure, including end of stream before the marker (EOFException) or an
					// object that is not a SplunkRecord, is logged and rethrown unchecked.
					logger.info(String.format("could not read records frm temp file, reason: %s", t.getMessage()));
					throw new RuntimeException(t);
				}
			}

			@Override
			public SplunkRecord next() {
				if(sr == null && !hasNext()) {
					logger.error(String.format("no records available in temp"));
					throw new RuntimeException(String.format("no records available in temp"));
				}
				
				SplunkRecord ret = sr;
				sr = null;
				
				return ret;
			}
		};
	}
	
	@Override
	public void end(Flushable flushable) throws IOException {

		ObjectOutputStream oos = (ObjectOutputStream)flushable.source();
		// Only writes the marker into the buffer; the caller still has to flush, and must do so
		// before calling end() on the Flushable because flush is ignored afterwards.
		oos.writeObject(new EndOfFile());
	}

	@Override
	public Flushable createWriter(OutputStream os) {
		
		try {
			
			// The ObjectOutputStream constructor writes the stream header into the buffer at once,
			// so the header precedes any record even when none are written.
			final ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(os));
			
			return new Flushable() {

				boolean ended = false;
				
				@Override
				public void flush() throws IOException {
					// After end() the Flushable ignores flush, leaving anything still buffered
					// unwritten.
					if(ended)
						return;
					oos.flush();
				}

				@Override
				public Object source() {
					return oos;
				}

				@Override
				public void end() {
					ended = true;
				}

				@Override
				public boolean ended() {
					return ended;
				}
				
			};
			
		} catch(Throwable t) {
			t.printStackTrace();
			throw new RuntimeException(t);
		}
	}

	/**
	 * Round-trip demo: builds two key/value records with two key and two value fields each, writes
	 * them, appends the marker, flushes, then reads the bytes back and prints each pair.
	 */
	public static void main(String[] args) {
		
		FieldMeta keyFld1 = FieldMeta.newFieldMeta("KeyField1");
		Object keyVal1 = "KeyVal1";
		FieldMeta keyFld2 = FieldMeta.newFieldMeta("KeyField2");
		Object keyVal2 = 10;
		SRHashMap<FieldMeta, Object> keyData = new SRHashMap<FieldMeta, Object>();
		FieldMeta[] keyFields = new FieldMeta[2];
		Object[] keyVals = new Object[2];
		keyFields[0] = keyFld1;
		keyFields[1] = keyFld2;
		keyVals[0] = keyVal1;
		keyVals[1] = keyVal2;
		keyData.put(keyFld1, keyVal1);
		keyData.put(keyFld2, keyVal2);
		SearchResult keySr = SearchResultFactory.getInstance().createSearchResult(keyData, keyFields, keyVals);
		
		FieldMeta valFld1 = FieldMeta.newFieldMeta("ValueField1");
		Object valVal1 = "ValVal1";
		FieldMeta valFld2 = FieldMeta.newFieldMeta("ValField2");
		Object valVal2 = 20;
		SRHashMap<FieldMeta, Object> valData = new SRHashMap<FieldMeta, Object>();
		FieldMeta[] valFields = new FieldMeta[2];
		Object[] valVals = new Object[2];
		valFields[0] = valFld1;
		valFields[1] = valFld2;
		valVals[0] = valVal1;
		valVals[1] = valVal2;
		valData.put(valFld1, valVal1);
		valData.put(valFld2, valVal2);
		SearchResult valSr = SearchResultFactory.getInstance().createSearchResult(valData, valFields, valVals);
		
		List<SplunkRecord> kvSrs = new ArrayList<SplunkRecord>();
		SplunkKVRecord kvSr = new SplunkKVRecord(keySr, valSr);
		kvSrs.add(kvSr);

		
		keyFld1 = FieldMeta.newFieldMeta("KeyField1_1");
		keyVal1 = "KeyVal1_1";
		keyFld2 = FieldMeta.newFieldMeta("KeyField2_1");
		keyVal2 = 30;
		keyData = new SRHashMap<FieldMeta, Object>();
		keyFields = new FieldMeta[2];
		keyVals = new Object[2];
		keyFields[0] = keyFld1;
		keyFields[1] = keyFld2;
		keyVals[0] = keyVal1;
		keyVals[1] = keyVal2;
		keyData.put(keyFld1, keyVal1);
		keyData.put(keyFld2, keyVal2);
		keySr = SearchResultFactory.getInstance().createSearchResult(keyData, keyFields, keyVals);
		
		valFld1 = FieldMeta.newFieldMeta("ValueField1");
		valVal1 = "ValVal1";
		valFld2 = FieldMeta.newFieldMeta("ValField2");
		valVal2 = 40;
		valData = new SRHashMap<FieldMeta, Object>();
		valFields = new FieldMeta[2];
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
		
		try {
			JavaSerdes sd = new JavaSerdes();
			
			Flushable flushable = sd.createWriter(baos);
			sd.write(flushable, kvSrs.iterator());
			sd.end(flushable);
			// Without this flush the records and marker stay in the BufferedOutputStream, baos
			// stays short, and reading would fail.
			flushable.flush();

			byte[] serData = baos.toByteArray();
			ByteArrayInputStream bais = new ByteArrayInputStream(serData);
			Iterator<SplunkRecord> srsIter = sd.read(flushable, bais);
			while(srsIter.hasNext()) {
				SplunkKVRecord locKvSr = (SplunkKVRecord)srsIter.next();
				System.out.println(String.format("deser key: %s, value: %s", locKvSr.getKey().toString(), locKvSr.getVal().toString()));
			}

		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		
	}

}
