/*
 * Encodes and decodes the building blocks of the field-compressed stream: unsigned base-128
 * varints, length-prefixed UTF-8 strings, and lists of strings. In a list, each entry is either
 * inline text or a numeric id from a string cache. A varint carries seven bits per byte, lowest
 * group first, with the high bit set on every byte but the last. String lengths and list counts
 * are themselves varints, so each read helper consumes exactly what its matching write helper
 * produced.
 */
package com.splunk.df.serdes.fieldCompressed.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class DataUtil {
	private static final byte STRING_FIELD=(byte)0;
	private static final byte ID_FIELD=(byte)1;
	private static final int READ_CHUNK_SIZE=8192;
	/**
	 * Example: bytes 0xAC 0x02 decode to 300. The first byte adds 44 at shift 0, and the final
	 * byte 2, shifted by 7, adds 256. A value takes at most ten bytes, and the final byte must fit
	 * in the bits left above shiftBits, or an overflow exception is thrown.
	 */
	public static long readBase128(InputStream in) throws IOException {
		long result=0;
		short shiftBits=0;
		long x;
		while(true){
			x=in.read();
			if(x<0) throw new EOFException();  //if no data to be read
			if(x<=0x7f) break; //0x7f = 127
			result |= ((x-0x80)<<shiftBits); //keep reading until the last few bits
			shiftBits+=7;
			if(shiftBits>=64) {
				//we have read more than a long in base-128 encoding
				throw new RuntimeException("Base128 overflow shiftBits="+shiftBits);
			}
		}
		// A single byte below 0x80 is the whole value.
		if(shiftBits==0){
			result=x;
		}
		else {
			if(x>=(1L<<(64-shiftBits))){
				throw new RuntimeException("Base128 overflow x="+x+", shiftBits="+shiftBits+", result="+result);
			}
			result |= (x<<shiftBits);
		}

		return result;
	}

	/**
	 * The int is sign-extended to long, so a negative int is written as a ten-byte value.
	 */
	public static void writeBase128(OutputStream out, int v) throws IOException {
		writeBase128(out, v&~0L);
	}

	public static void writeBase128(OutputStream out, long v) throws IOException {
		//trap negative numbers
		if(v<0 || v>=0x80){
			while(true){
				out.write((int)((v&0x7f)|0x80)); //0x7f = 1111111
				v=v>>>7;
				if(v<0x80) break;//trailing bits read
			}
		}
		out.write((int)v);
	}

	public static void readFully(InputStream in, byte[] bytes) throws IOException {
		readFully(in, bytes, 0, bytes.length);
	}

	public static void readFully(InputStream in, byte[] bytes, int off, int len)
			throws IOException {
		if (len == 0)
			return;
		if (len + off > bytes.length)
			throw new IllegalArgumentException(
					"len + off > buffer.length, (" + len + "+" + off + ") > "
							+ bytes.length);
		int tmp;
		// Loops because one read may return fewer bytes than requested. A stream that ends first
		// raises EOFException.
		int r = in.read(bytes, off, len);
		while (r < len) {
			if (r < 0)
				throw new EOFException();
			tmp = in.read(bytes, off + r, len - r);
			if (tmp < 0)
				throw new EOFException();
			else
				r += tmp;
		}
	}

	public static void writeString(OutputStream out, byte[] data)
			throws IOException {
		writeBase128(out, data.length);
		out.write(data);
	}

	public static void writeString(OutputStream out, String data)
			throws IOException {
		// Null is written as a zero-length string, so it reads back as an empty string, not null.
		if(null==data){
			writeString(out, new byte[0]);
			return;
		}
		writeString(out, data.getBytes(StandardCharsets.UTF_8));
	}
	
	public static byte[] readStringAsBytes(InputStream in)
			throws IOException {
		long len = readBase128(in);
		if (len < 0 || len > Integer.MAX_VALUE)
			throw new IOException("Invalid string length " + len);
		int size = (int) len;
		// The buffer starts at no more than 8192 bytes and doubles only as data arrives. A corrupt
		// huge length therefore fails at end of stream instead of allocating its full size first.
		// For example, a 20000-byte string grows the buffer 8192, 16384, then 20000.
		byte[] data = new byte[Math.min(size, READ_CHUNK_SIZE)];
		int off = 0;
		while (off < size) {
			if (off == data.length) {
				data = Arrays.copyOf(data, (int) Math.min((long) size, (long) data.length * 2));
			}
			int n = in.read(data, off, data.length - off);
			if (n < 0)
				throw new EOFException();
			off += n;
		}
		return data;
	}
	
	public static String readString(InputStream in)
			throws IOException {
		return new String(readStringAsBytes(in), StandardCharsets.UTF_8);
	}
	
	/**
	 * Each entry is a tag byte followed by either a length-prefixed string (tag 0) or a varint id
	 * (tag 1). getId may assign a new id on this very call. The reader resolves ids with a cache
	 * that returns null for ids it has not yet read, so the cache's own record must reach the
	 * stream before this list.
	 */
	public static void writeStringList(List<String> fields, OutputStream out, EncodingStringCache cache) throws IOException {
		writeBase128(out, fields.size());
		for(String f : fields){
			Integer id = cache.getId(f);
			if(null==id){
				out.write(STRING_FIELD);
				DataUtil.writeString(out, f);
			}
			else{
				out.write(ID_FIELD);
				DataUtil.writeBase128(out, id.intValue());
			}
		}
	}
	
	public static void readStringList(List<String> destination, InputStream in, ReadableThresholdStringCache cache) throws IOException {
		int numFields = (int) DataUtil.readBase128(in);
		for(int i=0;i<numFields;i++){
			// Any tag other than 1 is taken as inline text. End of stream here gives -1, and the
			// string read that follows then throws EOFException.
			byte type = (byte)in.read();
			String val = null;
			if(type==ID_FIELD){
				int id = (int) DataUtil.readBase128(in);
				val = cache.getText(id);
			}
			else{
				val = DataUtil.readString(in);
			}
			destination.add(val);
		}
	}
}
