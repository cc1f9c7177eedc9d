/*
 * Runs a native search command in parallel. It turns the input dataset into seed records, then
 * starts one external search child process for each non-empty seed. transform calls getMetaInfo,
 * which finds the index name in the upstream search command's predicate, expands it into bucket
 * records holding a bucket name and SPL text, pulls them to the driver and pads each with numCores
 * empty results. explode redistributes that list and maps each seed to a SearchResultsIterator,
 * which reads the child's output as header-prefixed chunks. Each chunk's CSV rows are parsed by a
 * SearchChunkIterator, and the process and dispatch folder are cleaned up when the stream ends or
 * fails.
 */
package com.splunk.df.search.compute.transformers;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.IPredicate;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.SearchCommand;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.StringNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.ast.nodes.search.SearchAndNode;
import com.splunk.commons.ast.nodes.search.SearchComparisonNode;
import com.splunk.commons.ast.nodes.search.SearchNode;
import com.splunk.df.search.compute.BaseTransformer;
import com.splunk.df.search.compute.ComputeEngineConstants;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.Exploder;
import com.splunk.df.search.compute.Mapper;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.util.Utils;

import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Native splunk search command execution parallelizer. It executes the native splunk search command in parallel 
 * at each data source level. Here the data source is assumed to be a splunk index. Each bucket entry is followed 
 * by as many empty seed entries as there are cores.
 * <p>
 * One example string query for each index might look like:
 * {@code search index=myindex__split1     (some other predicates on the data here) }
 * 
 * <p>
 * This transformer then computes all the index names that can be seen for this application and then creates those many partitions
 * , each bound to execute the above splunk command.
 */

public class NativeSearchParallelizer extends BaseTransformer {
	
	static final Logger logger = Logger.getLogger(NativeSearchParallelizer.class);
	
