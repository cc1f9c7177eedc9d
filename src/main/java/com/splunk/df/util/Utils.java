/*
 * Static helpers for the search service that hold no state beyond a logger. Chunk payloads pass
 * through a zlib-plus-Base64 codec, and recordChunk uses its decoding half to write chunks to
 * disk. Worker and partition sizing combine env-tunable knobs: getStartupWorkers pulls in
 * getRdinBoost, getTasksPerCore, getMinWorkers and getMaxSupportedWorkers, while compactPartitions
 * applies a compaction ratio and a shuffle-task cap. A big-endian binary codec writes and reads
 * ints, longs, doubles, booleans and length-prefixed strings, with write(Object) and readObject
 * agreeing on an enum-ordinal type tag. Rename helpers build case-insensitive matcher pairs and
 * rewrite field names through replaceEach.
 */
package com.splunk.df.util;

import com.splunk.commons.Row;
import com.splunk.commons.ast.matchers.TermMatcher;
import com.splunk.commons.ast.nodes.IOrdering;
import com.splunk.commons.ast.nodes.commands.RdOutCommand;
import com.splunk.commons.ast.nodes.commands.RenameNode;
import com.splunk.commons.ast.nodes.expressions.AggregateFunction;
import com.splunk.commons.ast.nodes.expressions.SortOrder;
import com.splunk.df.search.DFSSearchConstants;
import com.splunk.df.search.FederatedDataSetInfo;
import com.splunk.df.search.SplunkEvent;
import com.splunk.df.search.SplunkEventChunk;
import com.splunk.df.search.compute.ComputeEngineConstants;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.ComputeEngineFactory;
import com.splunk.df.search.compute.ExecutionHints;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResult.FieldMeta;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.sdk.Pair;
import com.splunk.df.search.compute.spark.SparkUtils;
import com.splunk.df.search.compute.splunkcompute.SplunkKVRecord;
import com.splunk.df.search.compute.splunkcompute.SplunkRecord;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.csv.CSVRecord;
import org.apache.log4j.Logger;
import org.apache.spark.SparkEnv;
import org.json.JSONObject;

/**
 * Implementing ComputeEngineConstants lets constants such as BOOST_RDIN, DEFAULT_MAX_SORT_SEED and
 * FETCH_REMOTE_SEARCH_LOG be used unqualified here; every member is static.
 */
public class Utils implements ComputeEngineConstants{
	final static Logger logger = Logger.getLogger(Utils.class);
	
	
	/**
	 * Returns o cast to t when o is an instance of t, otherwise null, so a null o and a mismatched
	 * type both give null rather than a ClassCastException.
	 */
	public static <T> T as (Class<T> t, Object o){
        return t.isInstance(o) ? t.cast(o) : null;
    }
	
	/**
	 * Reverses compressAndEncode: Base64-decodes, inflates in 1 MiB passes and decodes the
	 * collected bytes as UTF-8.
	 */
	public static String decodeAndDecompress(String data) throws IOException, DataFormatException{
		byte [] dataBytes = Base64.decodeBase64(data);
		Inflater inf = new Inflater();
		inf.setInput(dataBytes);
		// The whole 1 MiB buffer is written on every pass, not just the len bytes inflated, so the
		// last pass appends zero padding; the trim() below removes those trailing NUL chars along
		// with any leading or trailing whitespace.
		byte[] output = new byte[1048576];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int len = 0;    
		// Looping continues only while a pass fills the buffer completely; a shorter pass is taken
		// as the end of the inflated data.
		do{ 
			len = inf.inflate(output);
			baos.write(output);
			// Zeroing after each write means the next, shorter pass leaves zeros rather than stale
			// bytes beyond its inflated length.
			Arrays.fill(output, (byte)0);
		}while(len == output.length);

		inf.end();
		baos.flush();
		String payload = new String(baos.toByteArray(), "UTF-8");
		baos.close();
		baos = null;
		payload = payload.trim();
		return payload;
	}

	/**
	 * Deflates the payload's platform-default-charset bytes at BEST_SPEED and returns the result
	 * Base64-encoded; sizes and elapsed time go to the debug log.
	 */
	public static String compressAndEncode(String payload) throws IOException{
		long start = System.currentTimeMillis();
		byte[] payloadBytes = payload.getBytes();
		logger.debug("Length of payload bytes: " + payloadBytes.length);
		Deflater def = new Deflater(Deflater.BEST_SPEED);
		def.setInput(payloadBytes);
		// finish() marks the input complete so deflate() flushes everything; without it the loop
		// could stop with output still held inside the Deflater.
		def.finish();
		byte[] chunk = new byte[50*1024];
		int len;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Each pass writes only the len bytes produced; a pass that fills the 50 KiB chunk exactly
		// means more output may remain, so looping continues until a shorter pass, possibly of
		// zero bytes.
		do{
			len = def.deflate(chunk);
			baos.write(chunk, 0, len);
			Arrays.fill(chunk, (byte)0);
		}while (len == chunk.length);
		def.end();
		baos.flush();
		byte[] output = baos.toByteArray();
		baos.close();
		baos = null;
		logger.debug("Size of compressed data: " + output.length);
		String encoded = Base64.encodeBase64String(output);
		output = null;
		logger.debug("Size of compressed and encoded data: " + encoded.length());
		logger.debug("Time to compress and encode: " + (System.currentTimeMillis() - start) + " millis");
		return encoded;
	}

	/**
	 * Detects a line whose last field opened with a quote that has not been closed. Trace: `a,"b`
	 * gives idx 1 and idx1 2, and 2 <= 2 returns true; `a,"b"` has its last quote at 4 and returns
	 * false. A `,"` at index 0 is ignored because idx must be above 0.
	 */
	public static boolean incompleteCsvLine(String line) {
		int idx = line.lastIndexOf(",\"");
		int idx1 = line.lastIndexOf("\"");
		if (idx>0 && idx1<=idx + 1){
			return true;
		}
		return false;
	}

	/**
	 * Logs total, max and free heap in whole MiB, each truncated by integer division.
	 */
	public static void printJvmStats(String prefix){
		Runtime rt = Runtime.getRuntime();
		final long mb = 1024*1024;
		final long total = rt.totalMemory()/mb;
		final long max = rt.maxMemory()/mb;
		final long free = rt.freeMemory()/mb;
		logger.debug(prefix + ": " + "total memory: " + total + "; " + "max memory: " + max + "; " + "free memory: " + free);
	}

	/**
	 * Linear search returning the index of the first element equal to key, or -1 when none
	 * matches; a null key never matches, while a null element throws.
	 */
	public static int getKeyIndex(String[] strs, String key){
		for (int i=0; i<strs.length; i++){
			String str = strs[i];
			if (str.equals(key)){
				return i;
			}
		}
		return -1;
	}

	/**
	 * Interruption and any other throwable are logged and swallowed, so the caller simply resumes
	 * early.
	 */
	public static void sleep(long time){
		try{
			Thread.sleep(time);
		}
		catch(Throwable t){
			logger.error("Error sleeping: " + t.getMessage(), t);
		}
	}

	/**
	 * Waits on lock's monitor for up to time millis, returning early when woken, for example by
	 * notifyAll(Object) below; any throwable, including interruption, is discarded. A time of 0
	 * waits until notified, as Object.wait defines.
	 */
	public static void wait(Object lock, long time){
		synchronized(lock){
			try{
				lock.wait(time);
			}
			catch(Throwable t){

			}
		}
	}

	/**
	 * Polls ready() every 100 ms until the reader reports input can be read without blocking; an
	 * I/O error is logged and rethrown unchecked.
	 */
	public static void waitForData(BufferedReader br, String message){
		try{
			logger.debug(message);
			while(br.ready() == false){
				Utils.sleep(100);
			}
		}
		catch(Throwable t){
			logger.error("Error while waiting for buffer to have data", t);
			throw new RuntimeException(t);
		}
	}

	/**
	 * Same polling loop with a caller-chosen interval; message is not logged, and errors are
	 * logged and swallowed so the caller continues as if data were ready.
	 */
	public static void waitForData(BufferedReader br, String message, long millis){
		try{
			while(br.ready() == false){
				Utils.sleep(millis);
			}
		}
		catch(Throwable t){
			logger.error("Error while waiting for buffer to have data", t);
		}
	}

