/*
 * Holds the ordered field names that open a serialized event chunk. write emits type byte 2, then
 * the names through the shared string cache; read expects the caller to have consumed that byte
 * already.
 */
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
 * A class representing the header for a FastSplunkEventChunk stream
 */
class ChunkHeader implements Writable {
	
	List<String> fieldNames = new ArrayList<String>();
	
	public ChunkHeader(List<String> fieldNames) {
		// Keeps the caller's list itself, not a copy, so later changes to it show up in what write
		// emits.
		this.fieldNames = fieldNames;
	}

	@Override
	public byte getType() {
		// 2 marks a header, apart from 0 for events and 1 for cache updates in a chunk stream.
		return 2;
	}
	
	static ChunkHeader read(InputStream in, ReadableThresholdStringCache cache) throws IOException {
		ChunkHeader header = new ChunkHeader(new ArrayList<String>());
		DataUtil.readStringList(header.fieldNames, in, cache);
		return header;
	}

	@Override
	public void write(OutputStream out, EncodingStringCache cache)
			throws IOException {
		out.write(getType());
		DataUtil.writeStringList(fieldNames, out, cache);
	}


}
