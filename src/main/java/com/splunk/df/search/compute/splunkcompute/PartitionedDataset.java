/*
 * Models a dataset as an ordered list of Partition objects plus a link to the dataset it was
 * derived from, and provides map, repartition, shuffle, reduce, cache, union and sort operations
 * that each return a new child dataset. Datasets flagged isNewStage are run through execute by
 * computeStage, which first walks up the ancestor chain. Reading goes through iterator, which
 * submits one task per partition to the SplunkComputer and streams their records back through a
 * bounded queue. cache and partitionBy write records into temp storage held by holder partitions
 * in one stage and read them back in the next. sortByKey combines caching, sampling, range
 * calculation, a range shuffle and an in-partition sort.
 */
package com.splunk.df.search.compute.splunkcompute;

import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.log4j.Logger;

public class PartitionedDataset implements SplunkComputeConstants {

  static final Logger logger = Logger.getLogger(PartitionedDataset.class);

  /**
   * Partitions in partition-id order; position matters, since repartition, cache and partitionBy
   * pair partitions by index and iterator's ordered mode uses list position as the sequence.
   */
  private final List<Partition> partitions ;

  /**
   * Executor that every per-partition task in iterator and execute is submitted to; it is passed
   * unchanged to every child dataset built here.
   */
  private final SplunkComputer computer;

  private String name;

  /**
   * Tag of the form kvdataset_<random UUID>_<name>, stamped onto the partitions by the list
   * constructor and by setName.
   */
  private String uuid;

  /**
   * True when this dataset must be run through execute before anything downstream reads it;
   * computeStage clears it after one successful run. Within this class only cache and partitionBy
   * build datasets with it set.
   */
  private boolean isNewStage;

  /**
   * Upstream dataset, or null for a root or a union result; iterator and computeStage recurse
   * through it.
   */
  private final PartitionedDataset ancestor;

  /**
   * When true, iterator queues whole partitions one after another in list order; when false,
   * chunks from different partitions may interleave.
   */
  private final boolean ordered;

  /**
   * Directory handed to every Partition created in this class.
   */
  private final String workDir;

  /**
   * Starts with an empty, mutable partition list, so the re-tagging loop in setUuid has nothing to
   * tag yet.
   */
  public PartitionedDataset(String workDir, PartitionedDataset ancestor, SplunkComputer computer, String name, 
      boolean isNewStage, boolean ordered) {
    partitions = new ArrayList<Partition>();
    this.computer = computer;
    this.name = name;
    this.workDir = workDir;
    this.isNewStage = isNewStage;
    this.ancestor = ancestor;
    this.ordered = ordered;

    setUuid();
  }

  /**
   * Picks a fresh random uuid that embeds the current name and re-tags every partition, so a
   * rename through setName also moves existing partitions to the new tag.
   */
  private void setUuid() {
    UUID uuid = UUID.randomUUID();
    this.uuid = String.format("kvdataset_%s_%s", uuid.toString(), this.name);

    Iterator<Partition> pars = this.partitions.iterator();
    while (pars.hasNext()) {
      Partition par = pars.next();
      par.setUUID(this.uuid);
    }
  }

  /**
   * Returns the backing list itself, not a copy; union adds these same Partition objects to its
   * result.
   */
  protected List<Partition> partitions() {
    return this.partitions;
  }

  /**
   * Adopts the given list without copying and calls setUUID on each partition with this dataset's
   * new uuid, so a Partition object shared with another dataset carries the newest uuid.
   */
  public PartitionedDataset(String workDir, PartitionedDataset ancestor, SplunkComputer computer, List<Partition> partitions, String name, boolean isNewStage, boolean ordered) {
    this.partitions = partitions;
    this.computer = computer;
    this.name = name;
    this.workDir = workDir;

    UUID uuid = UUID.randomUUID();
    this.uuid = String.format("kvdataset_%s_%s", uuid.toString(), this.name);

    Iterator<Partition> pars = this.partitions.iterator();
    while (pars.hasNext()) {
      Partition par = pars.next();
      par.setUUID(this.uuid);
    }

    this.isNewStage = isNewStage;
    this.ancestor = ancestor;
    this.ordered = ordered;
  }

  /**
   * Applies par.mapPartition(func) to each partition in list order and wraps the results as a
   * child of this dataset that keeps its ordered flag; isNewStage is false, so no separate execute
   * step is added.
   */
  public PartitionedDataset mapPartitions(MapPartitionFunction func, 
      String name) {
    Iterator<Partition> parIter=this.partitions.iterator();
    ArrayList<Partition> ret = new ArrayList<Partition>();

    while (parIter.hasNext()) {
      Partition par = parIter.next();
      par = par.mapPartition(func);
      ret.add(par);
    }

    return new PartitionedDataset(this.workDir, this, this.computer, ret, name, false, this.ordered);
  }

