/*
 * Decides which repeated strings get short numeric ids, and queues the new and evicted ids for the
 * reader. getId counts each text in a bounded LRU table. On the call where a count reaches the
 * threshold, it assigns the next id, moves the text into a bounded LRU id table and queues the
 * pair. write then emits the queued pairs and the ids evicted from the id table, clearing both
 * queues.
 */
package com.splunk.df.serdes.fieldCompressed.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WritableThresholdStringCache implements EncodingStringCache {
	final int threshold;

	int nextId=0;

	IdCache txtToId;
	LRUCache<String,Counter> txtToCount;
	List<IdPair> unwrittenIds=new ArrayList<IdPair>();

	public WritableThresholdStringCache(int threshold, int numIdsToRemember, int numTxtToTrack) {
		this.threshold=threshold;
		txtToId=new IdCache(numIdsToRemember);
		txtToCount= new LRUCache<String,Counter>(numTxtToTrack);
	}

	/**
	 * @return null if no ID, Integer value if ID exists
	 */
	public Integer getId(String txt){
		// Example with threshold 3: the first call stores a count of 1 and returns null, the
		// second raises it to 2 and returns null, and the third reaches 3 and returns id 0. Counts
		// are compared only after an increment, so only a threshold of 2 or more can be reached. A
		// text evicted from txtToCount starts counting over.
		Integer id = txtToId.get(txt);
		if(null!=id) return id;
		// Ids are never reused. Once nextId reaches Integer.MAX_VALUE, no new ids are assigned.
		if(nextId<Integer.MAX_VALUE){
			Counter cnt = txtToCount.get(txt);
			if(cnt==null){
				txtToCount.put(txt, new Counter());
			}
			else {
				cnt.increment();
				if(cnt.getValue()==threshold){
					id=nextId++;
					txtToId.put(txt, id);
					txtToCount.remove(txt);
					unwrittenIds.add(new IdPair(txt,id));
					return id;
				}
			}
		}
		return null;
	}
	
	public void write(OutputStream out) throws IOException {
		int size = unwrittenIds.size();
		// Evictions happen only on the put that adds a new id, so returning early here never
		// leaves dropped ids unsent.
		if(0==size) return;
		out.write(getType());
		DataUtil.writeBase128(out, size);
		for(IdPair pair : unwrittenIds){
			DataUtil.writeString(out, pair.txt);
			DataUtil.writeBase128(out, pair.id);
		}
		unwrittenIds.clear();
		List<Integer> oldIds = txtToId.droppedValues;
		DataUtil.writeBase128(out, oldIds.size());
		for(Integer id : oldIds){
			DataUtil.writeBase128(out, id.intValue());
		}
		oldIds.clear();
	}
	
	public byte getType(){
		return Writable.CACHE;
	}

	class IdPair {
		String txt;
		int id;
		public IdPair(String txt, int id) {
			this.txt=txt;
			this.id=id;
		}
	}

	class Counter {
		int val=1;
		public void increment(){
			val++;
		}
		public int getValue(){
			return val;
		}
	}


	/**
	 * Evicts the least recently used entry once more than maxSize entries are held.
	 */
	class LRUCache<T,U> extends LinkedHashMap<T,U>{
		int maxSize;
		@Override
		protected boolean removeEldestEntry(Map.Entry<T,U> eldest) {
			return size() > maxSize;
		}
		public LRUCache(int maxSize) {
			// Access order is on, so get also refreshes an entry. removeEldestEntry runs after
			// each put.
			super(maxSize, 0.75f, true);
			this.maxSize=maxSize;
		}
	}
	/**
	 * Records every evicted id so that write can tell the reader to forget it.
	 */
	class IdCache extends LRUCache<String,Integer> {
		List<Integer> droppedValues=new ArrayList<Integer>();  
		public IdCache(int maxSize) {
			super(maxSize);
		}
		@Override
		protected boolean removeEldestEntry(Map.Entry<String,Integer> eldest) {
			if (size() > maxSize) {
				droppedValues.add(eldest.getValue());
				return true;
			}
			return false;
		}

	}

}