	/**
	 * Builds the full seed list on the driver. Index name, then bucket records, then retrieve,
	 * then padding with empty results; the returned list is what explode later redistributes.
	 */
	private static List<SearchResult> _getMetaInfo(DistributedDataset dd, CommandNode cmd, ComputeEngineContext ctx) {
		SearchCommand searchCmd = getSearchCommand(cmd);
		logger.debug("Search=" + searchCmd.toString());
		String spl = BaseTransformerFactory.getActualSpl(cmd);
		String index = getIndexName(searchCmd);
		logger.debug("Found index name in query=" + index);
		//construct all the individual instances of search commands to execute
		DistributedDataset indexNameDD = dd.transform(new Mapper() {
			private static final long serialVersionUID = 1L;

			// The incoming record is ignored, so every record of dd becomes one record carrying
			// the same index name, and each of those is exploded separately below.
			public SearchResult map(SearchResult sr) {
				return SearchResultFactory.getInstance().createSearchResult(ComputeEngineConstants.INDEX_FIELD_NAME, index);
			}

			public FieldExtractor.ExtractionHint fieldExtractionHint() {
				return FieldExtractor.ExtractionHint.NOT_PRECOMPUTED;
			}

			public boolean repartition() {return false;}
			public String desc() {return "nspGetIndexName";}
		});
		
		// These context values are cast and unboxed, so each key must be present with a value of
		// the matching boxed type, or the cast or unboxing throws before any work is done.
		int numBuckets = (int) ctx.get("maxNumberOfBuckets");
		int bucketRepeats = (int) ctx.get("numBucketRepeats");
		boolean useSplits = (boolean) ctx.get("useSplitIndexes");
		logger.debug("Number of buckets to be searched: " + numBuckets + ", number of repeats: " + bucketRepeats + ", use split indexes: " + useSplits);
		DistributedDataset bucketNamesDD = indexNameDD.transform(new Exploder() {
			private static final long serialVersionUID = 1L;

			// SPLUNK_HOME is required and SPLUNK_DB falls back to SPLUNK_HOME/var/lib/splunk. That
			// directory must exist, or the explode throws instead of returning an empty list.
			public Iterator<SearchResult> explode(SearchResult event) {
				ArrayList<SearchResult> buckets = new ArrayList<SearchResult>();
				String splunkDb = System.getenv("SPLUNK_DB");
				String splunkHome = System.getenv("SPLUNK_HOME");
				if(splunkHome == null || splunkHome.trim().isEmpty())
					throw new IllegalArgumentException("SPLUNK_HOME env var not set!");
				if(splunkDb == null || splunkDb.isEmpty())
					splunkDb = splunkHome+"/var/lib/splunk";
				
				File indexesDir = new File(splunkDb);
				logger.debug("Will read index buckets from: " + indexesDir);
				if(!indexesDir.exists() || !indexesDir.isDirectory())
					throw new RuntimeException("index directory not found: " + indexesDir.getAbsolutePath());
				// Every bucket record has exactly these two fields: the bucket name and the SPL to
				// run. getSearchResultsIterator and SearchResultsIterator read them back later.
				SearchResult.FieldMeta[] fields = {ComputeEngineConstants.BUCKET_NAME, ComputeEngineConstants.SPL};
				if(useSplits) {
					File[] indexes = indexesDir.listFiles();
					// Sorting by directory name makes the cutoff below deterministic: the
					// alphabetically first matching split directories are the ones kept.
					Arrays.sort(indexes, new Comparator<File>() {
						public int compare(File lhs, File rhs) {
							return lhs.getName().compareTo(rhs.getName());
						}
					});
					//now retrieve all split indexes of the original index
					String splitIndexPrefix = index + "__";
					// A negative maxNumberOfBuckets means no limit, expressed as
					// Integer.MAX_VALUE.
					int numBuckets_ = numBuckets;
					if(numBuckets_ < 0)
						numBuckets_ = Integer.MAX_VALUE;
					for(int i = 0; i < indexes.length; ++i) {
						// The product is taken in long so MAX_VALUE times bucketRepeats cannot
						// overflow int. The check runs before each directory, and each match adds
						// bucketRepeats records, so the list size stays a multiple of
						// bucketRepeats. For example, numBuckets 2 and bucketRepeats 3 stops after
						// two matching directories and six records.
						if(buckets.size() >= (long) numBuckets_ * bucketRepeats)
							break;
						File index = indexes[i];
						if(!index.isDirectory())
							continue;
						String indexName = index.getName();
						// Matching is by the prefix index plus two underscores. For index main,
						// main__split1 matches, while main or main2 do not.
						if(indexName.startsWith(splitIndexPrefix)) {
							//a split index is one whose name starts with the original index name
							setIndexName(searchCmd, indexName);
							String newspl = BaseTransformerFactory.getActualSpl(cmd);
							logger.debug("Split index spl=" + newspl);
							for(int j = 0; j < bucketRepeats; ++j) {
								Object[] vals = {indexName, newspl};
								buckets.add(SearchResultFactory.getInstance().createSearchResult(fields, vals));
							}
						}
					}
				} else {
					// Without splits, the original index and the original SPL are repeated
					// bucketRepeats times. A bucketRepeats of zero or less yields no bucket
					// records.
					for(int i = 0; i < bucketRepeats; ++i) {
						Object[] vals = {index, spl};
						buckets.add(SearchResultFactory.getInstance().createSearchResult(fields, vals));
					}
				}
				logger.debug("Buckets to be searched are: " + buckets);
				return buckets.iterator();
			}

			public FieldExtractor.ExtractionHint fieldExtractionHint() {return FieldExtractor.ExtractionHint.NOT_PRECOMPUTED;}

			public String desc() {
				return "nspGetBucketNames";
			}
		});
		int numCores = (Integer) ctx.get("numCores");
		// retrieve brings every bucket record back to this process, so the list size grows with
		// numBuckets times bucketRepeats times (numCores + 1).
		Iterator<SearchResult> buckets = bucketNamesDD.retrieve();
		List<SearchResult> bucketsList = new ArrayList<SearchResult>();
		// A single shared empty instance is appended numCores times after each bucket. For
		// example, 2 buckets with numCores 4 give 10 entries. The explode in getSearchResultsDD
		// returns nothing for these empties.
		SearchResult empty = SearchResultFactory.getInstance().emptyResult();
		while(buckets.hasNext()) {
			SearchResult bucket = buckets.next();
			MapUtils.debugPrint(System.out, "bucket: ", bucket.getDataMap());
			bucketsList.add(bucket);
			for(int i = 0; i < numCores; ++i)
				bucketsList.add(empty);
		}
		logger.debug("Count of bucket names after seeding: " + bucketsList.size());
		return bucketsList;
	}
	