  /**
   * Same as the two-argument form, but the child takes the given ordered flag instead of
   * inheriting it; sortByKey uses this to mark its sorted output ordered.
   */
  public PartitionedDataset mapPartitions(MapPartitionFunction func, 
      String name,
      boolean ordered) {
    Iterator<Partition> parIter=this.partitions.iterator();
    ArrayList<Partition> ret = new ArrayList<Partition>();

    while (parIter.hasNext()) {
      Partition par = parIter.next();
      par = par.mapPartition(func);
      ret.add(par);
    }

    return new PartitionedDataset(this.workDir, this, this.computer, ret, name, false, ordered);
  }

  /**
   * Keeps the first min(existing, numPars) partitions renumbered by position, pads with new
   * partitions when growing, and merges the surplus into partition 0 when shrinking. A request
   * below 1 becomes 1.
   */
  public PartitionedDataset repartition(int numPars) {
    numPars = Math.max(1, numPars);
    logger.info(String.format("repartitiong to: %d", numPars));

    List<Partition> ret = new ArrayList<Partition>(numPars);

    int i=0;
    int existingPars = this.partitions.size();
    for ( ; i<numPars; i++) {
      if (i < existingPars) {
        ret.add(this.partitions.get(i).setPartitionId(i));
      } else {
        // New partitions for ids past the existing count; e.g. 2 existing and numPars 4 give old
        // 0, old 1, new 2, new 3.
        ret.add(new Partition(this.workDir, this.uuid, i));
      }
    }

    // ret is never empty here because numPars is at least 1.
    Partition firstPartition = ret.get(0);

    // i continues from numPars, so this runs only when shrinking: with 5 existing and numPars 2,
    // partitions 2, 3 and 4 are merged one by one into partition 0, whose id is reset after each
    // merge.
    for ( ; i<existingPars; i++) {
      Partition remaining = this.partitions.get(i);
      firstPartition = firstPartition.merge(remaining).setPartitionId(0);
      ret.set(0, firstPartition);
    }

    // The result is marked unordered and named repartitioned whatever this dataset's name is.
    return new PartitionedDataset(this.workDir, this, this.computer, ret, "repartitioned", false, false);
  }

  /**
   * Counts records by mapping each partition to a single partitionCount record and summing those
   * records; e.g. partitions holding 3, 0 and 5 records add up to 8.
   */
  public long count() {
    long start = System.currentTimeMillis();

    PartitionedDataset countPd = this.mapPartitions(new MapPartitionFunction() {
      @Override
      public Iterator<SplunkRecord> call(int partitionId, Iterator<SplunkRecord> srs) {
        long partitionCount = 0;
        while (srs.hasNext()) {
          srs.next();
          partitionCount += 1;
        }

        // One record per partition, so the caller reads only as many records as there are
        // partitions.
        SearchResult sr = SearchResultFactory.getInstance().createSearchResult(SearchResult.FieldMeta.newFieldMeta("partitionCount"), partitionCount);
        List<SplunkRecord> ret = new ArrayList<SplunkRecord>();
        ret.add(new SplunkRecord(sr));
        return ret.iterator();
      }

      @Override
      public String desc() {
        // Describes the function by the stack frame where this Throwable is created, which is this
        // desc method itself; the other getStackTrace()[0] desc methods here work the same way.
        return new Throwable("partition counter lambda").getStackTrace()[0].toString();
      }
    }, "perPartitionCount");

    // -1 means no limit; iterating also computes any pending ancestor stages first.
    Iterator<SplunkRecord> partitionCounts = countPd.iterator(-1);
    logger.info("retrieved records from dataset");

    long totalCount = 0;
    int numRecs = 0;
    while (partitionCounts.hasNext()) {
      SplunkRecord rec = partitionCounts.next();
      SearchResult sr = rec.getVal();
      // The count was stored as a long and autoboxed, hence the Long cast.
      long partitionCount = (Long)sr.getFieldValue(SearchResult.FieldMeta.newFieldMeta("partitionCount"));
      totalCount += partitionCount;
      numRecs++;
    }

    logger.info(String.format("number of partition counter records fetched: %d", numRecs));

    logger.info(String.format("total count %d, time taken: %d millis", totalCount, System.currentTimeMillis()-start));

    return totalCount;
  }

