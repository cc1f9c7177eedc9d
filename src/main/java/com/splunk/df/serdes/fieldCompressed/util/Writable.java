package com.splunk.df.serdes.fieldCompressed.util;

/**
 * Type tags written ahead of each record so the reader can tell records apart.
 */
public interface Writable {
	byte EVENT=(byte)0;
	byte CACHE=(byte)1;
	byte HEADER=(byte)2;
	byte getType();
}
