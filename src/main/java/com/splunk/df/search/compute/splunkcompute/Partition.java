/*
 * A Partition is a lazy record pipeline for one partition of a dataset. It holds a chain of
 * MapPartitionFunction objects. mapPartition, merge and reduceByKey each return a new Partition
 * whose function wraps this one's function, and iterator() runs the whole chain with empty input.
 * temp and readFromTemp let the pipeline spill batches of records to files under workDir and
 * stream them back. Idle file writers are kept in a deque: temp takes one out, appends to it and
 * puts it back, while readFromTemp ends each writer and reads its file in deque order.
 */
package com.splunk.df.search.compute.splunkcompute;

import com.splunk.df.search.compute.ComputeEngineConstants;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.sdk.Pair;
import com.splunk.df.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class Partition implements ComputeEngineConstants {
    static final Logger logger = Logger.getLogger(Partition.class);

    /**
     * Passed to every function in the chain and used in temp file names.
     */
    private final int partitionId;
    private final MapPartitionFunction transformFunc;
    /**
     * setUUID can change this later, but tempFileNamePrefix is fixed in the constructor, so temp
     * files keep the UUID the partition was built with.
     */
    private String datasetUUID;
    private final String workDir;
    /**
     * Each pair is a temp file and the open writer on it. A pair is out of the deque while temp
     * writes to it and goes back to the tail afterwards.
     */
    private LinkedBlockingDeque<Pair<File, Flushable>> tempFlushables = new LinkedBlockingDeque<>();
    // no need to be atomic but we just do the increment in a synchronized way
    private Integer tempFileIdx = 0;
    private final String tempFileNamePrefix;
    /**
     * Static, so the serdes type is chosen once when the class loads and is shared by all
     * partitions.
     */
    private static Serdes serdes = SerdesFactory.getInstance().getSerdes();

    /**
     * Builds a partition whose function returns its input unchanged, so iterator() on it yields no
     * records.
     */
    public Partition(String workDir,
                     String datasetUUID,
                     final int partitionId){
        this(workDir,
             datasetUUID,
             partitionId,
             new MapPartitionFunction() {
                        @Override
                        public Iterator<SplunkRecord> call(int dsPartitionId,
                                                           Iterator<SplunkRecord> srs) {
                            return srs;
                        }

                        @Override
                        public String desc() {
                            return Utils.toString(new Throwable("empty lambda"));
                        }
                    }
             );
    }

    protected String getWorkDir() {
        return workDir;
    }

    protected String getDatasetUUID() {
        return datasetUUID;
    }

    /**
     * Does not update tempFileNamePrefix.
     */
    public void setUUID(String datasetUUID){
        this.datasetUUID = datasetUUID;
    }

    public MapPartitionFunction transformFunc(){
        return transformFunc;
    }

    /**
     * Keeps this partition's workDir, UUID and id and combines both functions into one. The
     * records from this partition come first, then those from the argument.
     */
    public Partition merge(Partition partition){
        final MapPartitionFunction rhs = partition.transformFunc();
        return new Partition(workDir,
                datasetUUID,
                partitionId,
                new MapPartitionFunction() {
                    @Override
                    public Iterator<SplunkRecord> call(int partitionId,
                                                       Iterator<SplunkRecord> srs) {
                        Iterator<SplunkRecord> lhsSrs = transformFunc.call(partitionId, srs);
                        Iterator<SplunkRecord> rhsSrs = rhs.call(partitionId, srs);
                        // Both outputs are fully collected into memory before returning. For
                        // example, if the left side yields a, b and the right side yields c, the
                        // result is a, b, c.
                        ArrayList<SplunkRecord> ret = new ArrayList<>();
                        while(lhsSrs.hasNext()){
                            SplunkRecord sr = lhsSrs.next();
                            ret.add(sr);
                        }
                        while(rhsSrs.hasNext()){
                            SplunkRecord sr = rhsSrs.next();
                            ret.add(sr);
                        }
                        return ret.iterator();
                    }

                    @Override
                    public String desc() {
                        return Utils.toString(new Throwable("partition merge lambda"));
                    }
                });
    }

    /**
     * The fields must be set before getTempFilePrefix runs, because the prefix reads workDir,
     * datasetUUID and partitionId.
     */
    public Partition(String workDir, String datasetUUID, int partitionId, MapPartitionFunction transformFunc){
        this.partitionId = partitionId;
        this.transformFunc = transformFunc;
        this.datasetUUID = datasetUUID;
        this.workDir = workDir;
        tempFileNamePrefix = getTempFilePrefix();
    }

    private String getTempFilePrefix(){
        // For example, workDir "/w", UUID "u", current millis 1000 and id 3 give "/w/u_1000_3".
        return String.format("%s/%s_%d_%d", workDir, datasetUUID, System.currentTimeMillis(), partitionId);
    }

    public int partitionId(){
        return partitionId;
    }

    /**
     * Composes lazily: nothing runs until iterator() is called. The field is copied to source
     * because inside the anonymous class the name transformFunc refers to the parameter.
     */
    public Partition mapPartition(final MapPartitionFunction transformFunc){
        final MapPartitionFunction source = this.transformFunc;
        return new Partition(workDir, datasetUUID, partitionId,
                             new MapPartitionFunction() {
                                 @Override
                                 public Iterator<SplunkRecord> call(int partitionId, Iterator<SplunkRecord> srs) {
                                     Iterator<SplunkRecord> input = source.call(partitionId, srs);
                                     return transformFunc.call(partitionId, input);
                                 }

                                 @Override
                                 public String desc() {
                                     return String.format("stitch lambda %s: source: %s, executing: %s, partition: %d",
                                                          Utils.toString(new Throwable("stiching lambda")),
                                                          source.desc(),
                                                          transformFunc.desc(),
                                                          partitionId);
                                 }
                             });
    }

    /**
     * The new partition gets a fresh temp prefix and an empty writer deque, so earlier temp files
     * are not carried over.
     */
    public Partition setPartitionId(int parId){
        return new Partition(workDir, datasetUUID, parId, transformFunc);
    }

    /**
     * Waits up to DEFAULT_WAIT milliseconds for an idle writer at the head of the deque. pollFirst
     * removes it, so no other caller gets that pair while this write is in progress. If none is
     * free, a new temp file and writer are created.
     */
    protected void temp(final Iterator<SplunkRecord> srs){
        try{
            Pair<File, Flushable> fileFlushable = tempFlushables.pollFirst(SplunkComputeConstants.DEFAULT_WAIT, TimeUnit.MILLISECONDS);

            if(fileFlushable == null){
                File tempFile;
                int index;
                // The index is read after the increment, so the first file created is named
                // prefix_1.partition.
                synchronized (tempFileIdx){
                    this.tempFileIdx += 1;
                    index = this.tempFileIdx;
                }
                String tempFileName = String.format("%s_%d.partition", tempFileNamePrefix, index);

                {
                    tempFile = new File(tempFileName);
                    int tries = 0;
                    // createNewFile returns false when the name already exists. Each retry appends
                    // the try count to the last name, e.g. p_1.partition, then p_1.partition_1,
                    // then p_1.partition_1_2. It gives up with a RuntimeException once tries
                    // exceeds MAX_FILE_CREATION_ATTEMPTS.
                    while(!tempFile.createNewFile()){
                        tries += 1;
                        if(tries > MAX_FILE_CREATION_ATTEMPTS){
                            throw new RuntimeException(String.format("max attempts to create file exceeded: %s - attempts: %d", tempFileName, tries));
                        }
                        tempFileName = String.format("%s_%d", tempFileName, tries);
                        tempFile = new File(tempFileName);
                    }
                    // The file is removed when the JVM exits normally.
                    tempFile.deleteOnExit();
                }

                // The stream stays open inside the writer and is used again on later temp calls.
                final OutputStream os = new FileOutputStream(tempFile);
                Flushable flushable = serdes.createWriter(os);
                fileFlushable = new Pair<File, Flushable>(tempFile, flushable);
            }

            Flushable flushable = fileFlushable.second();
            // One file can collect batches from many temp calls.
            serdes.write(flushable, srs);
            // Putting the pair back at the tail lets the next temp call reuse it. If the deque
            // refuses the offer, this retries after each pause.
            while(!tempFlushables.offerLast(fileFlushable)){
                Utils.sleep(SplunkComputeConstants.DEFAULT_WAIT);
            }
        }catch(Throwable t){
            logger.error(
                    String.format("could not temp partition: %d, reason: %s", partitionId, t.getMessage()),
                    t);
            throw new RuntimeException(t);
        }
    }

    /**
     * Returns a lazy iterator over the records in every temp file, in deque order. With no temp
     * files it returns an empty iterator.
     */
    protected Iterator<SplunkRecord> readFromTemp(){
        if(tempFlushables.isEmpty()){
            return new ArrayList<SplunkRecord>().iterator();
        }

        final Iterator<Pair<File, Flushable>> fileFlushables = tempFlushables.iterator();
        return new Iterator<SplunkRecord>(){
            // Starts empty, so the first hasNext call opens the first file.
            private Iterator<SplunkRecord> srses = new ArrayList<SplunkRecord>().iterator();
            private File tempFile;

            @Override
            public boolean hasNext() {
                if(srses.hasNext()){
                    return true;
                }
                try{
                    while(fileFlushables.hasNext()){
                        Pair<File, Flushable> fileFlushable = fileFlushables.next();
                        Flushable flushable = fileFlushable.second();
                        // The writer is ended only once: serdes end, then flush, then mark it
                        // ended. Later readFromTemp calls skip this step for that writer.
                        if(!flushable.ended()){
                            serdes.end(flushable);
                            flushable.flush();
                            flushable.end();
                        }
                        tempFile = fileFlushable.first();
                        final InputStream is = new FileInputStream(tempFile);
                        // The writer object also acts as the serdes state for reading. A file that
                        // yields no records is skipped, and the loop moves to the next one.
                        srses = serdes.read(flushable, is);
                        if(srses.hasNext()){
                            return true;
                        }
                    }

                    return false;
                } catch(Throwable t){
                    logger.info(String.format("could not read partition: %d from temp, reason: %s", partitionId, t.getMessage()), t);
                    throw new RuntimeException(t);
                }
            }

            @Override
            public SplunkRecord next() {
                // Does not move to the next file itself, so callers must call hasNext before each
                // next.
                return srses.next();
            }
        };
    }

    /**
     * The returned function ignores its input and pulls records from the source chain. It groups
     * values by key and folds values that share a key with reducer.
     */
    public Partition reduceByKey(final SplunkReducer reducer){
        final MapPartitionFunction source = transformFunc();
        return new Partition(getWorkDir(),
                             getDatasetUUID(),
                             partitionId(),
                             new MapPartitionFunction(){
                                 @Override
                                 public Iterator<SplunkRecord> call(int partitionId, Iterator<SplunkRecord> kvSrs) {
                                     /**
                                      * no need to pass input - source pipeline provides that external input
                                      */
                                     Iterator<SplunkRecord> input = source.call(partitionId, new ArrayList<SplunkRecord>().iterator());
                                     HashMap<SearchResult, SearchResult> reducedSrs = new HashMap<SearchResult, SearchResult>();

                                     // Every record must be a SplunkKVRecord; any other record
                                     // throws a RuntimeException.
                                     while(input.hasNext()){
                                         SplunkRecord sr = input.next();
                                         if(!(sr instanceof SplunkKVRecord)){
                                             throw new RuntimeException(String.format("for reduce by key operation the splunk record needs to be converted to splunk kv record", sr.toString()));
                                         }
                                         SplunkKVRecord kvSr = (SplunkKVRecord)sr;
                                         SearchResult key = kvSr.getKey();
                                         SearchResult val = kvSr.getVal();
                                         // The first value for a key is stored as is, and each
                                         // later one is folded in as reduce(new, accumulated).
                                         // With a summing reducer, values 1, 2, 3 for one key give
                                         // 1, then 3, then 6.
                                         SearchResult calcVal = reducedSrs.get(key);
                                         if(calcVal != null){
                                             calcVal = reducer.reduce(val, calcVal);
                                             reducedSrs.put(key, calcVal);
                                         }
                                         else{
                                             reducedSrs.put(key, val);
                                         }
                                     }

                                     // Output order follows the HashMap, not the input. Key
                                     // matching depends on SearchResult equals and hashCode.
                                     final Iterator<Map.Entry<SearchResult, SearchResult>> entries = reducedSrs.entrySet().iterator();
                                     return new Iterator<SplunkRecord>() {
                                         @Override
                                         public boolean hasNext() {
                                             return entries.hasNext();
                                         }

                                         @Override
                                         public SplunkRecord next() {
                                             Map.Entry<SearchResult, SearchResult> entry = entries.next();
                                             return new SplunkKVRecord(entry.getKey(), entry.getValue());
                                         }
                                     };
                                 }

                                 @Override
                                 public String desc() {
                                     return Utils.toString(new Throwable("reduce by key lambda"));
                                 }
                             });
    }

    /**
     * Each call runs the whole chain again from an empty input.
     */
    public Iterator<SplunkRecord> iterator(){
        return transformFunc.call(partitionId, new ArrayList<SplunkRecord>().iterator());
    }
}