  /**
   * Streams every partition's records to the caller: one task per partition pushes chunks of up to
   * 100 records into a bounded queue, and the returned iterator drains that queue. A negative
   * limit means unlimited; reaching the limit sets stop so tasks quit at their next check. The
   * returned iterator's next requires a preceding hasNext that returned true.
   */
  protected Iterator<SplunkRecord> iterator(final long limit) {
    if (this.ancestor != null) {
      //make sure the ancestor stages are already computed
      this.ancestor.computeStage();
    }

    // An empty dataset yields an empty iterator without submitting any tasks.
    if (this.partitions.isEmpty()) {
      return new ArrayList<SplunkRecord>().iterator();
    }

    final long tempLimit;

    if (limit < 0) {
      tempLimit = Long.MAX_VALUE;
    } else {
      tempLimit = limit;
    }

    // Holds at most 1000 chunks, i.e. up to 100000 buffered records; producers that find it full
    // wait and retry.
    final LinkedBlockingDeque<ArrayList<SplunkRecord>> queue = new LinkedBlockingDeque<ArrayList<SplunkRecord>>(1000);

    final int numPars = this.partitions.size();
    logger.info(String.format("partitioned dataset iterator: will retrieve from dataset with %d partitions", numPars));

    Iterator<Partition> pars = this.partitions.iterator();

    List<Future<?>> parHdls = new ArrayList<Future<?>>();

    // Indices of partitions that have queued all their records, appended in completion order; the
    // consumer treats size reaching numPars as all producers done, and ordered mode reads its last
    // entry.
    final LinkedBlockingDeque<Integer> status = new LinkedBlockingDeque<Integer>();

    final int chunkSize = 100;
    int idx = 0;
    // Autoboxed Integer used only as the monitor for Utils.wait and Utils.notifyAll between
    // producer tasks and the consumer.
    final Object coord = 1;
    // One-element arrays let the anonymous classes share mutable flags: the consumer sets stop
    // once the limit is reached, and error holds a failure from any task.
    final boolean[] stop = new boolean[1];
    stop[0] = false;
    final Throwable[] error = new Throwable[1];

    logger.info(String.format("ordered fetch: %b", this.ordered));

    while (pars.hasNext()) {
      final Partition par = pars.next();
      final int parIdx = idx;

      Future<?> parHdl = this.computer.submit(new Runnable() {

        @Override
        public void run() {
          try {
            // Tasks that start after the limit is hit or after another task failed do nothing.
            if (stop[0]) return;
            if (error[0] != null) return;

            Iterator<SplunkRecord> srs = par.iterator();
            ArrayList<SplunkRecord> chunk = new ArrayList<SplunkRecord>(chunkSize);

            //in ordered mode, wait until the previous partition has been fully queued
            if (ordered) {
              if (parIdx > 0) {
                while (true) {
                  // Ordered tasks finish in index order, so the last status entry is the highest
                  // finished index; e.g. partition 3 proceeds once the last entry is 2 or more.
                  if (status.isEmpty() || status.peekLast().intValue() < parIdx-1) {
                    Utils.wait(coord, DEFAULT_WAIT);
                    if (stop[0]) return;
                    if (error[0] != null) return;
                  } else {
                    break;
                  }
                }
              }
            }

            while (srs.hasNext()) {                  
              SplunkRecord sr = srs.next();
              chunk.add(sr);

              // Full chunk: offer without blocking and, on a full queue, wait for the consumer to
              // free space, re-checking stop and error after each wait so the task exits once the
              // consumer stops or another task fails.
              if (chunk.size() >= chunkSize) {
                while (true) {
                  if (queue.offer(chunk)) {
                    break;
                  } else {
                    Utils.wait(coord, DEFAULT_WAIT);

                    if (stop[0]) return;

                    if (error[0] != null) return;
                  }
                }

                // Wakes the consumer, which may be waiting for data.
                Utils.notifyAll(coord);

                chunk = new ArrayList<SplunkRecord>(chunkSize);
              }
            }

            // Flush the final partial chunk; e.g. 250 records go out as 100, 100 and 50.
            if (!chunk.isEmpty()) {
              while (true) {
                if (queue.offer(chunk)) {
                  break;
                } else {
                  Utils.wait(coord, DEFAULT_WAIT);
                  if (stop[0]) return;
                  if (error[0] != null) return;
                }
              }
            }

            // Recorded only after every chunk of this partition is queued, which is what ordered
            // successors and the consumer's completion check rely on.
            status.offerLast(parIdx);
            Utils.notifyAll(coord);
          } catch (Throwable t) {
            logger.info(String.format("error retrieving records from partition: %d, in dataset: %s, reason: %s", parIdx, PartitionedDataset.this.name, t.getMessage()), t);
            // A failing task never adds to status, so the consumer learns of the failure only
            // through error.
            error[0] = t;

          }
        }
      });
      idx += 1;

      parHdls.add(parHdl);
    }

    Iterator<SplunkRecord> ret = new Iterator<SplunkRecord>() {
      Iterator<SplunkRecord> chunk;

      long remaining = tempLimit;

      @Override
      public boolean hasNext() {
        // A failure in any task reaches the caller as a RuntimeException wrapping it.
        if (error[0] != null) {
          logger.error(String.format("error occurred during partition executions: %s", error[0].getMessage()), error[0]);

          throw new RuntimeException(error[0]);
        }

        // Limit exhausted: also set stop so still-running producers quit.
        if (this.remaining == 0) {
          stop[0] = true;
          return false;
        }

        while (true) {
          if (this.chunk != null && this.chunk.hasNext()) {
            return true;
          }

          // Taking a chunk frees queue space, so producers waiting on a full queue are woken.
          if (!queue.isEmpty()) {
            this.chunk = queue.poll().iterator();
            Utils.notifyAll(coord);

            return true;
          }

          // Every partition has reported completion, so no further chunks can arrive.
          if (status.size() >= numPars) {
            break;
          } else {
            Utils.wait(coord, DEFAULT_WAIT);
            if (error[0] != null) {
              logger.error(String.format("error occurred during partition executions: %s", error[0].getMessage()), error[0]);
              throw new RuntimeException(error[0]);
            }
          }
        }

        // Re-check after completion: a producer may have queued its last chunk and reported done
        // between the isEmpty test and the status test above. Later calls go back through the loop
        // for any further chunks.
        if (!queue.isEmpty()) {
          this.chunk = queue.poll().iterator();
          return true;
        }

        return false;
      }

      @Override
      public SplunkRecord next() {
        // Requires a prior hasNext that returned true, since chunk is only set there.
        SplunkRecord sr = this.chunk.next();

        // Counts down from tempLimit; e.g. with limit 2 the second record sets stop.
        this.remaining--;
        if (this.remaining == 0) {
          stop[0] = true;
        }

        return sr;
      }
    };

    return ret;      
  }