	@Override
	public List<SearchResult> getMetaInfo(DistributedDataset dd, CommandNode cmd, ComputeEngineContext ctx) {
		return _getMetaInfo(dd, cmd, ctx);
	}
	
	/**
	 * The seeded list and its size are handed to resetSearchResults. Each entry of the resulting
	 * dataset is then turned into search results by getSearchResultsDD, which deletes dispatch
	 * folders after use.
	 */
	private static DistributedDataset _explode(DistributedDataset dd, CommandNode cmd, ComputeEngineContext ctx, List<SearchResult> bucketsList) {
		logger.debug("Explode invoked on buckets size " + bucketsList.size());
		DistributedDataset parallelizedBucketNamesDD = dd.resetSearchResults(bucketsList, bucketsList.size());
		DistributedDataset srdd = NativeSearchParallelizer.getSearchResultsDD(parallelizedBucketNamesDD, cmd, true);
		return srdd;
	}
	
	@Override
	public DistributedDataset explode(DistributedDataset dd, CommandNode cmd, ComputeEngineContext ctx, List<SearchResult> bucketsList) {
		return _explode(dd, cmd, ctx, bucketsList);
	}
	
	/**
	 * Looks only at a top-level AND predicate and returns the right-hand string of the first
	 * comparison whose left side is the index field. A predicate of any other shape, or one with
	 * no such comparison, ends in the RuntimeException below.
	 */
	private static String getIndexName(SearchCommand searchCmd) {
		IPredicate pred = searchCmd.getPredicate();
		Node predNode = pred.getNode();
		if(predNode instanceof SearchAndNode) {
			SearchAndNode san = (SearchAndNode) predNode;
			List<SearchNode> sns = san.getArguments();
			for(SearchNode sn : sns) {
				if(sn instanceof SearchComparisonNode) {
					SearchComparisonNode scn = (SearchComparisonNode) sn;
					TypeNode lhsTn = scn.getLhs();
					//any chance that lhs is not a field node? lets not complicate things. this is just one proto
					if (lhsTn instanceof FieldNode) {
						FieldNode lhsFn = (FieldNode) lhsTn;
						String fldName = lhsFn.getFieldName();
						if (fldName.equals(INDEX_FIELD_NAME.fieldName())) {
							StringNode rhsSn = (StringNode) scn.getRhs();
							String index = rhsSn.getValue();
							return index;
						}
					}
				}
			}
		}
		throw new RuntimeException("could not find index for command: " + searchCmd);
	}
	
	private static void setIndexName(SearchCommand searchCmd, String indexName) {
		IPredicate pred = searchCmd.getPredicate();
		Node predNode = pred.getNode();
		if(predNode instanceof SearchAndNode) {
			SearchAndNode san = (SearchAndNode) predNode;
			List<SearchNode> sns = san.getArguments();
			for(SearchNode sn : sns) {
				if(sn instanceof SearchComparisonNode) {
					SearchComparisonNode scn = (SearchComparisonNode) sn;
					TypeNode lhsTn = scn.getLhs();
					//any chance that lhs is not a field node? lets not complicate things. this is just one proto
					if (lhsTn instanceof FieldNode) {
						FieldNode lhsFn = (FieldNode) lhsTn;
						String fldName = lhsFn.getFieldName();
						if (fldName.equals(INDEX_FIELD_NAME.fieldName())) {
							//TODO: set index here - perhaps need to make field value mutable?
							StringNode rhsSn = (StringNode) scn.getRhs();
							throw new UnsupportedOperationException("TODO: cannot change value of a StringNode");
						}
					}
				}
			}
		}
		throw new RuntimeException("Could not set index for command: " + searchCmd);
	}
	
	/**
	 * Walks recursively through the first source of each command until a SearchCommand is reached,
	 * so the search must sit on the first-source chain of cmd.
	 */
	private static SearchCommand getSearchCommand(CommandNode cmd) {
		if(cmd == null)
			throw new IllegalArgumentException("Command is null");
		if(cmd instanceof SearchCommand)
			return (SearchCommand) cmd;
		CommandNode parent = (CommandNode) cmd.getSources().get(0);
		if(parent == null)
			throw new IllegalStateException("Search command not found for " + cmd);
		return getSearchCommand(parent);
	}
	
