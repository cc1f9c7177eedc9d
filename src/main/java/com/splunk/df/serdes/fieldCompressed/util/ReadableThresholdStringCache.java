/*
 * Rebuilds, on the reading side, the id-to-text table that a writing cache sends, so that
 * DataUtil.readStringList can turn ids back into text.
 */
package com.splunk.df.serdes.fieldCompressed.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ReadableThresholdStringCache implements DecodingStringCache {
	static final Logger logger = Logger.getLogger(ReadableThresholdStringCache.class);
				
	Map<Integer,String> idToText=new HashMap<Integer,String>();

	/**
	 * Reads the layout WritableThresholdStringCache.write emits after its type byte: an entry
	 * count, text-then-id pairs, then a count of ids to remove. Additions are applied before
	 * removals, and an unknown removal is only logged.
	 */
	@Override
	public void readFrom(InputStream in) throws IOException {
		int numEntries = (int) DataUtil.readBase128(in);
		for(int i=0;i<numEntries;i++){
			String txt = DataUtil.readString(in);
			int id = (int) DataUtil.readBase128(in);
			idToText.put(id, txt);
		}
		int numDropped = (int) DataUtil.readBase128(in);
		for(int i=0;i<numDropped;i++){
			int id = (int) DataUtil.readBase128(in);
			if(null==idToText.remove(id)){
				logger.warn("Possible inconsistent state: was told to drop '"+id+"' from ID cache, but it is not there");
			}
		}
	}
	
	public String getText(int id){
		return idToText.get(id);
	}
	
	public int size(){
		return idToText.size();
	}
}