  public int numPartitions() {
    return this.partitions.size();
  }

  public SplunkComputer computer() {
    return this.computer;
  }

  /**
   * Forces every partition to run in full and throws the records away. Used to materialise stages
   * whose mapped functions have side effects, such as writing temp data. Blocks until every task's
   * Future reports done, checking every 10 ms, and rethrows the failure of a task that failed.
   */
  public void execute() {
    Iterator<Partition> pars = this.partitions.iterator();

    ArrayList<Future<?>> parHdls = new ArrayList<Future<?>>();

    // Local monitor; tasks notify it on completion so the loop below wakes early instead of only
    // on the timeout.
    final Object coord = 0;

    while (pars.hasNext()) {
      final Partition partition = pars.next();

      Future<?> parHdl = this.computer.submit(new Runnable() {

        @Override
        public void run() {
          Iterator<SplunkRecord> srs = partition.iterator();
          while (srs.hasNext()) {
            srs.next();
          }

          synchronized(coord) {
            coord.notifyAll();
          }
        }
      });

      parHdls.add(parHdl);
    }

    Iterator<Future<?>> parHdlsIter = parHdls.iterator();

    while (parHdlsIter.hasNext()) {
      Future<?> parHdl = parHdlsIter.next();

      while (true) {
        synchronized(coord) {
          try {
            // The timed wait means a notify that fires before this thread starts waiting delays it
            // by at most one DEFAULT_WAIT.
            coord.wait(DEFAULT_WAIT);
          } catch (Throwable t) {
          }
        }

        // Futures are checked in submission order, so a later partition's failure surfaces only
        // after every earlier one is done; get wraps the task's exception in ExecutionException,
        // which is wrapped again here.
        if (parHdl.isDone()) {
          try {
            parHdl.get();
          } catch (Exception e) {
            throw new RuntimeException(e);
          }
          break;
        }
      }       
    }
  }

  /**
   * Runs stages from the root of the ancestor chain downward, so a stage's inputs exist before it
   * executes. Clearing isNewStage after execute makes each stage run at most once, while later
   * calls still walk the chain; if execute throws, the flag stays set and a later call retries.
   */
  public void computeStage() {
    if (this.ancestor != null) {
      //make sure the ancestor stages are already computed
      this.ancestor.computeStage();
    }

    if (this.isNewStage) {
      logger.info(String.format("will execute dataset: %s since it has been marked as new stage", this.name));

      long start = System.currentTimeMillis();

      this.execute();
      this.isNewStage = false;

      logger.info(String.format("dataset: %s executed and ready for next stage, time taken: %d millis", this.name, System.currentTimeMillis()-start));
    }    
  }

  /**
   * Collects up to count records into a list; a negative count returns all records, and 0 returns
   * an empty list after still submitting the tasks.
   */
  public List<SplunkRecord> retrieve(long count) {
    long start = System.currentTimeMillis();

    ArrayList<SplunkRecord> ret = new ArrayList<SplunkRecord>();

    Iterator<SplunkRecord> srs = iterator(count);

    while (srs.hasNext()) {
      ret.add(srs.next());
    }

    logger.info(String.format("partitioned dataset retrieve: time taken to retrieve records: %d millis", System.currentTimeMillis()-start));

    return ret;
  }