	/**
	 * Starts the search child process for one bucket record and blocks until it first writes to
	 * stdout. The returned iterator then owns the process, the stdout reader and the dispatch
	 * folder.
	 */
	private static SearchResultsIterator getSearchResultsIterator(SearchResult metaInfo, CommandNode cmd, String hostName, boolean deleteDispatch) throws IOException {
		ArrayList<String> searchProcArgs = new ArrayList<String>();
		searchProcArgs.add("splunk");
		searchProcArgs.add("cmd");
		searchProcArgs.add("splunkd");
		searchProcArgs.add("search");
		searchProcArgs.add("--streaming");
		searchProcArgs.add("--annotateMessages=true");
		searchProcArgs.add("--outCsv");
		searchProcArgs.add("--pro");
		searchProcArgs.add("--user=admin");
		searchProcArgs.add("--app=search");
		searchProcArgs.add("--roles=admin");
		searchProcArgs.add("--maxout=0");
		searchProcArgs.add("--maxbuckets=0");
		
		long currTime = System.currentTimeMillis();
		long threadId = Thread.currentThread().getId();
		String pid = ManagementFactory.getRuntimeMXBean().getName();
		// The search id combines wall-clock millis, thread id and the runtime MXBean name.
		// Concurrent calls in different threads or JVMs therefore get different dispatch folders
		// unless all three coincide.
		String id = "dfs" + "__" + currTime + "__" + threadId + "__" + pid;
		String splunkHome = System.getenv("SPLUNK_HOME");
		if(splunkHome == null || splunkHome.trim().isEmpty())
			throw new IllegalArgumentException("SPLUNK_HOME env var not set");
		String splunkDb = System.getenv("SPLUNK_DB");
		if(splunkDb == null || splunkDb.isEmpty())
			splunkDb = splunkHome+"/var/lib/splunk";

		// The dispatch folder lives under SPLUNK_HOME/var/run/splunk/dispatch. A leftover folder
		// with the same id is removed first so that mkdir below can succeed. mkdir creates only
		// the last level, so the dispatch parent must already exist.
		String dispatchFolder = splunkHome + "/var/run/splunk/dispatch/" + id;
		File dispatchFolderF = new File(dispatchFolder);
		if(dispatchFolderF.exists()) {
			try {
				if(!Utils.runCommand("rm -rf " + dispatchFolderF.getAbsolutePath()))
					throw new RuntimeException("could not remove dispatch folder: " + dispatchFolderF.getAbsolutePath());
				logger.error("dispatch folder: " + dispatchFolderF.getAbsolutePath() + " deleted");
			} catch (Throwable t) {
				throw new RuntimeException("error while deleting pre-exisitng dispatch folder: " + dispatchFolderF.getAbsolutePath(), t);
			}
		}
		boolean success = dispatchFolderF.mkdir();
		if(!success) {
			logger.error("!!!!!!!!!!!!!!!could not create dispatch directory: " + dispatchFolderF.getAbsolutePath());
			throw new RuntimeException("could not create dispatch directory: " + dispatchFolderF.getAbsolutePath());
		}
		try {
			// An empty info.csv is placed in the new dispatch folder before the child is started.
			if(!Utils.runCommand("touch " + dispatchFolderF.getAbsolutePath() + "/info.csv")) {
				logger.error("failed to touch the info csv file to the dispatch folder: " + dispatchFolderF.getAbsolutePath());
				throw new RuntimeException("failed to create empty info csv file to dispatch folder: " + dispatchFolderF.getAbsolutePath());
			}
		} catch (Throwable t) {
			logger.error("error creating info csv inside the search dipstach folder: " + dispatchFolderF.getAbsolutePath());
			throw new RuntimeException("could not create info csv file inside dispatch folder", t);
		}
		logger.debug("Metadata=" + metaInfo);
		String spl = metaInfo.getFieldValue(SPL).toString();
		// The id and the search text are appended last, after the fixed flags, and the SPL comes
		// from the bucket record rather than from cmd.
		searchProcArgs.add("--id=" + id);
		searchProcArgs.add("--search=" + spl);
		Process searchProcess = new ProcessBuilder(searchProcArgs).start();
		String searchChildCmd = StringUtils.join(searchProcArgs, " ");
		System.out.println(String.format("NativeSearchParallelizer - running search with cmd line: %s", searchChildCmd));
		BufferedReader ebr = new BufferedReader(new InputStreamReader(searchProcess.getErrorStream()));
		BufferedReader br = new BufferedReader(new InputStreamReader(searchProcess.getInputStream()));
		StringBuffer errorMsg = new StringBuffer();
		long totalWait = 0;
		// Polls both pipes until stdout has data. stderr lines are collected first, and the
		// continue makes every ready stderr line be consumed before stdout is checked. totalWait
		// counts only idle sleep and resets whenever either pipe is ready, so the limit of 10 *
		// 60000 ms means ten minutes of silence.
		while (true) {
			if(br.ready() || ebr.ready()) {
				totalWait  = 0;
				//drain the error stream before looking at the result stream
				if(ebr.ready()) {
					String line = ebr.readLine();
					logger.debug(String.format("error in splunk search child:%s, \"%s\" ", searchChildCmd, line));
					errorMsg.append(line);
					continue;
				} else if(br.ready()) {
					String err = errorMsg.toString().trim();
					if(!err.isEmpty())
						logger.debug(String.format("non error output follows error output from search child process: %s, \"%s\", %s", id, searchChildCmd,  err));
					// the child's later error output is drained here, so a full pipe cannot block it
					Thread errorDrainer = new Thread(() -> {
						try {
							for(String line; (line = ebr.readLine()) != null;)
								logger.debug(String.format("error in splunk search child:%s, \"%s\" ", searchChildCmd, line));
						} catch (IOException e) {}
					});
					errorDrainer.setDaemon(true);
					errorDrainer.start();
					return new SearchResultsIterator(searchProcess, id, searchChildCmd, br, hostName, metaInfo, dispatchFolderF.getAbsolutePath(), deleteDispatch);
				}
			} else {
				long start = System.currentTimeMillis();
				try {Thread.sleep(1L);} catch (Throwable t) {}
				// Both pipes are checked again after the exit test, so output written just before
				// exit is still read rather than reported as a failure.
				if(!isAlive(searchProcess) && !br.ready() && !ebr.ready()) {
					System.out.println("search child process has ended: " + id);
					String err = errorMsg.toString().trim();
					if(!err.isEmpty())
						logger.debug("Error received from search child process: " + err + ", sid: " + id);
					throw new RuntimeException(String.format("search child process has ended even before returning any results: %s, \"%s\"", id, searchChildCmd));
				}
				totalWait += System.currentTimeMillis() - start;
				if(totalWait > 10 * 60000) {
					logger.debug("splunkd search child buffer read timeout reached: " + id);
					throw new RuntimeException(String.format("splunkd search child buffer read timeout reached: %s, \"%s\"", id, searchChildCmd));
				}
			}
		}
	}
	