	/**
	 * Blocks until the reader has a char or its stream has ended, and tells which; the char stays
	 * to be read.
	 */
	public static boolean isEndOfStream(BufferedReader reader) throws IOException{
		// mark(1) allows exactly one char to be read and then pushed back by reset().
		reader.mark(1);
		if(reader.read() == -1){
			return true;
		}
		reader.reset();
		return false;
	}

	/**
	 * Reads exactly size chars, looping because a single read may return fewer; size 0 returns ""
	 * without touching the reader, and a negative size throws from the array allocation.
	 */
	public static String readData(BufferedReader br, int size) throws IOException{
		if(size == 0){
			return "";
		}
		char[] buff = new char[size];
		int totalRead = 0;
		while(true){
			int charsRead = br.read(buff, totalRead, size - totalRead);
			// read blocks until data arrives, and returns -1 at end of stream.
			if(charsRead == -1){
				throw new EOFException("stream ended before " + size + " chars were read");
			}
			totalRead += charsRead;
			// Only a full buffer returns, so the string is always exactly size chars long.
			if(totalRead == size){
				return new String(buff); 
			}
		}
	}

	/**
	 * Builds an event with the given field names and one empty-string value per name, so both
	 * arrays have equal length.
	 */
	public static SplunkEvent createEmptyEvent(String[] metadata){
		String[] data = new String[metadata.length];
		Arrays.fill(data,"");
		SplunkEvent event = new SplunkEvent(metadata,data);
		return event;
	}

	/**
	 * Hex-encodes the string's platform-default bytes as one unsigned number, lowercase and
	 * zero-padded to at least 40 digits; "A" (byte 0x41) gives 38 zeros followed by 41, and an
	 * empty string gives 40 zeros.
	 */
	public static String toHex(String s){
		return String.format("%040x", new BigInteger(1, s.getBytes()));
	}