  public boolean isNewStage() {
    return this.isNewStage;
  }

  public boolean isOrdered() {
    return this.ordered;
  }

  /**
   * Runs a full count over every partition rather than stopping at the first record; a count of 0
   * means empty.
   */
  public boolean isEmpty() {
    long count = this.count();

    if (count > 0) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Renaming also replaces the uuid and re-tags the current partitions.
   */
  public void setName(String name) {
    this.name = name;

    setUuid();
  }

  /**
   * Splits into two stages: a new-stage dataset whose execution passes each partition's records to
   * temp on a matching holder, and a child whose partitions ignore their input and return the
   * holder's readFromTemp. The write stage is cleared after its first execute, so repeated reads
   * of the result go to the temp data.
   */
  public PartitionedDataset cache() {
    ArrayList<Partition> postCache = new ArrayList<Partition>();

    int numPars = this.partitions.size();

    for (int i=0; i<numPars; i++) {
      // Holder partitions whose own function yields no records; they are the temp target and
      // source below. They are never passed to a dataset constructor, so setUUID never re-tags
      // them.
      Partition par = new Partition(this.workDir, this.uuid, i, new MapPartitionFunction() {

        @Override
        public Iterator<SplunkRecord> call(int partitionId, Iterator<SplunkRecord> srs) {
          return new ArrayList<SplunkRecord>().iterator();
        }

        @Override
        public String desc() {
          return new Throwable("post temp holder lambda").getStackTrace()[0].toString();          
        }
      });
      postCache.add(par);
    }

    List<Partition> ret = new ArrayList<Partition>(this.partitions.size());

    for (int i=0; i<numPars; i++) {
      Partition par = this.partitions.get(i);
      final int tempParIdx = i;   

      Partition transformed = par.mapPartition(new MapPartitionFunction() {

        @Override
        public Iterator<SplunkRecord> call(int partitionId, Iterator<SplunkRecord> srs) {
          // The index is captured per loop iteration, so source partition i always writes to
          // holder i.
          Partition postCachePar = postCache.get(tempParIdx);
          postCachePar.temp(srs);
          return srs;
        }

        @Override
        public String desc() {
          return new Throwable("temping lambda").getStackTrace()[0].toString();
        }
      });

      ret.add(transformed);
    }

    // isNewStage true makes computeStage run this stage through execute before any descendant is
    // read.
    PartitionedDataset postCacheStage = new PartitionedDataset(this.workDir, this, this.computer, ret, String.format("%s_%s", this.name, "cacheTemped"), true, this.ordered);

    Iterator<Partition> pars = postCache.iterator();
    ret = new ArrayList<Partition>();

    int parIdx = 0; 
    while (pars.hasNext()) {
      final Partition cached = pars.next();

      Partition readFromTemp = new Partition(this.workDir, this.uuid, cached.partitionId(), 
          new MapPartitionFunction() {

        @Override
        public Iterator<SplunkRecord> call(int partitionId, Iterator<SplunkRecord> srs) {
          // Ignores its input and returns the records stored in the matching holder.
          return cached.readFromTemp();
        }

        @Override
        public String desc() {
          return new Throwable("temp reader lambda").getStackTrace()[0].toString();
        }
      });

      ret.add(readFromTemp);
      parIdx += 1;
    }

    // The write stage is the ancestor, so iterating the result first forces the temp write.
    PartitionedDataset ret2 = new PartitionedDataset(this.workDir, postCacheStage, this.computer, ret, String.format("%s_%s", this.name, "cachedReadFromTemp"), false, this.ordered);

    return ret2;
  }

  public String workDir() {
    return this.workDir;
  }

  public String name() {
    return this.name;
  }

  public boolean ordered() {
    return this.ordered;
  }

  public String uuid() {
    return this.uuid;
  }

  public PartitionedDataset ancestor() {
    return this.ancestor;
  }

  /**
   * Buffers one partition's records in memory, grouped by p.partition, then temps each group into
   * shuffleDest at that index. Each input record must be a SplunkKVRecord and each destination id
   * a valid index into shuffleDest. E.g. destinations 0, 1, 0 for records a, b, c give temp calls
   * with [a, c] and [b]; HashMap iteration order decides which goes first.
   */
  public void shuffle(Iterator<SplunkRecord> kvSrs, final List<Partition> shuffleDest, Partitioner p) {

    HashMap<Integer, ArrayList<SplunkRecord>> tempKvSrs = new HashMap<Integer, ArrayList<SplunkRecord>>();

    //partition 
    while (kvSrs.hasNext()) {
      SplunkKVRecord kvSr = (SplunkKVRecord)kvSrs.next();

      int destPartitionId = p.partition(kvSr);

      ArrayList<SplunkRecord> chunk = tempKvSrs.get(Integer.valueOf(destPartitionId));
      if (chunk == null) {
        chunk = new ArrayList<SplunkRecord>();
        tempKvSrs.put(Integer.valueOf(destPartitionId), chunk);
      }

      chunk.add(kvSr);
    }

    Iterator<Map.Entry<Integer, ArrayList<SplunkRecord>>> chunks = tempKvSrs.entrySet().iterator();
    while (chunks.hasNext()) {
      Map.Entry<Integer, ArrayList<SplunkRecord>> chunk = chunks.next();
      int destPartitionId = chunk.getKey().intValue();
      ArrayList<SplunkRecord> tempChunk = chunk.getValue();
      Partition partition = shuffleDest.get(destPartitionId);

      partition.temp(tempChunk.iterator());
    }

  }

  /**
   * Same two-stage scheme as cache: the write stage runs shuffle on each source partition and
   * emits nothing, and the read stage reads each holder back. There are as many destination
   * holders as source partitions, so p must return ids below that count. Both new datasets are
   * unordered.
   */
  public PartitionedDataset partitionBy(final Partitioner p) {
    //shuffle write
    ArrayList<Partition> postShuffle = new ArrayList<Partition>();

    final int numPars = this.partitions.size();

    for (int i=0; i<numPars; i++) {
      Partition par = new Partition(workDir(), uuid(), i, new MapPartitionFunction() {

        @Override
        public Iterator<SplunkRecord> call(int partitionId, Iterator<SplunkRecord> kvSrs) {
          return new ArrayList<SplunkRecord>().iterator();
        }

        @Override
        public String desc() {
          return Utils.toString(new Throwable("temp file holder lambda"));
        }
      });

      postShuffle.add(par);
    }

    Iterator<Partition> pars = this.partitions.iterator();    

    List<Partition> ret = new ArrayList<Partition>(this.partitions.size());

    int parIdx = 0;
    while (pars.hasNext()) {
      Partition source = pars.next();

      Partition shuffled = source.mapPartition(new MapPartitionFunction() {

        @Override
        public Iterator<SplunkRecord> call(int partitionId, Iterator<SplunkRecord> kvSrs) {
          // Every source partition writes into the same postShuffle holders, so a holder receives
          // one temp call from each source partition that sent it records.
          shuffle(kvSrs, postShuffle, p);
          // Emits nothing: this stage exists for its temp writes, which execute drives.
          return new ArrayList<SplunkRecord>().iterator();
        }

        @Override
        public String desc() {
          return new Throwable("temping lambda").getStackTrace()[0].toString();
        }
      });

      ret.add(shuffled);

      parIdx += 1;
    }

    PartitionedDataset postShuffleStage = new PartitionedDataset(workDir(), this, computer(), ret, String.format("%s_%s", this.name, "partitionedShuffleWritten"), true, false);

    pars = postShuffle.iterator();
    ret = new ArrayList<Partition>();

    parIdx = 0; 
    while (pars.hasNext()) {
      final Partition shuffled = pars.next();

      Partition readFromTemp = new Partition(workDir(), uuid(), shuffled.partitionId(), 
          new MapPartitionFunction() {

        @Override
        public Iterator<SplunkRecord> call(int partitionId, Iterator<SplunkRecord> kvSrs) {
          return shuffled.readFromTemp();
        }

        @Override
        public String desc() {
          return new Throwable("temp reader lambda").getStackTrace()[0].toString();
        }
      });

      ret.add(readFromTemp);
      parIdx += 1;
    }

    PartitionedDataset ret2 = new PartitionedDataset(workDir(), postShuffleStage, computer(), ret, String.format("%s_%s", this.name, "partitionedShuffledRead") , false, false);

    return ret2;
  }

  /**
   * Picks at most numPars-1 split records: duplicates by key are removed, the rest sorted by
   * comparator, and every bucketSize-th record becomes a boundary. E.g. 10 distinct keys and
   * numPars 3 give bucketSize 3 and boundaries at sorted positions 2 and 5; 2 distinct keys and
   * numPars 4 give bucketSize 1 and only 2 boundaries; numPars 1 gives none.
   */
  private static List<SplunkRecord> calculateRanges(Iterator<SplunkRecord> srs, final SplunkComparator comparator, int numPars) {
    //use hashing to eliminate duplicates
    HashMap<SearchResult, SplunkRecord> unique = new HashMap<SearchResult, SplunkRecord>();

    long count = 0;
    while (srs.hasNext()) {
      SplunkKVRecord sr = (SplunkKVRecord)srs.next();

      SearchResult key = sr.getKey();

      // A later record with an equal key replaces the earlier one, so one record per key survives.
      unique.put(key, sr);

      count += 1;
    }

    logger.info(String.format("calculate ranges: number of input srs: %d, number of distinct srs: %d", count, unique.size()));

    ArrayList<SplunkRecord> srsList = new ArrayList<SplunkRecord>();
    srsList.addAll(unique.values());

    Collections.sort(srsList, new Comparator<SplunkRecord>() {
      @Override
      public int compare(SplunkRecord lhs, SplunkRecord rhs) {
        return comparator.compare(lhs, rhs);
      }
    });

    double sampleLen = srsList.size();
    int bucketSize = (int)Math.floor(sampleLen/numPars);

    // Covers fewer distinct keys than partitions, where the floor would give 0.
    bucketSize = Math.max(1, bucketSize);

    ArrayList<SplunkRecord> ranges = new ArrayList<SplunkRecord>();

    int bucketCounter = 0;
    for (int i=0; i<sampleLen && ranges.size() < numPars-1; i++) {
      SplunkRecord sr = srsList.get(i);

      if (bucketCounter == bucketSize - 1) {
        ranges.add(sr);
        bucketCounter = 0;

        if (ranges.size() == numPars-1) {
          break;
        }
      } else {
        bucketCounter++;
      }
    }

    logger.info(String.format("calculate ranges: unique srses: %d, bucket size: %d, number of ranges: %d", (int)sampleLen, bucketSize, ranges.size()));

    if (logger.isDebugEnabled()) {
      logger.info(String.format("range values: %s", ranges.toString()));
    }

    return ranges;
  }

  /**
   * When preReduceShuffled is false, first reduces each partition locally, hash-shuffles into as
   * many partitions as this dataset has, then reduces each shuffled partition again; when true,
   * only that final per-partition reduce runs on this dataset as is. Result names use the name
   * argument, not this dataset's name.
   */
  public PartitionedDataset reduceByKey(SplunkReducer reducer, String name, boolean preReduceShuffled) {
    PartitionedDataset preReducedAndShuffled = this;

    if (!preReduceShuffled) {
      logger.info(String.format("partitioned dataset reduce by key: will pre-reduce and then shuffle since the dataset is not pre-processed: %s", this.name()));

      //Execute pre-shuffle reduce (the combiner scheme)
      Iterator<Partition> pars = this.partitions.iterator();    
      List<Partition> ret = new ArrayList<Partition>(this.partitions.size());

      while (pars.hasNext()) {
        Partition source = pars.next();

        Partition partialReduced = source.reduceByKey(reducer);
        ret.add(partialReduced);
      }

      PartitionedDataset partiallyReducedDataset = new PartitionedDataset(workDir(), this, computer(), ret, String.format("%s_%s", name, "preshuffleReduced"), false, false);

      //shuffle dataset
      preReducedAndShuffled = partiallyReducedDataset.partitionBy(new HashPartitioner(partitions.size()));
    }

    //execute post shuffle reduce
    Iterator<Partition> pars = preReducedAndShuffled.partitions.iterator();    
    List<Partition> ret = new ArrayList<Partition>();

    while (pars.hasNext()) {
      Partition shuffledPar = pars.next();
      Partition finalReduce = shuffledPar.reduceByKey(reducer);
      ret.add(finalReduce);
    }

    // Chained to the shuffled dataset, or to this one when no shuffle ran.
    return new PartitionedDataset(workDir(), preReducedAndShuffled, computer(), ret, String.format("%s_%s", name, "postShuffleReduced"), false, false);    
  }

  /**
   * The result owns the partitions of the given datasets only, not this dataset's own. It has no
   * ancestor, so the stages of those datasets are computed here first.
   */
  public PartitionedDataset union(List<PartitionedDataset> toBeUnionedPds) {
  //collect the partitions of all given datasets
    List<Partition> toBeUnionedPartitions = new  ArrayList<Partition>();
    for (int i=0; i<toBeUnionedPds.size(); i++)
    {
      toBeUnionedPds.get(i).computeStage();
      toBeUnionedPartitions.addAll(toBeUnionedPds.get(i).partitions());
    }
    
    // The constructor calls setUUID with the union's uuid on the very Partition objects the source
    // datasets hold, so the sources' partitions carry the new tag too.
    PartitionedDataset partitionedDataset = 
      new PartitionedDataset(workDir(), null, computer(), toBeUnionedPartitions, String.format("%s_%s", name, "unioned"), false, false);

    return partitionedDataset;
  }
  
  /**
   * Defaults to DEFAULT_SORT_SAMPLE_PER_PARTITION; a non-blank DFS_SORT_SAMPLE_PER_PARTITION
   * environment value overrides it. Parsing uses the untrimmed string, so a value with surrounding
   * spaces such as " 500" fails to parse, logs a warning and keeps the default.
   */
  private static long getSortSampleSizePerPartition() {
    long sample = DEFAULT_SORT_SAMPLE_PER_PARTITION;

    String sampleStr = System.getenv("DFS_SORT_SAMPLE_PER_PARTITION"); 

    if (sampleStr != null && !sampleStr.trim().isEmpty()) {
      try {
        sample = Long.valueOf(sampleStr);
      } catch (Throwable t) {
        logger.warn(String.format("could not parse sort sample size per partition: %s to long", sampleStr));
      }
    }

    logger.info(String.format("sort sample records per partition: %d", sample));

    return sample;
  }

  /**
   * Wraps each partition's records in a one-record lookahead iterator and returns an unordered
   * child named from the given name plus _sampled.
   */
  public PartitionedDataset sample(long numRecs, String name) {
    ArrayList<Partition> ret = new ArrayList<Partition>();

    Iterator<Partition> ipars = partitions().iterator();

    final long tempNumRecs = numRecs; 

    while (ipars.hasNext()) {
      Partition par = ipars.next();

      Partition samplePar = par.mapPartition(new MapPartitionFunction() {

        @Override
        public Iterator<SplunkRecord> call(int partitionId, final Iterator<SplunkRecord> srs) {          
          Iterator<SplunkRecord> ret =  new Iterator<SplunkRecord>() {
            int count = 0;
            final long numRecs = tempNumRecs;
            SplunkRecord sr;

            @Override
            public boolean hasNext() {
              // hasNext buffers one record in sr and next hands it over and clears it, so repeated
              // hasNext calls consume nothing extra; next without a prior true hasNext returns
              // null.
              if (sr != null) {
                return true;
              }

              if (count >= numRecs) {
                return false;
              }

              if (srs.hasNext()) {
                sr = srs.next();
                return true;
              }

              return false;
            }

            @Override
            public SplunkRecord next() {
              SplunkRecord ret = sr;
              sr = null;
              return ret;
            }
          };

          return ret;
        }

        @Override
        public String desc() {
          return Utils.toString(new Throwable("sampler lambda"));
        }
      });

      ret.add(samplePar);
    }

    return new PartitionedDataset(this.workDir(), this, computer(), ret, String.format("%s_%s", name, "sampled"), false, false);
  }

  /**
   * Sorts in steps: cache this dataset, read a sample of the cached records, derive up to
   * numPars-1 range boundaries, shuffle the cached data with a RangePartitioner, then sort each
   * resulting partition in memory. The output is marked ordered, so iterator emits partition 0 in
   * full, then partition 1, and so on.
   */
  public PartitionedDataset sortByKey(final SplunkComparator comparator, 
      String name) {
    //compute samples
    PartitionedDataset cached = cache();
    // Both the sampling and the partitionBy below read from the cache, so the cache's write stage
    // runs once for both.
    PartitionedDataset sampledDataset = cached.sample(getSortSampleSizePerPartition(), "sortSampled");

    long start = System.currentTimeMillis();

    // Reading the sample runs the cache write stage first, since it is an ancestor.
    Iterator<SplunkRecord> sampleSrs = sampledDataset.iterator(-1);

    logger.info(String.format("partitioned dataset: sort by key: time to sample dataset: %s, %d millis", name, (System.currentTimeMillis()-start)));

    //calculate ranges
    List<SplunkRecord> ranges = calculateRanges(sampleSrs, comparator, this.partitions.size());

    //partition 
    RangePartitioner p = new RangePartitioner(comparator, ranges);

    // The holder count equals cached's partition count, which equals this dataset's, matching the
    // numPars given to calculateRanges.
    PartitionedDataset shuffledDataset = cached.partitionBy(p);

    //sort within partitions
    PartitionedDataset sortedPerPartitionDataset = shuffledDataset.mapPartitions(new MapPartitionFunction() {
      @Override
      public Iterator<SplunkRecord> call(int partitionId, Iterator<SplunkRecord> kvSrs) {
        ArrayList<SplunkRecord> ret = new ArrayList<SplunkRecord>();

        while (kvSrs.hasNext()) {
          ret.add(kvSrs.next());
        }

        Collections.sort(ret, new Comparator<SplunkRecord>() {
          @Override
          public int compare(SplunkRecord lhs, SplunkRecord rhs) {
            return comparator.compare(lhs, rhs);
          }              
        });

        return ret.iterator();
      }

      @Override
      public String desc() {
        return new Throwable("sort within partition lambda").getStackTrace()[0].toString();
      }
    }, String.format("%s_%s", name, "sortedWithinPartitions"), true);    

    return sortedPerPartitionDataset;
  }
}