	/**
	 * Parses one chunk's characters as CSV. The first row is the header, turned into typed
	 * FieldMeta in column order. Each later row becomes one SearchResult combined with the bucket
	 * record.
	 */
	private static class SearchChunkIterator implements Iterator<SearchResult> {
		private SearchResult nextResult = null;
		private CSVParser parser = null;
		private SearchResult.FieldMeta[] header = null;
		private Iterator<CSVRecord> recs;
		private Reader r;
		private String sid;
		private int chunkId;
		private String searchChildCmd;
		private long chunkSize;
		private CSVRecord chunkHeader;
		private int totalBytesRead;
		private SearchResult metaInfo;
		
		/**
		 * The chunk must begin with a header row, because recs.next() is called unconditionally.
		 * The size, header and byte-count arguments are kept only for the failure log message.
		 */
		SearchChunkIterator(String sid, String searchChildCmd, int chunkId, long chunkSize, Reader r, String hos, CSVRecord chunkHeader, int totalBytesRead, SearchResult metaInfo)  throws IOException {
			this.searchChildCmd = searchChildCmd;
			this.totalBytesRead = totalBytesRead;
			this.chunkHeader = chunkHeader;
			this.sid = sid;
			this.chunkId = chunkId;
			this.chunkSize = chunkSize;
			this.r = r;
			parser = new CSVParser(r, CSVFormat.DEFAULT);
			this.recs = parser.iterator();
			CSVRecord headerRec = recs.next();
			int size = headerRec.size();
			header = new SearchResult.FieldMeta[size];
			for(int i = 0; i < size; ++i) {
				SearchResult.FieldMeta fieldName = SearchResult.FieldMeta.newFieldMeta(headerRec.get(i));
				fieldName.setType(SearchResultFactory.getType(fieldName));
				fieldName.setSequence(i);
				header[i] = fieldName;
			}
			this.metaInfo = metaInfo;
		}
		
