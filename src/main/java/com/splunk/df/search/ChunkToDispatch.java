/*
 * Holds one SRI and its result set as strings and builds the "splunk version,sriBytes,setBytes"
 * header sent before them; sizes are UTF-8 byte counts, so "é" counts as 2.
 */
package com.splunk.df.search;

import java.nio.charset.StandardCharsets;

public class ChunkToDispatch implements DFSSearchConstants{
    
    private final String srSet;
    private final String sri;
    
    public ChunkToDispatch ( String sri , String srSet ){
	this.srSet = srSet;
	this.sri = sri;
    }
    
    public int getSRSetSize (){
	return srSet.getBytes(StandardCharsets.UTF_8).length;
    }
    
    public String getHeader(){
	int magic = SPLUNK_DEFAULT_VERSION;
	return String.format("splunk %d,%d,%d",
		magic, sri.getBytes(StandardCharsets.UTF_8).length,
		getSRSetSize());
    }
    
    /**
     * Adds header and SRI character counts to the set's UTF-8 byte count.
     */
    public int sizeofChunk(){
	int payLoadSize = getHeader().length()+sri.length()+getSRSetSize();
	return payLoadSize;
    }
    
    public String getSrSet(){
	return srSet;
    }
    
    public String getSri(){
	return sri;
    }
    
    public String toString(){
	return String.format("sri:%s\nsrs:\n%s", sri, srSet);
    }

}