	/**
	 * Writes one chunk's decompressed text to a new file under recordingFolder, named from its
	 * lookup code, event count and the current time in millis. Failures are logged and never
	 * propagate to the caller.
	 */
	public static void recordChunk(String recordingFolder, SplunkEventChunk chunk){
		File chunkFile = new File(recordingFolder + "/chunk" + "-" + chunk.getSparkLookupCode() + "-" + chunk.getNumEvents() + "-" + System.currentTimeMillis());
		try{
			// createNewFile returns false when the file already exists, for example two chunks
			// with the same code and count recorded in the same millisecond; that chunk is then
			// skipped.
			if(chunkFile.createNewFile() == false){
				logger.error("Could not record chunk to file: " + chunkFile.getAbsolutePath() + " because could not create new file");
				return;
			}
		}
		catch(Throwable t){
			logger.error("Could not create chunk file: " + chunkFile.getAbsolutePath() + ": "  + t.getMessage(), t);
			return;
		}
		BufferedWriter bw = null;
		try{
			// The writer uses the platform default charset. If decoding fails, the file created
			// above stays empty.
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(chunkFile)));
			String data = decodeAndDecompress(chunk.getCompressedData());
			bw.write(data);
			bw.flush();
			logger.debug("Writen chunk file: " + chunkFile.getAbsolutePath() + " to disk");
		}
		catch(Throwable t){
			logger.error("Error while writing to chunk file: " + chunkFile.getAbsolutePath() + ": " + t.getMessage(), t);
		}
		finally{
			// close() also flushes; a failure here is only logged.
			if(bw != null){
				try{
					bw.close();
				}
				catch(Throwable t){
					logger.error("Error while closing chunk file writer: " + t.getMessage(), t);
				}
			}
		}
	}

	/**
	 * Each field is wrapped in quotes, and any quote inside a field is doubled.
	 */
	public static void appendCSVRecord(StringBuilder sb, CSVRecord rec){
		sb.append(toCSVString(rec)).append("\n");
	}

	/**
	 * The record as appendCSVRecord writes it, without the trailing newline.
	 */
	public static String toCSVString(CSVRecord rec){
		// Fields are joined by commas with no trailing comma. A null field comes out as the quoted
		// text null, since String.valueOf of a null reference gives "null". Example: fields a"b
		// and c become "a""b","c".
		StringBuilder sb = new StringBuilder();
		int size = rec.size();
		for(int i = 0; i < size; i++){
			String field = rec.get(i);
			sb.append("\"" + String.valueOf(field).replace("\"", "\"\"") + "\"");
			if(i < size - 1){
				sb.append(",");
			}
		}
		return sb.toString();
	}

	public static boolean isAlive(Process p){
		try{
			// exitValue() only succeeds once the process has terminated
			p.exitValue();
			logger.error("Process is not alive");
			return false;
		}
		catch(IllegalThreadStateException e){
			return true;
		}
	}

	/**
	 * exec(String) splits cmd on whitespace with no shell quoting, then blocks until the process
	 * exits; only exit status 0 yields true, and any exception yields false.
	 */
	public static boolean runCommand(String cmd){
		try{
			Process process = Runtime.getRuntime().exec(cmd);
			process.waitFor();
			return process.exitValue() == 0;
		}
		catch(Throwable t){
			logger.error("Failed to run command, exception - ",t);
			return false;
		}
	}

	/**
	 * Builds parallel lists where index i of fromNameArr and of toNameArr come from the same
	 * RenameNode, both matched case-insensitively. The assertions require empty output lists but
	 * only run with assertions enabled.
	 */
	public static void renameArgsCheckAndTermMatcherCreation(List<RenameNode> renames, List<TermMatcher> fromNameArr, List<TermMatcher> toNameArr) {
		assert fromNameArr.isEmpty();
		assert toNameArr.isEmpty();
		for(RenameNode renameNode : renames){
			String fromNameStr = renameNode.getFieldName();
			String toNameStr   = renameNode.getNewFieldName();
			TermMatcher fromName = TermMatcher.case_insensitive(fromNameStr);
			TermMatcher toName = TermMatcher.case_insensitive(toNameStr);
			// Both sides must split into the same number of parts, because getRenameField and
			// replaceEach pair them by index; the first mismatch throws, leaving any earlier pairs
			// already added.
			if(fromName.parts().length != toName.parts().length){
				throw new IllegalArgumentException("Wildcard mismatch '"+fromNameStr+"' as '"+toNameStr+"'.");
			}
			else{
				fromNameArr.add(fromName);
				toNameArr.add(toName);
			}
		}
	}

	/**
	 * Returns the renamed field, or null when fromName does not match. A "__mv_" prefix is
	 * stripped only for matching; the replacement still runs on the full name, prefix included.
	 */
	public static String getRenameField(String originStr, TermMatcher fromName, TermMatcher toName) {
		boolean needRename;
		if (originStr.startsWith("__mv_")) {
			needRename = fromName.match(originStr.substring("__mv_".length()));
		}else{
			needRename = fromName.match(originStr);
		}

		if (!needRename) return null;

		String[] fromParts = fromName.parts();
		String[] toParts = toName.parts();
		// replaceEach skips empty search parts, so an empty leading or trailing from-part is
		// restored here by prefixing or suffixing the matching to-part. For parts {"", "_x"} to
		// {"new_", "_y"}, "a_x" becomes "a_y" and then "new_a_y".
		String toField = replaceEach(originStr, fromParts, toParts);
		if(fromParts.length > 0 && toParts.length > 0){
			if(fromParts[0].isEmpty() && !toParts[0].isEmpty()){
				toField = toParts[0] + toField;
			}
			// Indexing toParts with fromParts.length - 1 relies on the equal part counts enforced
			// by renameArgsCheckAndTermMatcherCreation.
			if(fromParts[fromParts.length -1].isEmpty() && !toParts[fromParts.length -1].isEmpty()){
				toField = toField + toParts[fromParts.length -1];
			}
		}
		return toField;
	}

	/**
	 * Resolves this host's own address to its textual IP; any failure becomes an unchecked
	 * exception.
	 */
	public static String getLocalHostAddress(){
		try{
			String ipAddr = InetAddress.getLocalHost().getHostAddress();
			logger.debug(String.format("Localhost ip-address: %s",ipAddr));
			return ipAddr;
		}
		catch(Throwable t){
			throw new RuntimeException("Could not getLocalHostAddress",t);
		}
	}

	/**
	 * Resolves the host held in env variable env to a textual IP through InetAddress, so an IP
	 * literal passes through and a name is looked up. A blank variable name throws; an unset or
	 * blank value falls back to the local address only when defaultToLocalHost is true, and
	 * otherwise throws.
	 */
	public static String getIpFromEnv(String env, boolean defaultToLocalHost){
		if(env == null || env.trim().length() == 0){
			throw new RuntimeException("Host/IP env var is null or empty.");
		}
		String host = System.getenv(env);
		logger.debug("Host:" + host + " from env: "+ env);
		if(host != null && host.trim().length() != 0){
			try{
				return InetAddress.getByName(host.trim()).getHostAddress();
			}
			catch(Throwable t){
				throw new RuntimeException("Could not get the ip address of the host:" + host, t);
			}
		}
		else{
			if(defaultToLocalHost){
				return getLocalHostAddress();
			}
			throw new RuntimeException("Host/IP env var: " + env + " is not set.");
		}
	}

	public static String getIpFromSplunkHostnameEnv(){
		return getIpFromEnv("SPLUNK_HOSTNAME",false);
	}

	/**
	 * Copies from metaInfo only the fields whose names start with "_" and merges them into sr
	 * through the factory; sr is returned unchanged when metaInfo is null, empty or has no such
	 * field. Names and values are paired by index up to getSize().
	 */
	public static SearchResult mergeMetaInfo(SearchResult sr, SearchResult metaInfo){
		if (metaInfo == null || metaInfo.isEmpty()){
			return sr;
		}
		List<FieldMeta> mf = new ArrayList<FieldMeta>();
		List<Object> mv = new ArrayList<Object> ();

		for (int mi = 0; mi < metaInfo.getSize(); mi++){
			if (metaInfo.getFieldNames()[mi].fieldName().startsWith("_")){
				mf.add(metaInfo.getFieldNames()[mi]);
				mv.add(metaInfo.getFieldValues()[mi]);
			}
		}
		if (mf.isEmpty()) return sr;

		   return  SearchResultFactory.getInstance().merge(sr,
				SearchResultFactory.getInstance().createSearchResult(
						mf.toArray(new FieldMeta[mf.size()]),
						mv.toArray(new Object[mv.size()])));
	}

	/**
	 * Keeps the non-empty strings in their original order; a null element throws.
	 */
	public static String[] getNonEmpty(String[] parts){
		List<String> nonEmptyParts = new ArrayList<String>();
		for(String p : parts){
			if(!p.isEmpty()){
				nonEmptyParts.add(p);
			}
		}
		return nonEmptyParts.toArray(new String[nonEmptyParts.size()]);
	}

	public static Double convertToDouble(String val){
		if(val == null || val.length() == 0){
			return null;
		}
		
		//Remove values that look like ip addresses
		String nonDecimalPattern = "^(\\d+\\.){2}";
		Pattern pattern = Pattern.compile(nonDecimalPattern);
		Matcher matcher = pattern.matcher(val);
		if(matcher.find()){
			return null;
		}
		
		//we support float: -1.24e-3, no hex, octal.
		boolean pointSeen=false, eSeen=false, numberSeen=false;
		StringBuilder builder = new StringBuilder();
		char cur = 0;
		for(int i=0; i<val.length(); i++){
			cur=val.charAt(i);
			if('0'<=cur  && cur <='9'){
				numberSeen=true;
				builder.append(cur);
				continue;
			}else if(cur=='.'){
				if(eSeen || pointSeen){
					break;
				}
				pointSeen=true;
				builder.append(cur);
				continue;
			}else if(cur=='e' || cur=='E'){
				if(!numberSeen || eSeen) break;
				eSeen = true;
				builder.append(cur);
				continue;
			}else if(cur=='-'|| cur=='+'){
				if(i!=0 && val.charAt(i-1)!='e' && val.charAt(i-1)!='E'){
					break;
				}else{
					builder.append(cur);
					continue;
				}
			}
			break;
		}
		
		if(!numberSeen){
			return null;
		}else{
			// A trailing sign is dropped and a bare trailing e gets a 0 appended, so "5e+" becomes
			// "5e" and then "5e0", which parses to 5.0.
			cur=builder.charAt(builder.length()-1);
			if(builder.length()>1 && (cur=='+'||cur=='-')){
				builder.deleteCharAt(builder.length()-1);
			}
			
			cur=builder.charAt(builder.length()-1);
			if(cur=='e' || cur =='E'){
				builder.append(0);
			}
		}
		return new Double(builder.toString());
			
	}

	/**
	 * Returns the first entry whose dataset name equals datasetName ignoring case, or null; with
	 * several matches, which one comes first follows HashMap iteration order.
	 */
	public static FederatedDataSetInfo getDataSetInfo(String datasetName,
			HashMap<Integer, FederatedDataSetInfo> datasetInfoMap) {
		String deploymentName = null;
		for(Map.Entry<Integer, FederatedDataSetInfo> entry : datasetInfoMap.entrySet()){
			FederatedDataSetInfo fshDatasetInfo = entry.getValue();
			if(fshDatasetInfo.getDatasetName().equalsIgnoreCase(datasetName)){
				return entry.getValue();
			}
		}
		return null;
	}
	
	
	/**
	 * Unlike getDataSetInfo, the loop keeps going, so the last case-insensitive match in HashMap
	 * iteration order wins. No match returns null; the assertion only fires with assertions
	 * enabled.
	 */
	public static String getDeploymentForDataSet(String datasetName,
			HashMap<Integer, FederatedDataSetInfo> datasetInfoMap) {
		String deploymentName = null;
		for(Map.Entry<Integer, FederatedDataSetInfo> entry : datasetInfoMap.entrySet()){
			FederatedDataSetInfo fshDatasetInfo = entry.getValue();
			if(fshDatasetInfo.getDatasetName().equalsIgnoreCase(datasetName)){
				deploymentName = fshDatasetInfo.getDeploymentName();
			}
		}
		assert deploymentName != null;
		return deploymentName;
	}
	
	/**
	 * The context value must be a Boolean; the cast unboxes it, so a null value there throws
	 * NullPointerException.
	 */
	public static boolean isDownloadRemoteLogEnabled(ComputeEngineContext ctx){
		return (boolean)ctx.get(FETCH_REMOTE_SEARCH_LOG.toString());
	}
	
	/**
	 * Adds sr's field names to the caller's set and returns true only when that grew it: a set
	 * {a,b} with fields {b,c} becomes {a,b,c} and returns true. A result with an empty data map
	 * leaves keys untouched and returns false.
	 */
	public static boolean updateHeaderFields(HashSet<FieldMeta> keys,
			SearchResult sr) {
		HashMap<FieldMeta,Object> srdata = sr.getDataMap();
		if(srdata.isEmpty()){
			return false;
		}
		int count = keys.size();
		FieldMeta [] fieldArray = sr.getFieldNames();
		for(int i=0;i<fieldArray.length;i++){
			keys.add(fieldArray[i]);
		}
		boolean keysChanged = false;
		if (keys.size() > count){
			keysChanged = true;
		}
		return keysChanged;
	}

	/**
	 * Defaults to true; when DFS_FAST_STARTUP is set, Boolean.valueOf turns any value other than
	 * "true" in any case into false, an empty string included.
	 */
	public static boolean isFastStartup(){
		boolean fast = true;
		String fastStr = System.getenv("DFS_FAST_STARTUP");
		if (fastStr != null){
			try{
				fast = Boolean.valueOf(fastStr);
				logger.info(String.format("fast startup overridden by envvar: %s, value: %b", "DFS_FAST_STARTUP", fast));
			}
			catch(Throwable t){
				logger.warn(String.format("could not parse %s to boolean","DFS_FAST_STARTUP"));
			}
		}
		logger.debug(String.format("setting fast startup mode to: %b",fast));
		return fast;
	}

	/**
	 * Replaces each search string at most once, in array order, each later one searched only after
	 * the end of the previous replacement; null or empty search entries are skipped. Text comes
	 * back unchanged when it or either list is null or empty, or when nothing matches; unequal
	 * list lengths throw.
	 */
	public static String replaceEach(String text, String[] searchList, String[] replacementList) {
		if(text==null || text.isEmpty() || searchList==null|| searchList.length==0||
				replacementList==null||replacementList.length==0){
			return text;
		}
		int searchLength = searchList.length;
		int replacementLength = replacementList.length;
		if (searchLength != replacementLength) {
			throw new IllegalArgumentException("Search and Replace array lengths don't match: "
						+ searchLength
						+ " vs "
						+ replacementLength);
		}

		boolean[] noMoreMatchesForReplIndex = new boolean[searchLength];
		int textIndex = -1;
		int replaceIndex = -1;
		int tempIndex = -1;
		// The first pass picks the lowest-index entry found anywhere and marks each absent entry
		// so it is never searched again. The last entry, when there are at least two, is looked up
		// with lastIndexOf, so it binds to the final occurrence in the text.
		for (int i = 0; i < searchLength; i++) {
			if(!noMoreMatchesForReplIndex[i] && searchList[i] != null && !searchList[i].isEmpty() && replacementList[i] != null){
				if (i > 0 && i == searchLength-1)
					tempIndex = text.lastIndexOf(searchList[i]);
				else
					tempIndex = text.indexOf(searchList[i]);

				if (tempIndex == -1) {
					noMoreMatchesForReplIndex[i] = true;
				} else {
					if (textIndex == -1) {
						textIndex = tempIndex;
						replaceIndex = i;
					}
				}
			}
		}
		if (textIndex == -1) {
			return text;
		}
		int start = 0;
		int increase = 0;

		// Capacity hint only: three times the total growth of longer replacements, capped at a
		// fifth of the text length; it does not affect the result.
		for (int i = 0; i < searchList.length; i++) {
			if ((searchList[i] != null) && (replacementList[i] != null)) {
				int greater = replacementList[i].length() - searchList[i].length();
				if (greater > 0)
					increase += 3 * greater;
			}
		}

		increase = Math.min(increase, text.length() / 5);
		StringBuilder buf = new StringBuilder(text.length() + increase);

		// Example: text "x_1_y", search {"x","_y"}, replacements {"A","_B"}: "x" at 0 becomes "A"
		// and start moves to 1, then "_1" is copied and "_y" at 3 becomes "_B", giving "A_1_B".
		while (textIndex != -1) {
			for (int i = start; i < textIndex; i++) {
				buf.append(text.charAt(i));
			}
			buf.append(replacementList[replaceIndex]);
			start = textIndex + searchList[replaceIndex].length();
			int replacedIndex = replaceIndex+1;
			textIndex = -1;
			replaceIndex = -1;
			tempIndex = -1;
			// After a replacement only entries with a higher index are tried, and the loop stops
			// at the first one found, so no entry applies twice.
			for (int i = replacedIndex; i < searchLength; i++) {
				if(!noMoreMatchesForReplIndex[i] && searchList[i] != null && !searchList[i].isEmpty() && replacementList[i] != null){
					if (i > 0 && i == searchLength-1)
					tempIndex = text.lastIndexOf(searchList[i]);
					else
					tempIndex = text.indexOf(searchList[i], start);
					if (tempIndex == -1) {
						noMoreMatchesForReplIndex[i] = true;
					} else {
						if (textIndex == -1) {
							textIndex = tempIndex;
							replaceIndex = i;
						}
						break;
					}
				}
			}
		}

		// Copies whatever follows the last replacement unchanged.
		int textLength = text.length();
		for (int i = start; i < textLength; i++) {
			buf.append(text.charAt(i));
		}

		String result = buf.toString();
		return result;
	}

	/**
	 * DFC_MAX_WORKERS overrides DFC_DEFAULT_MAX_NUM_WORKERS; the value is parsed untrimmed, so
	 * surrounding spaces make the parse fail and keep the default.
	 */
	public static int getMaxSupportedWorkers(){
		int numWorkers = DFC_DEFAULT_MAX_NUM_WORKERS;
		String maxWorkersStr = System.getenv("DFC_MAX_WORKERS");
		if (maxWorkersStr != null && !maxWorkersStr.trim().isEmpty()){
			try{
				numWorkers = Integer.valueOf(maxWorkersStr);
				logger.info(String.format("max workers updated through env var: %d",numWorkers));
			}
			catch(Throwable t){
				logger.warn(String.format("could not parse max workers: %s to int",maxWorkersStr));
			}
		}
		logger.info(String.format("using max workers: %d",numWorkers));
		return numWorkers;
	}

	/**
	 * Same override pattern for the worker startup wait in millis; an unparsable value is logged
	 * and the default kept.
	 */
	public static long getWorkerStartupWaitTime(){
		long wait = DFC_DEFAULT_WORKER_START_WAIT_TIME_MILLIS;
		String waitStr = System.getenv("DFC_WORKER_START_WAIT_TIME_MILLIS");
		if (waitStr != null && !waitStr.trim().isEmpty()){
			try{
				wait = Long.valueOf(waitStr);
			}
			catch(Throwable t){
				logger.warn(String.format("could not parse max worker wait time millis: %s to long", waitStr));
			}
		}
		logger.info(String.format("using max worker startup time: %d millis",wait));
		return wait;
	}

	/**
	 * Off unless DFS_ELASTIC_MODE_ENABLED is "true" ignoring case.
	 */
	public static boolean isDfsElasticModeEnabled(){
		boolean enabled = false;
		String enabledStr = System.getenv("DFS_ELASTIC_MODE_ENABLED");
		if (enabledStr != null && !enabledStr.trim().isEmpty()){
			try{
				enabled = Boolean.valueOf(enabledStr);
				logger.debug(String.format("elastic mode set to: %b by envvar",enabled));
			}
			catch(Throwable t){
				logger.warn(String.format("could not parse elastic mode value: %s to boolean",enabledStr));
			}
		}
		logger.debug(String.format("elastic mode set to: %b",enabled));
		return enabled;
	}

	/**
	 * DFS_MIN_WORKERS sets the floor used by getStartupWorkers; a bad value keeps
	 * DEFAULT_MIN_WORKERS.
	 */
	private static int getMinWorkers(){
		int workers = DFSSearchConstants.DEFAULT_MIN_WORKERS;
		String workersStr = System.getenv("DFS_MIN_WORKERS");
		if (workersStr != null && !workersStr.trim().isEmpty()){
			try{
				workers = Integer.valueOf(workersStr);
				logger.info(String.format("min workers set to: %d by envvar",workers));
			}
			catch(Throwable t){
				logger.warn(String.format("could not parse: %s to int - min workers",workersStr));
			}
		}
		logger.info(String.format("min workers set to: %d",workers));
		return workers;
	}

	/**
	 * Sizes the initial worker count from the event estimate, and reports through
	 * lowLatencyMode[0], an out-parameter of length at least 1, whether the unboosted partition
	 * count fits within the search head's cores.
	 */
	public static int getStartupWorkers(long estimatedEventCount,
			int workerMemMbs,
			int driverMemMbs,
			int totalCores,
			int coresPerWorker,
			long maxReduceParSize,
			int totalCoresOnSH,
			boolean [] lowLatencyMode){
		double rdinBoost = getRdinBoost();
		long boostedEstimatedEventCount = (long)(estimatedEventCount * rdinBoost);

		ComputeEngineContext ctx = new ComputeEngineContext();
		ctx.addContext("executor.memory.mbs", workerMemMbs);
		ctx.addContext("driver.memory.mbs", driverMemMbs);
		ctx.addContext("numCores", totalCores);
		ctx.addContext("cores.per.executor", coresPerWorker);
		ctx.addContext("MAX_REDUCE_PARTITION_SIZE", maxReduceParSize);

		// Partition counts come from the Spark ExecutionHints built over this context, not from
		// arithmetic in this method.
		ExecutionHints hints = ComputeEngineFactory.getInstance().getExecutionHints(ComputeEngineConstants.EngineType.SPARK,ctx);
			
		int actualNumPars = hints.defaultPartitionCount(estimatedEventCount,2);

		int actualCoresRequired = actualNumPars;
		actualCoresRequired = Math.max(1, actualCoresRequired);
		if(actualCoresRequired <= totalCoresOnSH){
			lowLatencyMode[0] = true;
		}
		else{
			lowLatencyMode[0] = false;
		}

		logger.debug(String.format("can search execute in low latency mode: %b since actual cores required (huge dataset - don't panic, just pars): %d and total cores on search head: %d", lowLatencyMode[0], actualCoresRequired, totalCoresOnSH));

		// Cores come from the boosted partition count divided by tasks per core with integer
		// division, then capped at totalCores; a TASKS_PER_CORE of 0 makes the division throw.
		// Example: 40 boosted partitions at 2 tasks per core need 20 cores, capped to 16 when 16
		// is the total.
		int boostedNumPars = hints.defaultPartitionCount(boostedEstimatedEventCount,2);
		int tasksPerCore = getTasksPerCore();
		int coresRequired = boostedNumPars/tasksPerCore;
		int coresToBeUsed = coresRequired;
		coresToBeUsed = Math.min(totalCores, coresRequired);

		// With 4 cores per worker those 16 cores give ceil(16/4) = 4 workers; at least 1 worker is
		// kept here.
		int numWorkers = (int)Math.ceil(coresToBeUsed/(double)coresPerWorker);
		numWorkers = Math.max(1,numWorkers);
		logger.info(String.format("base minimum number of workers required: %d, each with %d cores",numWorkers, coresPerWorker));

		// The minimum worker count applies only if that many workers fit in totalCores: a minimum
		// of 5 at 4 cores needs 20 > 16 and is skipped. The max-workers cap applies last and can
		// go below both.
		int numWorkersTemp = Math.max(getMinWorkers(), numWorkers);
		if (numWorkersTemp * coresPerWorker <= totalCores){
			numWorkers = numWorkersTemp;
			logger.info(String.format("allocating increased workers due to min worker demand: %d",numWorkers));
		}
		else{
			logger.info(String.format("cannot allocate %d min workers hence going by %d",numWorkersTemp,numWorkers));
		}

		numWorkers = Math.min(getMaxSupportedWorkers(), numWorkers);
		coresToBeUsed = numWorkers * coresPerWorker;
		logger.info(String.format("number of startup workers: %d, boosted estd event count: %d, worker mem: %d mbs, driver mem: %d mbs, total cores: %d, cores per worker: %d, max reduce par size: %d, boosted num pars: %d, cores to be used: %d",
				numWorkers,boostedEstimatedEventCount,workerMemMbs,driverMemMbs,totalCores,coresPerWorker,maxReduceParSize,boostedNumPars,coresToBeUsed));
		return numWorkers;
	}

	/**
	 * Ensures SparkUtils.sparkHome/dfstmp exists and returns its absolute path; sparkHome must
	 * already be set.
	 */
	public static String createScratchDirectory(){
		if (SparkUtils.sparkHome == null){
			throw new RuntimeException("SPARK_HOME not set.");
		}
		String sparkLocalDir = String.format("%s/%s", SparkUtils.sparkHome, "dfstmp");
		File scratchDir = new File(sparkLocalDir);
		if (!scratchDir.exists()){
			try{
				boolean success = scratchDir.mkdirs();
				if (!success){
					throw new RuntimeException(String.format("could not create scratch directory: %s", scratchDir.getAbsolutePath()));
				}
				logger.info(String.format("dfs scratch dir created: %s",scratchDir.getAbsolutePath()));
			}
			catch(Throwable t){
				throw new RuntimeException(String.format("failed to create scratch directory: %s",scratchDir.getAbsolutePath()));
			}
		}
		else{
			logger.info(String.format("dfc scratch directory already exists: %s",scratchDir.getAbsolutePath()));
		}
		return scratchDir.getAbsolutePath();
	}

	/**
	 * Unlike most getters here, an empty TASKS_PER_CORE is not skipped; it fails to parse, logs a
	 * warning and keeps the default.
	 */
	public static int getTasksPerCore(){
		int tasks = DFSSearchConstants.DEFAULT_TASKS_PER_CORE;
		String tasksStr = System.getenv("TASKS_PER_CORE");
		if (tasksStr != null){
			try{
				tasks = Integer.parseInt(tasksStr);
				logger.debug(String.format("tasks per core during rdin phase set to: %d based on envvar",tasks));
			}
			catch(Throwable t){
				logger.warn(String.format("%s not set properly, should be int, but is: %s", "TASKS_PER_CORE", tasksStr));
			}
		}
		logger.debug(String.format("tasks per core set to: %d",tasks));
		return tasks;
	}

	/**
	 * Total concurrent task slots, e.g. 3 workers × 4 cores × 2 tasks per core = 24.
	 */
	public static int tasksForWorkers(int numWorkers, int coresPerWorker) {
		return numWorkers * coresPerWorker * getTasksPerCore();
	}

	/**
	 * Reads the "dfs_settings" object from the JSON config, which must exist or the JSON library
	 * throws; without an estimatedEventCount array both results are 0. The pair holds the server
	 * count first and the event count second.
	 */
	public static Pair<Integer,Long> getEstimatedEventCount(String splunkConf){
		JSONObject spathObj = new JSONObject(splunkConf);
		JSONObject pairObj = spathObj.getJSONObject("dfs_settings");
		long estimatedEventCount =0;
		int numIndexServers = 0;
		if(pairObj.has("estimatedEventCount")){
			EstimatedEventCount ec = new EstimatedEventCount(pairObj.getJSONArray("estimatedEventCount"));
			estimatedEventCount = ec.getTotalEventCount();
			numIndexServers = ec.getSplunkServerCount();
		}
		logger.info("Estimated Event Count = " +estimatedEventCount);
		logger.info(String.format("number of index servers: %d",numIndexServers));
		return new Pair<Integer,Long>(numIndexServers,estimatedEventCount);
	}

	/**
	 * An unset or invalid DFS_RDIN_BOOST keeps BOOST_RDIN; getStartupWorkers multiplies the event
	 * estimate by this value.
	 */
	public static double getRdinBoost(){
		double boost = BOOST_RDIN;
		String boostStr = System.getenv("DFS_RDIN_BOOST");
		if (boostStr != null){
			try{
				boost = Double.valueOf(boostStr);
			}
			catch(Throwable t){
				logger.info(String.format("rdin boost envvar was invalid: %s, reason: %s, hence the default would be used: %.2f",
						boostStr, t.getMessage(), boost));
			}
		}
		return boost;
	}

	/**
	 * Scales remainingCores by a fraction capped at 1.0 and truncates, never returning below 1: 10
	 * cores at 0.25 give 2, and 3 cores at 0.25 give 0, raised to 1.
	 */
	public static int fractionOfRemainingCores(double remainingCores){
		double fraction = DFSSearchConstants.DEFAULT_REMAINING_CORES_FRACTION;
		String fractionStr = System.getenv("DFS_REMAINING_CORES_FRACTION");
		if (fractionStr != null && !fractionStr.trim().isEmpty()){
			try{
				fraction = Double.valueOf(fractionStr);
				logger.info(String.format("fraction of remaining cores to use: %.2f set via envvar", fraction));
			}
			catch(Throwable t){
				logger.warn(String.format("could not parse %s value to double (remaining cores fraction)", fractionStr));
			}
		}
		fraction = Math.min(1.0, fraction);
		int coresToUse = (int)(remainingCores * fraction);
		coresToUse = Math.max(1, coresToUse);
		logger.info(String.format("cores to use: %d, remaining cores: %d, fraction: %.2f",coresToUse,(int)remainingCores,fraction));
		return coresToUse;
	}

	/**
	 * A bad value is logged and the default kept; no bounds are applied.
	 */
	public static int getElasticStartNumWorkers(){
		int numWorkers = DFSSearchConstants.DEFAULT_ELASTIC_START_NUM_WORKERS;
		String numWorkersStr = System.getenv("DFS_ELASTIC_START_NUM_WORKERS");
		if (numWorkersStr != null && !numWorkersStr.trim().isEmpty()){
			try{
				numWorkers = Integer.valueOf(numWorkersStr);
				logger.info(String.format("number of workers to start with in elastic mode set to: %d by envvar", numWorkers));
			}
			catch(Throwable t){
				logger.warn(String.format("could not parse %s to int: num start workers in elastic mode", numWorkersStr));
			}
		}
		logger.info(String.format("number of workers to start in elastic mode: %d",numWorkers));
		return numWorkers;
	}

	/**
	 * Picks the largest core count from getMaxCoresPerWorker down to 2 that divides hostCores
	 * evenly: 12 host cores with a max of 5 give 4, and 7 host cores with a max of 4 give 1. A max
	 * of 1 or less is returned unchanged.
	 */
	public static int getCoresPerWorker(int hostCores){
		int maxCoresPerWorker = getMaxCoresPerWorker();
		int cores = maxCoresPerWorker;
		for(; cores > 1; cores--){
			if (hostCores % cores == 0){
				logger.info(String.format("host cores: %d is multiple of cores: %d - hence each worker will have %d cores, max worker cores: %d",
						hostCores,cores,cores,maxCoresPerWorker));
				return cores;
			}
		}
		logger.info(String.format("host cores: %d is not multiple of max cores per worker: %d hence %d is used",
				hostCores,maxCoresPerWorker,cores));
		return cores;
	}

	/**
	 * No bounds are checked here, so getCoresPerWorker sees whatever value
	 * DFS_MAX_CORES_PER_WORKER holds.
	 */
	public static int getMaxCoresPerWorker(){
		int cores = DFSSearchConstants.DEFAULT_MAX_CORES_PER_WORKER;
		String coresStr = System.getenv("DFS_MAX_CORES_PER_WORKER");
		if (coresStr != null && !coresStr.trim().isEmpty()){
			try{
				cores = Integer.valueOf(coresStr);
				logger.info(String.format("max cores per worker set to: %d by envvar",cores));
			}
			catch(Throwable t){
				logger.warn(String.format("could not parse %s to int - max cores per worker", coresStr));
			}
		}
		logger.info(String.format("max cores per worker set to: %d",cores));
		return cores;
	}

	/**
	 * The ratio is floored at 1; the dataset counts as sparse when required partitions fall below
	 * current partitions divided by it, so 100 current partitions at ratio 4 are sparse for any
	 * requirement under 25.
	 */
	public static boolean isSparseDataset(double currPars, double requiredPars){
		double ratio = DFSSearchConstants.DEFAULT_SPARSENESS_RATIO;
		String ratioStr = System.getenv("DFS_DATASET_SPARSENESS_RATIO");
		if (ratioStr != null && !ratioStr.trim().isEmpty()){
			try{
				ratio = Double.valueOf(ratioStr);
				logger.info(String.format("dataset sparseness ratio set to: %.2f based on envvar",ratio));
			}
			catch(Throwable t){
				logger.warn(String.format("could not parse dataset sparseness ratio: %s to double value",ratioStr));
			}
		}
		ratio = Math.max(1,ratio);
		logger.info(String.format("dataset sparseness ratio set to: %.2f",ratio));
		return (requiredPars < currPars/ratio);
	}

	/**
	 * An unparsable DFS_DFC_PORT_SPAN is logged and DEFAULT_DFC_PORT_SPAN kept.
	 */
	public static int getDfcPortSpan(){
		int span = DFSSearchConstants.DEFAULT_DFC_PORT_SPAN;
		String spanStr = System.getenv("DFS_DFC_PORT_SPAN");
		if (spanStr != null && !spanStr.trim().isEmpty()){
			try{
				span = Integer.valueOf(spanStr);
				logger.info(String.format("dfc port span set to: %d through envvar",span));
			}
			catch(Throwable t){
				logger.warn(String.format("dfc port span value: %s could not be parsed to int",spanStr));
			}
		}
		logger.info(String.format("dfc port span set to: %d", span));
		return span;
	}

	/**
	 * An unparsable DFS_MAX_LIMIT_RECORDS is logged and DEFAULT_MAX_LIMIT_RECORDS kept.
	 */
	public static long getMaxLimitRecords(){
		long max = DFSSearchConstants.DEFAULT_MAX_LIMIT_RECORDS;
		String maxStr = System.getenv("DFS_MAX_LIMIT_RECORDS");
		if (maxStr != null && !maxStr.trim().isEmpty()){
			try{
				max = Long.valueOf(maxStr);
				logger.info(String.format("max number of limit records set to: %d via envvar",max));
			}
			catch(Throwable t){
				logger.warn(String.format("max number of limit records: %s could not be parsed to long", maxStr));
			}
		}
		logger.info(String.format("max number of limit records set to: %d",max));
		return max;
	}


	/**
	 * Acquires lock's monitor, which notifyAll requires, and wakes every thread waiting in
	 * wait(Object, long) on the same lock.
	 */
	public static void notifyAll(Object lock){
		synchronized(lock){
			lock.notifyAll();
		}
	}

	/**
	 * No blank check, so an empty PAR_BOOST_POST_JOIN fails to parse and keeps
	 * DEFAULT_PAR_BOOST_POST_JOIN.
	 */
	public static double getPartitionBoostPostJoin(){
		double boost = DEFAULT_PAR_BOOST_POST_JOIN;
		String boostStr = System.getenv("PAR_BOOST_POST_JOIN");
		if (boostStr != null){
			try{
				boost = Double.valueOf(boostStr);
				logger.info(String.format("partition boost post join overridden by envvar: %.2f",boost));
			}
			catch(Throwable t){
				logger.warn(String.format("partition boost post join could not be parsed as double: %s",boostStr));
			}
		}
		logger.info(String.format("partition boost post join set at: %.2f",boost));
		return boost;
	}

	/**
	 * An unset or unparsable DFS_MAX_SORT_SEED keeps DEFAULT_MAX_SORT_SEED; nothing is logged when
	 * parsing succeeds.
	 */
	public static long getMaxSortSeed(){
		long maxSeed = DEFAULT_MAX_SORT_SEED;
		String maxSeedStr = System.getenv("DFS_MAX_SORT_SEED");
		if (maxSeedStr != null){
			try{
				maxSeed = Long.valueOf(maxSeedStr);
			}
			catch(Throwable t){
				logger.warn(String.format("could not parse max seed envvar: %s, reason: %s",maxSeedStr, t.getMessage()));
			}
		}
		return maxSeed;
	}

	/**
	 * Renders each sort field as its name followed by its SortOrder text in parentheses, joined by
	 * commas with no spaces; an empty list gives "".
	 */
	public static String printByFields(List<IOrdering> fields){
		StringBuilder sb = new StringBuilder();
		for(int i=0; i< fields.size(); i++){
			IOrdering field = fields.get(i);
			String fieldName = field.getField().getFieldName();
			SortOrder asc = field.getSortOrder();
			String fieldTxt = String.format("%s (%s)", fieldName, asc.toString());
			sb.append(fieldTxt);
			if (i < fields.size()-1){
				sb.append(",");
			}
		}
		return sb.toString();
	}

	/**
	 * Captures the full printStackTrace text, causes included, as a string.
	 */
	public static String toString(Throwable t){
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * Reads exactly four bytes, looping over partial reads.
	 */
	public static int readInt(InputStream is) throws IOException{
		byte [] data = new byte[4];
		readFully(is, data);
		// ByteBuffer defaults to big-endian, matching write(OutputStream, int).
		return ByteBuffer.wrap(data).getInt();
	}

	/**
	 * Fills data completely, looping over partial reads; a stream that ends first throws
	 * EOFException, so callers never get a partly filled value.
	 */
	private static void readFully(InputStream is, byte[] data) throws IOException{
		int off = 0;
		while(off < data.length){
			int n = is.read(data, off, data.length - off);
			if(n == -1){
				throw new EOFException("stream ended before value was fully read");
			}
			off += n;
		}
	}

	/**
	 * Accepts only 0 or 1, as written by write(OutputStream, boolean); any other int throws.
	 */
	public static boolean readBoolean(InputStream is) throws IOException{
		int intVal = readInt(is);
		if (intVal != 0 && intVal != 1){
			throw new RuntimeException(String.format("boolean value expected but found: %d",intVal));
		}
		return (intVal == 0)?false:true;
	}

	/**
	 * Eight big-endian bytes, matching write(OutputStream, double); readLong below reads the same
	 * layout for write(OutputStream, long).
	 */
	public static double readDouble(InputStream is) throws IOException{
		byte [] data = new byte[8];
		readFully(is, data);
		return ByteBuffer.wrap(data).getDouble();
	}

	public static long readLong(InputStream is) throws IOException{
		byte [] data = new byte[8];
		readFully(is, data);
		return ByteBuffer.wrap(data).getLong();
	}

	/**
	 * Big-endian 8 bytes, the order readLong expects.
	 */
	public static void write(OutputStream os, long val) throws IOException{
		os.write(ByteBuffer.allocate(8).putLong(val).array());
	}

	public static void write(OutputStream os, int val) throws IOException{
		os.write(ByteBuffer.allocate(4).putInt(val).array());
	}

	/**
	 * The bytes use the platform default charset, as does readString, so both ends need the same
	 * default.
	 */
	public static void write(OutputStream os, String str) throws IOException{
		// length prefix is the encoded byte count, as readString expects
		byte[] strBytes = str.getBytes();
		write(os,strBytes.length);
		os.write(strBytes);
	}

	public static void write(OutputStream os, boolean value) throws IOException{
		int intVal = value?1:0;
		write(os,intVal);
	}

	/**
	 * Each constant's ordinal is its type tag on the wire (STRING 0, INTEGER 1, DOUBLE 2, LONG 3,
	 * BOOLEAN 4), so reordering or inserting constants changes the format readObject expects.
	 */
	private static enum ValueType {STRING, INTEGER, DOUBLE, LONG, BOOLEAN};

	/**
	 * Only String, Double and Boolean map to a tag; Integer, Long and other types throw, and a
	 * null value throws NullPointerException from getClass.
	 */
	private static ValueType getValueType(Object value){
		if (value instanceof String){
			return ValueType.STRING;
		}
		if (value instanceof Double){
			return ValueType.DOUBLE;
		}
		if (value instanceof Boolean){
			return ValueType.BOOLEAN;
		}
		throw new RuntimeException(String.format("%s not supported",value.getClass().getName()));
	}

	public static void write(OutputStream os, double value) throws IOException{
		os.write(ByteBuffer.allocate(8).putDouble(value).array());
	}

	/**
	 * Writes the int tag and then the payload: Boolean.TRUE becomes bytes 00 00 00 04 00 00 00 01,
	 * and "hi" becomes tag 0, length 2, then its two bytes.
	 */
	public static void write(OutputStream os, Object value) throws IOException{
		int valType = getValueType(value).ordinal();
		write(os,valType);
		if (valType == ValueType.STRING.ordinal()){
			write(os,(String) value);
		}
		else if (valType == ValueType.DOUBLE.ordinal()){
			write(os,(double)value);
		}
		else if (valType == ValueType.BOOLEAN.ordinal()){
			write(os,(boolean)value);
		}
		else{
			throw new RuntimeException(String.format("%s not supported",value.getClass().getName()));
		}
	}

	/**
	 * Reads the STRING, DOUBLE and BOOLEAN tags written by write(Object); any other tag throws.
	 */
	public static Object readObject(InputStream is) throws IOException{
		int valType = readInt(is);
		if (valType == ValueType.STRING.ordinal()){
			return readString(is);
		}
		else if (valType == ValueType.DOUBLE.ordinal()){
			return readDouble(is);
		}
		else if (valType == ValueType.BOOLEAN.ordinal()){
			return readBoolean(is);
		}
		else{
			throw new RuntimeException(String.format("unsupported value type: %d",valType));
		}
	}

	/**
	 * A negative length throws from the array allocation; a zero length gives "".
	 */
	public static String readString(InputStream is) throws IOException{
		int len = readInt(is);
		byte [] bytes = new byte[len];
		readFully(is, bytes);
		return new String(bytes);
	}

	/**
	 * Appends a JSON-like object that maps each field name to a class/value pair; names and values
	 * are not escaped, and field order follows HashMap iteration. Returns the same builder.
	 */
	public static StringBuilder dump(StringBuilder sb, SearchResult sr){
		HashMap<FieldMeta,Object> data = sr.getDataMap();
		Iterator<Map.Entry<FieldMeta,Object>> elems = data.entrySet().iterator();
		sb.append("{");
		while(elems.hasNext()){
			Map.Entry<FieldMeta,Object> elem = elems.next();
			FieldMeta field = elem.getKey();
			sb.append("\"").append(field.fieldName()).append("\"");
			sb.append(":");
			Object val = elem.getValue();
			dump(sb,val);
			if (elems.hasNext()){
				sb.append(",");
			}
		}
		sb.append("}");
		return sb;
	}

	/**
	 * The key and the value are each rendered by whichever dump overload matches their declared
	 * types.
	 */
	public static String dump(SplunkKVRecord kvrec){
		StringBuilder sb = new StringBuilder();
		sb.append("{ \"key\": ");
		sb = dump(sb, kvrec.getKey());
		sb.append(", \"val\": ");
		sb  = dump(sb,kvrec.getVal());
		sb.append("}");
		return sb.toString();
	}

	public static String dump(SplunkRecord rec){
		StringBuilder sb = new StringBuilder();
		sb.append("{ \"val\": ");
		sb  = dump(sb,rec.getVal());
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Output shape for a Double 1.5: { "class":"java.lang.Double", "value":"1.5"}; a null obj
	 * throws.
	 */
	private static StringBuilder dump(StringBuilder sb, Object obj){
		return sb.append("{ \"class\":\"").append(obj.getClass().getName()).
		append("\", \"value\":\"").append(obj.toString()).append("\"}");
	}
	
	/**
	 * True only for DC, DISTINCT_COUNT and VALUES.
	 */
	public static boolean requireDownProcessing(AggregateFunction func){
		if (func.equals(AggregateFunction.DC) || func.equals(AggregateFunction.DISTINCT_COUNT) ||
				func.equals(AggregateFunction.VALUES)){
			return true;
		}
		return false;
	}

	/**
	 * Returns true when DFS_ALWAYS_SHRINK_PIPELINE_BEFORE_REDUCE is "true"; otherwise compares
	 * numPars with a threshold, so against a threshold of 200, 250 partitions shrink and 150 do
	 * not.
	 */
	public static boolean shrinkPostVolumeReduction(int numPars){
		boolean always = false;
		String alwaysStr = System.getenv("DFS_ALWAYS_SHRINK_PIPELINE_BEFORE_REDUCE");
		boolean setByEnvvar = false;
		if (alwaysStr != null && !alwaysStr.trim().isEmpty()){
			try{
				always = Boolean.valueOf(alwaysStr);
				setByEnvvar = true;
			}
			catch(Throwable t){
				logger.info(String.format("could not parse always shrink before reduce to boolean: %s", alwaysStr));
			}
		}
		logger.info(String.format("always shrink before reduce set to: %b updated through envvar: %b", always, setByEnvvar));
		// The forced flag short-circuits, so the threshold variable is not read in that case.
		if (always) return true;

		int shrinkPars = DFSSearchConstants.DEFAULT_BEFORE_REDUCE_SHRINK_PARITION_COUNT;
		String shrinkParsStr = System.getenv("DFS_BEFORE_REDUCE_SHRINK_PARTITION_COUNT_THRESHOLD");
		if (shrinkParsStr != null && !shrinkParsStr.trim().isEmpty()){
			try{
				shrinkPars = Integer.valueOf(shrinkParsStr);
				logger.info(String.format("shrink partitions threshold set to: %d based on envvar",shrinkPars));
			}
			catch(Throwable t){
				logger.warn(String.format("could not parse shrink partiton count threshold to int: %s", shrinkParsStr));
			}
		}
		logger.info(String.format("shrink partitions threshold set at: %d",shrinkPars));
		if (numPars >= shrinkPars){
			logger.info(String.format("execution will shrink partitions before reduce since num pars: %d is >= shrink threshold: %d",
					numPars,shrinkPars));
			return true;
		}
		logger.info(String.format("execution is NOT considered for shrinkage since num pars: %d is < shrink threshold: %d",
				numPars,shrinkPars));
		return false;
	}

	private static double getPostRdinPartitionCompactionRatio(){
		double ratio = DFSSearchConstants.DEFAULT_POST_RDIN_PARTITION_COMPACTION_RATIO;
		String ratioStr = System.getenv("DFS_POST_RDIN_PARTITION_COMPACTION_RATIO");
		if (ratioStr != null && !ratioStr.trim().isEmpty()){
			try{
				ratio = Double.valueOf(ratioStr);
				logger.info(String.format("post rdin partition compaction ratio set to: %.2f by envvar",ratio));
			}
			catch(Throwable t){
				logger.warn(String.format("could not parse post rdin partition compaction ratio to double: %s", ratioStr));
			}
		}
		logger.info(String.format("post rdin partition compaction ratio set to: %.2f",ratio));
		return ratio;
	}

	public static int getMaxShuffleTasksSupported(){
		int max = DFSSearchConstants.DEFAULT_MAX_SHUFFLE_TASKS_SUPPORTED;
		String maxStr = System.getenv("DFS_MAX_SHUFFLE_TASKS_SUPPORTED");
		if (maxStr != null && !maxStr.trim().isEmpty()){
			try{
				max = Integer.valueOf(maxStr);
				logger.info(String.format("max shuffle tasks supported set to: %d by envvar",max));
			}
			catch(Throwable t){
				logger.warn(String.format("could not parse max shuffle tasks supported to int: %s",maxStr));
			}
		}
		logger.info(String.format("max shuffle tasks supported set to: %d",max));
		return max;
	}


	/**
	 * Scales by the compaction ratio, truncates, floors at 1, then caps at the max shuffle tasks:
	 * 1000 partitions at ratio 0.5 give 500, cut to 400 if that is the cap. Because the cap comes
	 * last, a cap below 1 wins over the floor.
	 */
	public static int compactPartitions(int numPars){
		double numParsDbl = numPars;
		numParsDbl *= getPostRdinPartitionCompactionRatio();
		numPars = (int)numParsDbl;
		numPars = Math.max(1, numPars);
		numPars=Math.min(numPars, getMaxShuffleTasksSupported());
		return numPars;
	}

	/**
	 * Only the env override is clamped to at most 1.0; no lower bound applies.
	 */
	public static double getJvmStartupRatio(){
		double ratio = DFSSearchConstants.DEFAULT_JVM_MEM_STARTUP_RATIO;
		String ratioStr = System.getenv("DFS_JVM_STARTUP_MEM_RATIO");
		if (ratioStr != null && !ratioStr.trim().isEmpty()){
			try{
				ratio = Double.valueOf(ratioStr);
				if (ratio > 1.0){
					ratio = 1.0;
				}
				logger.info(String.format("jvm startup memory ratio set to: %.2f via envvar", ratio));
			}
			catch(Throwable t){
				logger.warn(String.format("could not parse jvm memory startup ratio to double: %s", ratioStr));
			}
		}
		logger.info(String.format("jvm startup memory ratio set to: %.2f", ratio));
		return ratio;
	}

	/**
	 * Off unless DFS_COMPACT_REDUCE_PARTITIONS is "true" ignoring case; the log records whether
	 * the variable was present.
	 */
	public static boolean compactReducePartitions(){
		boolean compact = false;
		String compactStr = System.getenv("DFS_COMPACT_REDUCE_PARTITIONS");
		boolean setViaEnvvar = false;
		if (compactStr != null && !compactStr.trim().isEmpty()){
			try{
				compact = Boolean.valueOf(compactStr);
				setViaEnvvar = true;
			}
			catch(Throwable t){
				logger.warn(String.format("could not parse compact reduce partitions to boolean: %s", compactStr));
			}
		}
		logger.info(String.format("compact reduce partitions set to: %b using envvar: %b",compact,setViaEnvvar));
		return compact;
	}

	/**
	 * Splits the command's comma-separated partition keys into a set, dropping blank entries and
	 * collapsing duplicates; entries are not trimmed, so "a, b" yields "a" and " b". Null or blank
	 * input gives an empty set.
	 */
	public static HashSet<String> getPartitionKeys(RdOutCommand rdoutCmd){
		String hashKeys = rdoutCmd.getPartitionkeys();
		if (hashKeys == null || hashKeys.trim().isEmpty()){
			return new HashSet<String>();
		}
		String [] keys = hashKeys.split(",");
		int len = keys.length;
		HashSet<String> unique = new HashSet<String>();
		for(int i=0; i < len; i++){
			String key = keys[i];
			if (key != null && !key.trim().isEmpty()){
				unique.add(key);
			}
		}
		logger.info(String.format("unique partitioning hash keys found in rdout command: %s, size: %d", unique.toString(), unique.size()));
		return unique;
	}

	/**
	 * True for names starting with "_" unless retainMVFields is set and the name starts with
	 * "__mv_", and also for names starting with the literal text "prestats_reserved_*" or
	 * "psrsvd_*", where startsWith treats the asterisk as a plain char. A null field gives false.
	 * "_time" is always suppressed; "__mv_x" only when retainMVFields is false.
	 */
	public static boolean isInternalFieldToSuppress(boolean retainMVFields, FieldMeta field){
		if ((field != null && field.length() != 0 && field.charAt(0) == '_' && 
				(!retainMVFields || (field.fieldName()==null ||
						(field.length() < 4 || field.fieldName()==null ||
						!field.fieldName().startsWith("__mv_")))))
				||
				(field != null && (field.fieldName() != null &&
				(field.fieldName().startsWith("prestats_reserved_*") ||
				   field.fieldName().startsWith("psrsvd_*")  
				)))){
			return true;
		}
		return false;
	}

	/**
	 * Builds DISPATCH_DIR/executor id/dfs.log from the system property and the current SparkEnv,
	 * so it needs a running Spark environment; the file is neither created nor checked. If the
	 * property is unset, File treats the executor id as a relative path.
	 */
	public static File getSparkExecutorLogFile() {
		File logDirectory = new File(System.getProperty("DISPATCH_DIR"), SparkEnv.get().executorId());
		File dfsLogFile = new File(logDirectory, "dfs.log");
		return dfsLogFile;
	}

	/**
	 * Off unless DFS_USE_TIME_PICKER_FOR_FSH is "true" ignoring case; the variable is re-read on
	 * every call.
	 */
	public static boolean useUITimeStampForFSH() {
		boolean useTimePickerForScaledFsh = false;
		String envVal= System.getenv("DFS_USE_TIME_PICKER_FOR_FSH");
		if (envVal != null && !envVal.trim().isEmpty()){
			try{
				useTimePickerForScaledFsh = Boolean.valueOf(envVal);
			}
			catch(Throwable t){
				logger.warn(String.format("Could not parse DFS_USE_TIME_PICKER_FOR_FSH to boolean: %s", useTimePickerForScaledFsh));
			}
		}
		logger.info(String.format("Env variable DFS_USE_TIME_PICKER_FOR_FSH set to: %b", useTimePickerForScaledFsh));
		return useTimePickerForScaledFsh;
	}
	
	/**
	 * When the flag is off, sr is not inspected and defaultVal is returned.
	 */
	public static Object getFSHTimeStamp(SearchResult sr,FieldMeta fieldName,
			Object defaultVal) {
		if(!useUITimeStampForFSH()){
			return defaultVal;
		}else{
			return getFieldValueFromSR(sr,fieldName,defaultVal);
		}
	}
	
	/**
	 * A field present in sr returns its stored value; otherwise defaultVal.
	 */
	public static Object getFieldValueFromSR(SearchResult sr, FieldMeta fieldName, Object defaultVal) {
		if(sr.containsField(fieldName)){
			return sr.getFieldValue(fieldName);
		}
		return defaultVal;
	}
	/**
	 * For each field of sr whose row also holds a "__mv_"-prefixed copy, a non-empty string in
	 * that copy is parsed by MultiValueFieldParser and replaces the plain row value. Values that
	 * are already Object[] are left alone, as are empty or non-string copies, and only row is
	 * changed.
	 */
	public static void convertMultivalueFromStringToArray(SearchResult sr, Row row) {
		for(FieldMeta fieldName: sr.getFieldNames()){
			String nameStr = fieldName.fieldName();
			if (row.containsKey("__mv_" + nameStr) && !(row.get(nameStr) instanceof Object[])){
				Object multiFieldVal = row.get("__mv_" + nameStr);
				if (multiFieldVal instanceof String && !((String)multiFieldVal).isEmpty()) {
					row.put(nameStr, MultiValueFieldParser.parse((String)multiFieldVal));
				}
			}
		} 
	}
}