		/**
		 * Prefetches one result into nextResult, so repeated hasNext calls do not skip rows. At
		 * the end of input the reader and parser are closed and false is returned. Any parse error
		 * closes them and is rethrown wrapped.
		 */
		public boolean hasNext() {
			if(nextResult != null)
				return true;
			try {
				if(!recs.hasNext()) {
					if(parser != null) {
						try {
							r.close();
							parser.close();
						} catch (Throwable t) {}
					}
					return false;
				}
				CSVRecord rec = recs.next();
				nextResult = SearchResultFactory.getInstance().createSearchResult(header, rec);
				// Each row is passed through Utils.mergeMetaInfo with the bucket record, so
				// results can carry bucket-level fields such as bucket name and SPL.
				nextResult = Utils.mergeMetaInfo(nextResult, metaInfo);
				return true;
			} catch (Throwable t) {
				logger.debug(String.format("exception received while reading the next search result from chunk: %d, %s, cmd: \"%s\", chunkHeader %s, totalBytesRead %d, chunkSize %d", chunkId, sid, searchChildCmd, chunkHeader, totalBytesRead, chunkSize), t);
				try {
					r.close();
					parser.close();
				} catch (Throwable t1) {}
				throw new RuntimeException(t);
			}
		}

		/**
		 * Returns the prefetched row and clears it, so next only yields a value after a true
		 * hasNext; otherwise it returns null.
		 */
		public SearchResult next() {
			SearchResult ret = nextResult;
			nextResult = null;
			return ret;
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
		
	}
	
	/**
	 * Process.exitValue throws IllegalThreadStateException while the process is still running,
	 * which is read here as alive.
	 */
	public static boolean isAlive(Process p) {
        try
        {
            p.exitValue();
            return false;
        } catch(IllegalThreadStateException e) {
            return true;
        }
    }
	
	/**
	 * Fills the whole buffer and returns buff.length, or throws. A negative read means end of
	 * stream before the expected count. After more than two minutes without data it fails only if
	 * the process has also exited; a live but silent process keeps it waiting. For example, a
	 * 754-char buffer may be filled by several partial reads.
	 */
	private static int read(Process p, BufferedReader br, char[] buff) throws IOException {
		int totalRead = 0;
		int max = buff.length;
		long totalWait = 0;
		while (totalRead < max) {
			if(!br.ready()) {
				long start = System.currentTimeMillis();
				try {Thread.sleep(1L);} catch (Throwable t) {}
				totalWait += System.currentTimeMillis() - start;
				if(totalWait > 2 * 60000L) {
					if(!isAlive(p) && !br.ready()) {
						//the process seems to have exited
						logger.error(String.format("search proces exited without returning the entire chunk of records"));
						throw new RuntimeException("search process ended with partial results");
					}
				}
			} else {
				totalWait = 0;
				int read = br.read(buff, totalRead, (max - totalRead));
				if(read < 0) {
					throw new RuntimeException("EOF reached while reading buffer, total read: " + totalRead + ", expected size: " + buff.length);
				}
				totalRead += read;
			}
		}
		return totalRead;
	}
	
	/**
	 * Deletion failures are only logged at info level, so cleanup never throws because of the
	 * dispatch folder.
	 */
	private static void deleteDispatch(boolean deleteDispatch, String dispatchDir) {
		if(!deleteDispatch)
			return;
		try {
			if(!Utils.runCommand("rm -rf " + dispatchDir)) {
				logger.info("could not delete dispatch dir: " + dispatchDir);
			}
		} catch (Throwable t) {
			logger.info("error deleting dispatch directory: " + dispatchDir);
		}
	}
	
