package com.splunk.df.serdes.fieldCompressed;

import com.splunk.df.serdes.fieldCompressed.util.DataUtil;
import com.splunk.df.serdes.fieldCompressed.util.EncodingStringCache;
import com.splunk.df.serdes.fieldCompressed.util.ReadableThresholdStringCache;
import com.splunk.df.serdes.fieldCompressed.util.Writable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A class which represents a row of data in the wire format. It is not a map, the header
 * of fieldNames is stored in the FastSplunkEventChunk which this is part of.
 * New rows/events must be created with {@code FastSplunkEventChunk.createEvent()}.
 *
 */
public class FastSplunkEvent implements Writable {
	public static final int HAS_TIME = 0x02;
	public static final int HAS_SUBSECONDS = 0x04;
	
    long time = -1;
    long encodedSubseconds = -1;
    FastSplunkEventChunk chunk; // Back pointer to header
    List<String> fields = new ArrayList<String>();
    
	/**
	 * The chunk registers the event in its rows before the fields are read.
	 */
	static FastSplunkEvent read(FastSplunkEventChunk chunk, InputStream in, ReadableThresholdStringCache cache) 
			throws IOException {
		FastSplunkEvent retrieved = chunk.createEvent();
		long flags = DataUtil.readBase128(in);

		// Each flag bit says whether its value follows in the stream, and the order is time, then
		// subseconds, then fields.
		if ((flags & HAS_TIME) > 0) {
			retrieved.time = DataUtil.readBase128(in);
		}
		
		if ((flags & HAS_SUBSECONDS) > 0) {
			retrieved.encodedSubseconds = DataUtil.readBase128(in);
		}

		DataUtil.readStringList(retrieved.fields, in, cache);
		return retrieved;
	}
	
	public long getTime() {
		return time;
	}
	public void setTime(long time) {
		this.time = time;
	}
	
	public long getEncodedSubseconds() {
		return encodedSubseconds;
	}
	public void setEncodedSubseconds(long encodedSubseconds) {
		this.encodedSubseconds = encodedSubseconds;
	}

	/**
	 * Adds a field value at the next position of the event; its name is the
	 * header name at that position.
	 * 
	 * @param value
	 * 
	 * @see #addField(String, String)
	 */
	public void addField(String value) {
		fields.add(value);
	}
	
	/**
	 * Adds a field name/value pair
	 * @param name
	 * @param value
	 */
	public void addField(String name, String value) {
		Integer pos = chunk.fieldNameToPosition.get(name);
		if (null == pos) {
			chunk.header.add(name);
			pos = chunk.header.size()-1;
			chunk.fieldNameToPosition.put(name, pos);
		}
		for (int i = fields.size(); i < pos; i++) {
			fields.add(null);
		}
		if (pos < fields.size()) {
			fields.set(pos, value);
		} else {
			fields.add(pos, value);
		}
	}
	
	public int size() { return fields.size(); }
	
	/**
	 * Fetch the value for a given name. Null if there is no field named as supplied
	 * 
	 * @param name
	 */
	public String getField(String name) {
		Integer pos = chunk.fieldNameToPosition.get(name);
		// Returns null when the name is known but this event has fewer fields than its position.
		return (null == pos || pos >= fields.size()) ? null : fields.get(pos);
	}
	
	public String getField(int pos) {
		return fields.get(pos);
	}

	@Override
	public byte getType() {
		return 0;
	}

	@Override
	public void write(OutputStream out, EncodingStringCache cache)
			throws IOException {
		out.write(getType());
		int flags = (time > 0) ? HAS_TIME : 0;		
		if (encodedSubseconds >= 0) {
			flags |= HAS_SUBSECONDS;
		}
		
		DataUtil.writeBase128(out, flags);
		
		if (time > 0) {
			DataUtil.writeBase128(out, time);
		}
		if (encodedSubseconds >= 0) {
			DataUtil.writeBase128(out, encodedSubseconds);
		}

		DataUtil.writeStringList(fields, out, cache);
		
	}

    /**
     * The chunk is not compared, and there is no matching hashCode override, so equal events may
     * hash differently.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FastSplunkEvent)) {
            return false;

        }
        FastSplunkEvent other = (FastSplunkEvent)obj;
        if (time != other.time || encodedSubseconds != other.encodedSubseconds) {
            return false;          
        }
        if (!fields.equals(other.fields)) {
            return false;
        }
        
        return true;
        
    }
}
