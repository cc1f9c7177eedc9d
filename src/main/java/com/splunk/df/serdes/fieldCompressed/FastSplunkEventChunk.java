package com.splunk.df.serdes.fieldCompressed;

import com.splunk.df.serdes.fieldCompressed.util.DataUtil;
import com.splunk.df.serdes.fieldCompressed.util.EncodingStringCache;
import com.splunk.df.serdes.fieldCompressed.util.ReadableThresholdStringCache;
import com.splunk.df.serdes.fieldCompressed.util.WritableThresholdStringCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A chunk of associated data. All of the data in a chunk shares the same header.
 * It is possible for a chunk to contain data which results in a single event per chunk.
 * All data in a chunk is completed in memory in this iteration of fieldCompressed.
 */
public class FastSplunkEventChunk implements Iterable<FastSplunkEvent> {
	
	List<String> header;
	ArrayList<FastSplunkEvent> rows;
	Map<String,Integer> fieldNameToPosition = new HashMap<String,Integer>();
	
    public FastSplunkEventChunk() {
        this.header = new ArrayList<>();
        this.rows = new ArrayList<>();
    }
	
	public FastSplunkEventChunk(String[] fieldNames) {
		super();
		this.header = new ArrayList<>(fieldNames.length);
		 
		this.rows = new ArrayList<>();

        for (int i=0; i<fieldNames.length; i++) {
            this.header.add(fieldNames[i]);
            this.fieldNameToPosition.put(fieldNames[i], i);
        }
	}
	
	public FastSplunkEventChunk(List<String> fieldNames) {
		super();
		// The header is a copy, so names added later by addField do not change the caller's list.
		this.header = new ArrayList<String>(fieldNames);
		this.rows = new ArrayList<>();
		
		for (int i=0; i<fieldNames.size(); i++) {
			fieldNameToPosition.put(fieldNames.get(i), i);
		}
	}
	
	/**
	 * Read a chunk from a stream
	 * 
	 * @param in
	 * @throws IOException
	 */
	public static FastSplunkEventChunk deserialize(InputStream in) throws IOException {
		ReadableThresholdStringCache retrievedCache = new ReadableThresholdStringCache();
		int size = (int) DataUtil.readBase128(in);
		// The header type byte must be consumed even when assertions are disabled
		byte headerType = (byte) in.read();
		assert 2 == headerType;
		ChunkHeader hdr = ChunkHeader.read(in, retrievedCache);
		FastSplunkEventChunk chunk = new FastSplunkEventChunk(hdr.fieldNames);
		int eventCount = 0;
		
		while (eventCount < size) {
			byte type = (byte) in.read();
			if (type == 1) {
				retrievedCache.readFrom(in);
			} else if (type == 0) {
				FastSplunkEvent.read(chunk, in, retrievedCache);
				eventCount++;
			} else {
				throw new RuntimeException("Unrecognized type: " + Integer.toHexString(type));
			}
		}
		
		return chunk;
	}
	
	/**
	 * List of field names, by position
	 */
	public List<String> getFieldNames() {
		return header;
	}
	
	/**
	 * Number of events in the chunk
	 */
	public int size() {
		return rows.size();
	}
	
	public FastSplunkEvent getEvent(int pos) {
		return rows.get(pos);
	}
	
	/**
	 * Returns an iterator over the entire chunk. The model is somewhat unique
	 * in that modifying an event through the iterator also effects the 
	 * underlying reference.
	 */
	@Override
	public Iterator<FastSplunkEvent> iterator() {
		return new Iterator<FastSplunkEvent>() {
			int position = 0;

			@Override
			public boolean hasNext() {
				return position < rows.size();
			}

			@Override
			public FastSplunkEvent next() {
				return rows.get(position++);
			}

			// Removes the element last returned by next; a second remove in a row removes the
			// element before that one rather than failing.
			@Override
			public void remove() {
				if (position == 0) {
					throw new IndexOutOfBoundsException("Iterator has not yet returned an event");
				} else {
					position--;
					rows.remove(position);
				}
			}
		};
	}
	
	public FastSplunkEvent createEvent() {
		FastSplunkEvent event = new FastSplunkEvent();
		event.chunk = this;
		rows.add(event);
		return event;
	}
	
	/**
	 * Serialize the data in the chunk to an underlying stream. This
	 * method is only responsible for writing the actual data, the 
	 * stream should be closed (and flushed) by the calling code.
	 * 
	 * @param out Output stream
	 * @throws IOException
	 */
	public void serialize(OutputStream out) throws IOException {
		// The numbers are passed straight to WritableThresholdStringCache, and a reader does not
		// need them because the cache updates travel in the stream.
		serialize(out, new WritableThresholdStringCache(5, 100000, 1000));
	}
	
	/**
	 * Serialize the data in the chunk to an underlying stream. This
	 * method is only responsible for writing the actual data, the 
	 * stream should be closed (and flushed) by the calling code.
	 * 
	 * @param masterOut Output stream
	 * @throws IOException
	 */
	public void serialize(OutputStream masterOut, EncodingStringCache cache) throws IOException {
		DataUtil.writeBase128(masterOut, rows.size());
		
		ChunkHeader header = new ChunkHeader(this.header);
		header.write(masterOut, cache);
		ByteArrayOutputStream eventOut = new ByteArrayOutputStream();
		
		// Each event is encoded first into a buffer, so any cache entries it creates are written
		// to the stream before the event that refers to them.
		for (int i=0; i<rows.size(); i++) {
			eventOut.reset();
			FastSplunkEvent event = rows.get(i);			
			event.write(eventOut, cache);
			cache.write(masterOut);
			masterOut.write(eventOut.toByteArray());
		}

	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		FastSplunkEventChunk chunk = (FastSplunkEventChunk) o;

		// Only header and rows are compared; fieldNameToPosition is derived from them.
		if (header != null ? !header.equals(chunk.header) : chunk.header != null) return false;
		return rows != null ? rows.equals(chunk.rows) : chunk.rows == null;

	}

	@Override
	public int hashCode() {
		int result = header != null ? header.hashCode() : 0;
		result = 31 * result + (rows != null ? rows.hashCode() : 0);
		return result;
	}
}
