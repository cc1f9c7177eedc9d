/*
 * Serializable string-keyed store of values shared with compute engines and datasets. Callers
 * store any object under a key and read it back with the type inferred at the call site.
 */
package com.splunk.df.search.compute;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public class ComputeEngineContext implements Serializable
{
	static final Logger logger = Logger.getLogger(ComputeEngineContext.class);
	
	/** the context */
	private HashMap<String, Object> ctx;
	
	public ComputeEngineContext()
	{
		this.ctx = new HashMap<String, Object>();
	}
	
	public <T> void addContext(String key, T value)
	{
		ctx.put(key, value);
	}
	
	/**
	 * The cast is unchecked, so a wrong expected type surfaces as a ClassCastException where the
	 * result is assigned, not inside this method.
	 */
	@SuppressWarnings("unchecked")
	public <T> T get(String key)
	{
		return (T) ctx.get(key);
	}
	
	@SuppressWarnings("unchecked")
	public <T> T getOrDefault(String key, Object defaultValue)
	{
		return (T) ctx.getOrDefault(key, defaultValue);
	}
	
	public void removeContext(String key)
	{
		ctx.remove(key);
	}
	
	public boolean hasContext(String key)
	{
		return ctx.containsKey(key);
	}
	
	@Override
	public String toString()
	{
		return toDebugString();
	}
	
	/**
	 * Emits one key = value line per entry in hash-map order with no trailing newline; an empty
	 * context yields an empty string.
	 */
	private String toDebugString()
	{
		Iterator<String> keys = ctx.keySet().iterator();
		StringBuilder sb = new StringBuilder();
		
		while(keys.hasNext())
		{
			String key = keys.next();
			Object value = ctx.get(key);
			String valStr = String.valueOf(value);
			sb.append(String.format("%s = %s", key, valStr));
			if(keys.hasNext())
				sb.append("\n");
		}
		return sb.toString();
	}
}