	/**
	 * Stops the child if it is still running, then removes its dispatch folder when requested.
	 */
	private static void cleanup(Process searchProc, String dispatchDir, boolean deleteDispatch) {
		if(isAlive(searchProc))
			searchProc.destroy();
		deleteDispatch(deleteDispatch, dispatchDir);
	}
	/**
	 * Streams all results of one search child. It reads chunk headers from stdout, skips each info
	 * block, and wraps each data block in a SearchChunkIterator until the stream ends, the process
	 * exits or an error occurs.
	 */
	private static class SearchResultsIterator implements Iterator<SearchResult> {
		private BufferedReader br;
		private String host;
		private SearchChunkIterator chunkIter;
		private String bucket;
		private long totalTime = 0;
		private String dispatchDir;
		private boolean deleteDispatch;
		private String sid;
		private int chunkId = 0;
		private Process searchProc;
		private long recs = 0;
		private String searchChildCmd;
		private SearchResult metaInfo;
		SearchResultsIterator(Process searchProc, String sid, String searchChildCmd, BufferedReader br, String host, SearchResult metaInfo, 
				String dispatchDir, boolean deleteDispatch) {
			this.searchProc = searchProc;
			this.searchChildCmd = searchChildCmd;
			this.sid = sid;
			this.br = br;
			this.host = host;
			this.bucket = metaInfo.getFieldValue(ComputeEngineConstants.BUCKET_NAME).toString();
			this.dispatchDir = dispatchDir;
			this.deleteDispatch = deleteDispatch;
			this.metaInfo = metaInfo;
		}
		
		/**
		 * Serves rows from the current chunk first. When that chunk is exhausted it reads further
		 * headers until it finds a chunk with at least one row. Every false return also cleans up
		 * the process and the dispatch folder.
		 */
		public boolean hasNext() {
			long start = System.currentTimeMillis();
			if(chunkIter != null) {
				if(chunkIter.hasNext()) {
					totalTime += System.currentTimeMillis() - start;
					return true;
				} else
					chunkIter = null;//will get the next chunk
			}
			long totalWait = 0;
			while(true) {
				try {
					if(br.ready()) {
						totalWait = 0;//something's available. no more timeouts
						String chunkHeader = br.readLine();
						// End of stdout is the normal end of results.
						if(chunkHeader == null) {
							totalTime += System.currentTimeMillis() - start;
							logger.debug("end of buffer reached for bucket: " + bucket);
							logger.info("completed reading bucket result: " + bucket + ", in: " + totalTime + " millis, recs read: " + recs);
							cleanup(searchProc, dispatchDir, deleteDispatch);
							return false;
						}
						chunkHeader = chunkHeader.trim();
						// Blank lines between chunks are skipped.
						if(chunkHeader.isEmpty()){
							totalTime += System.currentTimeMillis() - start;
							logger.debug("chunk header is empty for bucket: " + bucket);
							continue;
						}
						CSVParser parser = new CSVParser(new StringReader(chunkHeader), CSVFormat.DEFAULT);
						Iterator<CSVRecord> recs = parser.iterator();
						if(!recs.hasNext()) {
							logger.debug("no record found in splunkd search header: " + chunkHeader + " for bucket" + bucket);
							parser.close();
							totalTime += System.currentTimeMillis() - start;
							logger.info("completed reading bucket result: " + bucket + ", in: " + totalTime + " millis, recs read: " + this.recs);
							cleanup(searchProc, dispatchDir, deleteDispatch);
							return false;
						}
						CSVRecord header = recs.next();
						// A header must have exactly three CSV fields, or iteration stops as if
						// the stream had ended. The second field is the size of the info block to
						// discard and the third is the data chunk size in chars. For
						// first,2958,754, 2958 chars are read and dropped, then 754 chars form the
						// chunk.
						if(header.size() != 3) {
							logger.debug("header received is corrupt: " + chunkHeader + " for bucket: " + bucket + "; headers should be like: splunk 6.5.3,2958,754");
							parser.close();
							totalTime += System.currentTimeMillis() - start;
							logger.info("completed reading bucket result: " + bucket + ", in: " + totalTime + " millis, recs read: " + this.recs);
							cleanup(searchProc, dispatchDir, deleteDispatch);
							return false;
						}
						//splunk 6.5.3,2958,754
						int infoCsvSize = Integer.parseInt(header.get(1));//these many bytes need to be thrown away
						char[] infoCsvChars = new char[infoCsvSize];
						read(searchProc, br, infoCsvChars);
						infoCsvChars = null;
						int chunkSize = Integer.parseInt(header.get(2));
						// A zero or negative chunk size means no data block follows, so the loop
						// goes on to the next header.
						if(chunkSize <= 0) {
							parser.close();
							totalTime += System.currentTimeMillis() - start;
							continue;
						}
						char[] chunkChars = new char[chunkSize];
						int totalRead = read(searchProc, br, chunkChars);
						chunkId++;
						Reader chunkReader = new CharArrayReader(chunkChars);
						chunkIter = new SearchChunkIterator(sid, searchChildCmd, chunkId, chunkSize, chunkReader, host, header, totalRead, metaInfo);
						// A chunk holding only its header row yields no results, and the loop
						// moves on instead of returning an empty iterator.
						if(!chunkIter.hasNext()) {
							logger.debug("chunk does not have any records, bucket: " + bucket);
							totalTime += System.currentTimeMillis() - start;
							continue;
						}
						chunkChars = null;
						totalTime += System.currentTimeMillis() - start;
						parser.close();
						return true;
					} else {
						long start1 = System.currentTimeMillis();
						//nothing to read; stop if the search process has exited
						if(!isAlive(searchProc)) {
							totalTime += System.currentTimeMillis() - start;
							logger.info(String.format("search process ended: %s, cmd: \"%s\", read: %d records, in %d millis", sid, searchChildCmd, recs, totalTime));
							cleanup(searchProc, dispatchDir, deleteDispatch);
							return false;
						}
						try {Thread.sleep(1L);} catch(Throwable t) {}
						totalWait += System.currentTimeMillis() - start1;
						if(totalWait > 2 * 60000L) {
							logger.info("splunkd search child response timeout over: " + sid);
							throw new RuntimeException(String.format("splunkd search child response timeout over: %s, cmd: \"%s\"", sid, searchChildCmd));
						}
					}
				} catch (Throwable t) {
					totalTime += System.currentTimeMillis() - start; 
					if(isAlive(searchProc))
						searchProc.destroy();
					logger.debug("could not parse chunk in bucket: " + bucket, t);
					deleteDispatch(deleteDispatch, dispatchDir);
					throw new RuntimeException("error processing chunk in bucket: " + bucket, t);
				}
			}
		}

		/**
		 * Depends on a prior true hasNext to set chunkIter. recs counts every call and is reported
		 * in the completion log.
		 */
		public SearchResult next() {
			++recs;
			return chunkIter.next();
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
		
	}
	
	/**
	 * Maps each record of bucketsdd to the results of one search child. Padding entries with no
	 * data or no bucket name give an empty iterator, so only real bucket records start a process.
	 * Checked failures are rethrown as RuntimeException.
	 */
	public static DistributedDataset getSearchResultsDD(DistributedDataset bucketsdd, CommandNode cmd, boolean deleteDispatch) {
		DistributedDataset srsdd = bucketsdd.transform(new Exploder() {
			private static final long serialVersionUID = 1L;

			public Iterator<SearchResult> explode(SearchResult sr) {
				if(sr.getDataMap().isEmpty() || sr.getFieldValue(ComputeEngineConstants.BUCKET_NAME) == null)
					return new ArrayList<SearchResult>().iterator();
				String hostName = Utils.getLocalHostAddress();
				try {
				Iterator<SearchResult> srs = getSearchResultsIterator(sr, cmd, hostName, deleteDispatch);
				return srs;
				} catch (Throwable t) {
					throw new RuntimeException(t);
				}
			}

			@Override
			public FieldExtractor.ExtractionHint fieldExtractionHint() {
				return FieldExtractor.ExtractionHint.PRECOMPUTED_PRE_STAGED;
			}

			@Override
			public String desc() {
				return "nspGetSearchResults";
			}
		});
		return srsdd;
	}

	@Override
	public DistributedDataset transform(DistributedDataset dd, CommandNode qcmd, boolean streaming, ComputeEngineContext ctx) {
		List<SearchResult> sr = getMetaInfo(dd, qcmd, ctx);
		return explode(dd, qcmd, ctx, sr);
	}

	@Override
	public String name() {
		return "NSPTransformer";
	}
}
