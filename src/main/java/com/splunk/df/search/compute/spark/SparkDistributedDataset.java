/*
 * Runs the search engine's dataset operations on Apache Spark. Each instance wraps one JavaRDD of
 * SearchResult records together with the Spark context, the engine, an execution context, a
 * secondary dataset, a field extraction hint, a record number, the fields the data was last
 * reduced by, and an ordered flag. Operations such as map, explode, filter, reduce, sort, dedup,
 * join, union, limit, last and reverse build new Spark lineage in static helpers and usually wrap
 * it in a fresh instance. Nothing runs until an action such as count, take or collect is called.
 * Sort, limit and last pull the chosen records to the driver with take and spread them back out,
 * often into a single partition. Reduce, dedup and join key each record by a SearchResult built
 * from its field values, and they size partitions from execution hints in the context and from
 * environment variables.
 */
package com.splunk.df.search.compute.spark;

import com.google.common.collect.ImmutableList;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.Expression;
import com.splunk.commons.ast.nodes.IOrdering;
import com.splunk.commons.ast.nodes.commands.DedupCommand;
import com.splunk.commons.ast.nodes.commands.FieldProperties;
import com.splunk.commons.ast.nodes.commands.JoinCommand;
import com.splunk.commons.ast.nodes.commands.JoinCondition;
import com.splunk.commons.ast.nodes.commands.RdInCommand;
import com.splunk.commons.ast.nodes.commands.SortCommand;
import com.splunk.commons.ast.nodes.commands.UnionCommand;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.FieldType;
import com.splunk.commons.ast.nodes.expressions.JoinType;
import com.splunk.commons.ast.nodes.expressions.SortNode;
import com.splunk.commons.ast.nodes.expressions.SortOrder;
import com.splunk.df.search.compute.Actor;
import com.splunk.df.search.compute.ComputeEngine;
import com.splunk.df.search.compute.ComputeEngineConstants;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.DistributedMetrics;
import com.splunk.df.search.compute.ExecutionHints;
import com.splunk.df.search.compute.Exploder;
import com.splunk.df.search.compute.Filter;
import com.splunk.df.search.compute.MapPartitioner;
import com.splunk.df.search.compute.Mapper;
import com.splunk.df.search.compute.Reducer;
import com.splunk.df.search.compute.Reporter;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResult.FieldMeta;
import com.splunk.df.search.compute.SearchResult.SRHashMap;
import com.splunk.df.search.compute.SearchResultComparator;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.SearchResultFactory.NullField;
import com.splunk.df.search.compute.SearchResultFactory.TimeField;
import com.splunk.df.search.compute.objects.SearchObject;
import com.splunk.df.search.compute.objects._Long;
import com.splunk.df.search.compute.sdk.Pair;
import com.splunk.df.search.compute.transformers.FieldExtractor.ExtractionHint;
import com.splunk.df.util.PrimeUtils;
import com.splunk.df.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

import org.apache.ivy.util.StringUtils;
import org.apache.log4j.Logger;
import org.apache.spark.HashPartitioner;
import org.apache.spark.Partitioner;
import org.apache.spark.api.java.JavaFutureAction;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.Optional;
import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.api.java.function.PairFlatMapFunction;
import org.apache.spark.api.java.function.PairFunction;
import org.apache.spark.api.java.function.VoidFunction;
import org.apache.spark.broadcast.Broadcast;
import org.apache.spark.storage.StorageLevel;
import org.jetbrains.annotations.NotNull;

import scala.Tuple2;
import scala.Tuple4;

/**
 * Implementing ComputeEngineConstants lets the code name constants such as SEED_VALUE_KEY,
 * EMPTY_STRING_FIELD and the default limits without qualifying them.
 */
public class SparkDistributedDataset implements DistributedDataset, ComputeEngineConstants {
  static final Logger logger = Logger.getLogger(SparkDistributedDataset.class);

  /**
   * The wrapped records. The main constructor rejects null, and the short constructors use an
   * empty RDD, so every instance method can call into it directly.
   */
  private final JavaRDD<SearchResult> srRdd;
  private final JavaSparkContext jsc;
  private final ExtractionHint fieldExtractionHint;
  /**
   * Set by reduce and dedup to the fields the records were grouped by. The join compares it with
   * its clause fields to decide whether the costly key statistics can be skipped.
   */
  private final HashSet<FieldMeta> reducedByFields;
  /**
   * Starts at -1 and is passed from dataset to dataset unchanged. Limit, last and dedup replace it
   * with their own record count, and union and empty reset it to -1.
   */
  private long n = -1;
  /**
   * Secondary dataset, carried along unchanged by most operations. A join builds a new one from
   * its left input's secondary dataset, and a union takes the one from its first input.
   */
  private final DistributedDataset sridd;
  private final ComputeEngine engine;
  /**
   * Left non-final so that setContext can swap it. Methods read "sid", "execution.hints",
   * "numCores", "numfields" and limits.conf keys from it.
   */
  private ComputeEngineContext ctx;
  /**
   * True only on results of _sort, plus any instance built with that value passed through. _limit
   * reads it to decide whether to keep the taken records in one partition.
   */
  private final boolean ordered;

  /**
   * Stores the arguments as given. The reducedByFields set is held by reference, so datasets
   * derived from this one share the same set object.
   */
  public SparkDistributedDataset(ComputeEngine engine, ComputeEngineContext ctx, JavaSparkContext jsc,
      JavaRDD<SearchResult> srRdd, DistributedDataset sridd, ExtractionHint fieldExtractionHint, long n,
      HashSet<FieldMeta> reducedByFields, boolean ordered) {
    this.engine = engine;
    this.ctx = ctx;
    if (srRdd == null) {
      logger.error("srRdd cannot be null");
      throw new IllegalArgumentException("sr rdd cannot be null");
    }
    this.srRdd = srRdd;
    this.sridd = sridd;
    this.jsc = jsc;
    this.fieldExtractionHint = fieldExtractionHint;
    this.n = n;
    this.reducedByFields = reducedByFields;
    this.ordered = ordered;
  }

  private JavaRDD<SearchResult> getSrRdd() {
    return srRdd;
  }

  /**
   * Builds an empty, unordered dataset with no secondary dataset and an empty reduced-by set. n
   * keeps its -1 initializer.
   */
  public SparkDistributedDataset(ComputeEngine engine, ComputeEngineContext ctx, JavaSparkContext jsc) {
    this.engine = engine;
    this.srRdd = jsc.emptyRDD();
    this.jsc = jsc;
    this.sridd = null;
    this.reducedByFields = new HashSet<FieldMeta>();
    this.fieldExtractionHint = ExtractionHint.NOT_PRECOMPUTED;
    this.ctx = ctx;
    this.ordered = false;
  }

  /**
   * Passes a null engine. Every engine.setCurrentJobDescription call in this class is guarded for
   * that case, so Spark jobs then run without descriptions.
   */
  public SparkDistributedDataset(ComputeEngineContext ctx, JavaSparkContext jsc) {
    this(null, ctx, jsc);
  }

  public String toString() {
    // Returns Spark's lineage description of the RDD and starts no job.
    return srRdd.toDebugString();
  }

  @Override
  public Iterator<SearchResult> retrieve() {
    // collect runs a job and copies every record into driver memory, so this suits only datasets
    // already cut down by limit or sort.
    final Iterator<SearchResult> local_iter = srRdd.collect().iterator();
    return local_iter;
  }

  @Override
  public DistributedDataset transform(final Mapper mapper) {
    // The mapper's own extraction hint replaces the current one, since mapping can change which
    // fields are present.
    return _map(engine, ctx, jsc, srRdd, sridd, mapper, n, reducedByFields, ordered);
  }

  private static DistributedDataset _map(ComputeEngine engine, ComputeEngineContext ctx, JavaSparkContext jsc,
      JavaRDD<SearchResult> srRdd, DistributedDataset sridd, final Mapper mapper, long n,
      HashSet<FieldMeta> reducedByFields, boolean ordered) {
    // Lazy one-to-one map. Partitioning and order within partitions carry over, so the ordered
    // flag is passed on unchanged.
    JavaRDD<SearchResult> ret = srRdd.map(new Function<SearchResult, SearchResult>() {
      private static final long serialVersionUID = 1L;

      @Override
      public SearchResult call(SearchResult sr) throws Exception {
        return mapper.map(sr);
      }
    });
    return new SparkDistributedDataset(engine, ctx, jsc, ret, sridd, mapper.fieldExtractionHint(), n, reducedByFields,
        ordered);
  }

  /*
   * if the environment variable is set to false then the dataset is not sorted
   * and filtered according to the by fields and the final count prior to the
   * shuffle.
   */
  private static boolean shouldSortFilterPriorToShuffle() {
    // Reads DFS_SORT_FILTER_PRIOR_SHUFFLE once per call. A missing or blank value keeps the
    // default true. Any other value except "true" (in any letter case) turns the pre-shuffle trim
    // off, because Boolean.parseBoolean returns false and does not throw.
    boolean doit = true;
    String doitStr = System.getenv("DFS_SORT_FILTER_PRIOR_SHUFFLE");
    boolean setViaEnvvar = false;
    if (doitStr != null && !doitStr.trim().isEmpty()) {
      try {
        doit = Boolean.parseBoolean(doitStr);
        setViaEnvvar = true;
      } catch (Throwable t) {
        logger.warn(String.format("could not parse should sort filter before shuffle to boolean: %s", doitStr));
      }
    }
    logger.info(String.format("should sort filter prior to shuffle set to: %b, via envvar: %b", doit, setViaEnvvar));
    return doit;
  }

  /**
   * Sorts by key records derived from the ordering fields. With a positive record count it keeps
   * only the top count of each partition before a global sort, then takes that many to the driver
   * and spreads them back into one partition. With no count it sorts the whole dataset globally.
   * The result is always marked ordered.
   */
  private static DistributedDataset _sort(ComputeEngine engine, ComputeEngineContext ctx, JavaSparkContext jsc,
      JavaRDD<SearchResult> srRdd, DistributedDataset sridd, final SortCommand sortCmd,
      final List<IOrdering> orderingFields, ExtractionHint fieldExtractionHint, long n,
      HashSet<FieldMeta> reducedByFields, int headImposedLimit) {
    // Key field metadata comes from orderingFields while the orderings come from the command.
    // sort(SortCommand) passes sortCmd.getBy() for both, so index i refers to the same field in
    // each list.
    List<IOrdering> fields = orderingFields;
    final List<FieldMeta> fieldsMeta = new ArrayList<FieldMeta>();
    for (IOrdering o : fields) {
      fieldsMeta.add(FieldMeta.newFieldMeta(o.getField().getFieldName()));
    }
    long count = 0;
    if (sortCmd != null) {
      fields = sortCmd.getBy();
      count = sortCmd.getCount();
    }
    // headImposedLimit only tightens the count. For example, a sort count of 0 with head 10 gives
    // 10, a sort count of 100 with head 10 gives 10, and a sort count of 5 with head 10 stays 5.
    if (headImposedLimit > 0) {
      long tempCount = count;
      if (count == 0) {
        count = headImposedLimit;
      } else {
        count = Math.min(count, headImposedLimit);
      }
      logger.info(String.format("sdd sort: count updated from: %d to head imposed limit: %d", tempCount, count));
    }
    logger.info(String.format("Sort by fields: %s", Utils.printByFields(orderingFields)));
    // Read once on the driver. The key-building closure captures it, so every executor uses the
    // same upper bound.
    final int maxSeed = (int) Utils.getMaxSortSeed();
    logger.info(String.format("will use max sort seed: %d", maxSeed));
    final List<IOrdering> tempFields = fields;
    // A full sort with no record limit may gather a sparse or oversized dataset. This branch
    // counts the records and, if the partitions are too thin, coalesces them before the global
    // sort.
    if (count == 0 && ctx.hasContext("execution.hints")) {
      // the dataset extent could be too large and so we will need to repartition by
      // an optimal value
      ExecutionHints hints = (ExecutionHints) ctx.get("execution.hints");
      // With no reduced-by fields, two fields are assumed for the hint's partition sizing.
      int numFields = 2;
      if (!reducedByFields.isEmpty()) {
        numFields = reducedByFields.size();
      }
      // Disk persistence keeps the count below from being computed again when the sort later reads
      // the same RDD.
      srRdd = srRdd.persist(StorageLevel.DISK_ONLY());
      if (engine != null)
        engine.setCurrentJobDescription(String.format(
            "counting input dataset before sorting using by fields: %s since all records considered",
            Utils.printByFields(orderingFields)));
      long numRecs = srRdd.count();
      int requiredPars = hints.defaultPartitionCount(numRecs, numFields);
      int currPars = srRdd.getNumPartitions();
      // Coalescing happens only for a sparse dataset. The target is first raised to the core
      // count, so a full sort never has fewer partitions than cores. coalesce(…, false) merges
      // partitions without a shuffle.
      if (Utils.isSparseDataset(currPars, requiredPars)) {
        if (ctx.hasContext("numCores")) {
          int dfcNumCores = (int) ctx.get("numCores");
          requiredPars = Math.max(dfcNumCores, requiredPars);
        }
        if (requiredPars < currPars) {
          srRdd = srRdd.coalesce(requiredPars, false);
          logger.info(String.format(
              "coalescing the input rdd from: %d pars to: %d pars "
                  + "since rdd is too sparse which can slow down ordered retrieval of records to search head",
              currPars, requiredPars));
        }
      }
    }
    if (engine != null)
      engine.setCurrentJobDescription(
          String.format("preparing dataset before sorting using by fields: %s", Utils.printByFields(orderingFields)));
    // Each record becomes a key holding only its ordering field values, with the full record as
    // the value. Sorting and partitioning then touch only the key.
    JavaPairRDD<SearchResult, SearchResult> srPairRdd = srRdd
        .mapToPair(new PairFunction<SearchResult, SearchResult, SearchResult>() {
          private static final long serialVersionUID = 1L;

          @Override
          public Tuple2<SearchResult, SearchResult> call(SearchResult sr) throws Exception {
            int len = tempFields.size();
            FieldMeta[] fieldNames = new FieldMeta[len];
            Object[] fieldValues = new Object[len];
            SRHashMap<FieldMeta, Object> key = new SRHashMap<FieldMeta, Object>(len * 2);

            final List<IOrdering> _fields = tempFields;

            for (int i = 0; i < len; i++) {
              IOrdering field = _fields.get(i);
              FieldMeta fieldName = fieldsMeta.get(i);
              Object val = sr.getFieldValue(fieldName);
              // A missing field gets a NullField placeholder, so the key always has one value per
              // ordering field and the comparator never sees null.
              if (val == null) {
                val = new NullField(false);
              }

              FieldType fieldType = field.getFieldType();
              // Converts the value to the type declared on the ordering, so for example numeric
              // strings compare as numbers when the ordering asks for a numeric type.
              val = SearchResultFactory.getInstance().convertValue(val, fieldType);

              key.put(fieldName, val);

              fieldNames[i] = fieldName;
              fieldValues[i] = val;
            }
            SearchResult keySr = SearchResultFactory.getInstance().createSearchResult(key, fieldNames, fieldValues);
            // Only when the configured max seed is positive does each key get a random seed in [0,
            // maxSeed) through setSeed.
            if (maxSeed > 0) {
              keySr.setSeed(new Random().nextInt(maxSeed));
            }
            return new Tuple2<SearchResult, SearchResult>(keySr, sr);
          }
        });

    final long finalCount = count;
    SearchResultComparator comp = new SearchResultComparator(fields);
    JavaPairRDD<SearchResult, SearchResult> sortedSrPairRdd;

    // Any record in the global top N is also in the top N of its own partition, so trimming each
    // partition to N before the final sort keeps the result the same while moving far fewer
    // records. For example, 50 partitions and N = 10 leave at most 500 keys for the global sort.
    if (finalCount > 0) {
      logger.info(String.format(
          "sdd sort: will sort within all partitions first and remove records"
              + " which are below %d and different",
          finalCount));
      // each partition is sorted and cut to the requested count first, only the
      // remaining records are sorted globally
      int numPars = srPairRdd.getNumPartitions();

      // boost the number of partitions when sorting the output of a join
      if (sortCmd.getSource() != null && (sortCmd.getSource() instanceof JoinCommand)) {
        double boost = Utils.getPartitionBoostPostJoin();
        boost = Math.max(1.0d, boost);
        numPars = (int) (numPars * boost);
        numPars = Math.max(numPars, 1);
        logger.info(String.format("setting partitions to: %d for per partition sort since post join", numPars));
      }

      logger.info(String.format("sdd sort: partitioning input dataset to: %d partitions before per partition sort",
          numPars));
      if (engine != null)
        engine.setCurrentJobDescription(
            String.format("repartitioning and sorting within partitions: %s", Utils.printByFields(orderingFields)));
      // Optional first trim before the shuffle. Each input partition is sorted in memory and cut
      // to finalCount, so the shuffle carries at most finalCount records per input partition.
      if (shouldSortFilterPriorToShuffle()) {
        srPairRdd = srPairRdd.mapPartitionsToPair(
            new PairFlatMapFunction<Iterator<Tuple2<SearchResult, SearchResult>>, SearchResult, SearchResult>() {
              private static final long serialVersionUID = 1L;

              @Override
              public Iterator<Tuple2<SearchResult, SearchResult>> call(
                  Iterator<Tuple2<SearchResult, SearchResult>> kvSrs) throws Exception {
                ArrayList<SearchResult> keySrs = new ArrayList<SearchResult>();
                while (kvSrs.hasNext()) {
                  Tuple2<SearchResult, SearchResult> kvSr = kvSrs.next();
                  SearchResult keySr = kvSr._1();
                  SearchResult valSr = kvSr._2();
                  // The value record rides on its key as a tag so that a plain list of keys can be
                  // sorted with the comparator. The pairs are rebuilt afterwards from the tags.
                  keySr.tagObject(valSr);
                  keySrs.add(keySr);
                }
                Collections.sort(keySrs, comp);
                // Lazy iterator over the sorted keys. It stops after finalCount pairs or when the
                // list runs out, and it clears each tag as it rebuilds the pair.
                Iterator<Tuple2<SearchResult, SearchResult>> filteredKvSrsIter = new Iterator<Tuple2<SearchResult, SearchResult>>() {

                  Iterator<SearchResult> kvSrsIter = keySrs.iterator();
                  Tuple2<SearchResult, SearchResult> kvSr = null;
                  long count = finalCount;

                  @Override
                  public boolean hasNext() {
                    if (kvSr != null) {
                      return true;
                    }
                    if (kvSrsIter.hasNext() == false) {
                      return false;
                    }
                    // count drops by one on each next(), so hasNext turns false once finalCount
                    // pairs have been handed out, even when more keys remain.
                    if (count <= 0) {
                      return false;
                    }
                    SearchResult keySr = kvSrsIter.next();
                    SearchResult valSr = (SearchResult) keySr.getTaggedObject();
                    keySr.unsetTag();
                    kvSr = new Tuple2<SearchResult, SearchResult>(keySr, valSr);
                    return true;
                  }

                  @Override
                  public Tuple2<SearchResult, SearchResult> next() {
                    Tuple2<SearchResult, SearchResult> ret = kvSr;
                    kvSr = null;
                    count--;
                    return ret;
                  }

                };
                return filteredKvSrsIter;
              }
            }, true);
      }

      // Hash-partitions by key and sorts inside each partition during the shuffle itself. The
      // following step can then take each partition's prefix as its local top N.
      sortedSrPairRdd = srPairRdd.repartitionAndSortWithinPartitions(new HashPartitioner(numPars), comp);

      if (engine != null)
        engine.setCurrentJobDescription(String.format("taking top %d records from each partition: %s", finalCount,
            Utils.printByFields(orderingFields)));
      // Keeps the first finalCount pairs of each already sorted partition.
      sortedSrPairRdd = sortedSrPairRdd.mapPartitionsToPair(
          new PairFlatMapFunction<Iterator<Tuple2<SearchResult, SearchResult>>, SearchResult, SearchResult>() {
            private static final long serialVersionUID = 1L;

            @Override
            public Iterator<Tuple2<SearchResult, SearchResult>> call(Iterator<Tuple2<SearchResult, SearchResult>> srKvs)
                throws Exception {
              LinkedList<Tuple2<SearchResult, SearchResult>> filteredRecs = new LinkedList<Tuple2<SearchResult, SearchResult>>();
              long counter = 0;
              while (srKvs.hasNext()) {
                Tuple2<SearchResult, SearchResult> srKv = srKvs.next();
                counter++;
                if (counter > finalCount) {
                  break;
                }
                filteredRecs.add(srKv);
              }
              // will drain the rest from the iterator
              while (srKvs.hasNext()) {
                srKvs.next();
              }
              return filteredRecs.iterator();
            }
          }, true);
      if (engine != null)
        engine.setCurrentJobDescription(String.format("global sort based on top %d records in each partition: %s",
            finalCount, Utils.printByFields(orderingFields)));
      // Global sort over at most finalCount records per partition. This gives the correct overall
      // top N in order.
      sortedSrPairRdd = sortedSrPairRdd.sortByKey(comp);
    } else {
      // global sort
      if (engine != null)
        engine.setCurrentJobDescription(
            String.format("global sort with by fields: %s", Utils.printByFields(orderingFields)));
      logger.info(String.format("sdd sort: sorting the whole dataset since sort output is: %d, number of partitions: %d",
          finalCount, srPairRdd.getNumPartitions()));
      sortedSrPairRdd = srPairRdd.sortByKey(comp);
    }
    // Drops the keys and keeps the original records in sorted order.
    srRdd = sortedSrPairRdd.map(new Function<Tuple2<SearchResult, SearchResult>, SearchResult>() {
      private static final long serialVersionUID = 1L;

      @Override
      public SearchResult call(Tuple2<SearchResult, SearchResult> pair) throws Exception {
        return pair._2();
      }
    });
    // The count is capped by the configured maximum record limit. The top records are pulled to
    // the driver with take and put back as one partition, so their order survives. For example, a
    // count of 20 returns the first 20 sorted records in a single partition.
    if (count > 0) {
      count = Math.min(Utils.getMaxLimitRecords(), count);
      logger.info(String.format(
          "sort has been invoked with record limits: %d,"
              + " hence dag: %s ------> would be executed to retrieve the required records",
          count, srRdd.toDebugString()));
      if (engine != null)
        engine.setCurrentJobDescription(String.format("retrieving top %d sorted records", count));
      List<SearchResult> srs = srRdd.take((int) count);
      srRdd = jsc.parallelize(srs, 1);
      logger.info(String.format("Curtailed sort to: %d records and distributed back to workers", count));
    }
    // Marked ordered so that a later limit keeps the records in one partition instead of spreading
    // them out.
    return new SparkDistributedDataset(engine, ctx, jsc, srRdd, sridd, fieldExtractionHint, n, reducedByFields, true);
  }

  private JavaSparkContext getJavaSparkContext() {
    return jsc;
  }

  @Override
  public DistributedDataset sort(List<IOrdering> fields) {
    // No command and a head limit of -1 mean a count of 0, so this always takes the full global
    // sort path.
    return _sort(engine, ctx, jsc, srRdd, sridd, null, fields, fieldExtractionHint, n, reducedByFields, -1);
  }

  @Override
  public DistributedDataset sort(SortCommand sortCmd, int headImposedLimit) {
    return _sort(engine, ctx, jsc, srRdd, sridd, sortCmd, sortCmd.getBy(), fieldExtractionHint, n, reducedByFields,
        headImposedLimit);
  }

  @Override
  public DistributedDataset transform(final Exploder exploder) {
    // One record can become zero or more records, so the result is marked unordered.
    return _explode(engine, ctx, jsc, srRdd, sridd, exploder, n, reducedByFields);
  }

  private static DistributedDataset _explode(ComputeEngine engine, ComputeEngineContext ctx, JavaSparkContext jsc,
      JavaRDD<SearchResult> srRdd, DistributedDataset sridd, final Exploder exploder, long n,
      HashSet<FieldMeta> reducedByFields) {
    JavaRDD<SearchResult> ret = srRdd.flatMap(new FlatMapFunction<SearchResult, SearchResult>() {
      private static final long serialVersionUID = 1L;

      @Override
      public Iterator<SearchResult> call(SearchResult event) throws Exception {
        return exploder.explode(event);
      }
    });
    return new SparkDistributedDataset(engine, ctx, jsc, ret, sridd, exploder.fieldExtractionHint(), n,
        reducedByFields, false);
  }

  @Override
  public long count() {
    // Runs a Spark job on every call, because the count is not cached.
    return srRdd.count();
  }

  @Override
  public DistributedDataset cacheMem() {
    // Spark's cache() keeps partitions in memory once the first action computes them. The returned
    // wrapper shares the same RDD object.
    JavaRDD<SearchResult> ret = srRdd.cache();
    return new SparkDistributedDataset(engine, ctx, jsc, ret, sridd, fieldExtractionHint, n, reducedByFields, ordered);
  }

  @Override
  public DistributedDataset cacheDisk() {
    // Leaves an RDD that already has any storage level untouched and returns this same instance,
    // because Spark does not allow the level of a persisted RDD to be changed.
    if (srRdd.getStorageLevel().equals(StorageLevel.NONE()) == false) {
      logger.warn(String.format("storage level set hence not enforcing another storage level"));
      return this;
    }
    // StorageLevel.apply(useDisk, useMemory, deserialized, replication): disk only, deserialized,
    // one replica.
    JavaRDD<SearchResult> ret = srRdd.persist(StorageLevel.apply(true, false, true, 1));
    return new SparkDistributedDataset(engine, ctx, jsc, ret, sridd, fieldExtractionHint, n, reducedByFields, ordered);
  }

  private static long getHandleException(JavaFutureAction<Long> hdl) {
    try {
      long val = hdl.get();
      return val;
    } catch (Throwable t) {
      throw new RuntimeException(t);
    }
  }

  private static int getMaxParSizeBoost() {
    // A DFS_MAX_PARTITION_SIZE_BOOST value that is not an integer is logged and ignored, and the
    // default boost is kept.
    int boost = DEFAULT_MAX_PARTITION_SIZE_BOOST;
    String boostStr = System.getenv("DFS_MAX_PARTITION_SIZE_BOOST");
    boolean setViaEnvvar = false;
    if (boostStr != null && !boostStr.trim().isEmpty()) {
      try {
        boost = Integer.valueOf(boostStr);
        setViaEnvvar = true;
      } catch (Throwable t) {
        logger.warn(String.format("max partition size boost (before the partition is cut-off) could not be parsed to int: %s", 
            boostStr));
      }
    }
    logger.info(String.format("max partition size boost (before the partition is cut-off): %d, set via envvar: %b", 
        boost, setViaEnvvar));
    return boost;
  }
  
  /**
   * Groups records by reducer keys in four steps: a per-partition hash-map combine with an
   * optional size cut-off, an optional shrink of partition count based on the combined volume, a
   * hash shuffle with reduceByKey, and a final merge of each key and value into one output record.
   * Optional steps re-key the data for a down reduction and gather metadata that reaches every
   * merge call.
   */
  private static DistributedDataset _reduce(ComputeEngine engine, ComputeEngineContext ctx, DistributedDataset dd,
      DistributedDataset sridd, final Reducer reducer, long n) {
    SparkDistributedDataset sdd = (SparkDistributedDataset) dd;
    if (reducer.limitResultset()) {
      // limit the input to the list max size defined in the limits conf
      int limit = Integer.parseInt((String) ctx.getOrDefault("splunkConf/limits.conf/stats/list_maxsize",
          Integer.toString(DEFAULT_LIST_SIZE)));
      sdd = (SparkDistributedDataset) sdd.limit(limit);
      logger.debug(String.format("Input dataset has been limited: %d", limit));
    }
    JavaSparkContext jsc = sdd.getJavaSparkContext();
    JavaRDD<SearchResult> srRdd = sdd.getSrRdd();
    String sid = (String) ctx.get("sid");
    // Filled on the driver by the metadata step before the final merge closure is created. The
    // closure therefore ships the filled map to the executors.
    final Map<FieldMeta, SearchObject> executionContext = new HashMap<FieldMeta, SearchObject>();
    HashSet<FieldMeta> reduceByFields = reducer.reduceByFields();
    logger.info(String.format("sdd stats: reduce by fields: %s", reduceByFields.toString()));
    if (engine != null)
      engine.setCurrentJobDescription(
          String.format("preparing dataset for reduction, by fields: %s", reduceByFields.toString()));

    int maxParSize = -1;
    // The cut-off applies only when grouping by fields and execution hints exist. For example, a
    // hinted maximum of 1000 records with a boost of 4 lets each partition reduce 4000 records.
    if (!reduceByFields.isEmpty() && ctx.hasContext("execution.hints")) {
      ExecutionHints hints = (ExecutionHints) ctx.get("execution.hints");
      maxParSize = hints.maxPartitionSize(reduceByFields.size());
      maxParSize = maxParSize * getMaxParSizeBoost();
      logger.info(String.format("partition size will be cut-off beyond: %d", maxParSize));
    }
    final int finalMaxParSize = maxParSize;

    // Map-side combine. Each partition emits one pair per distinct key, which shrinks the shuffle
    // that follows.
    JavaPairRDD<SearchResult, SearchResult> srPairRdd = srRdd
        .mapPartitionsToPair(new PairFlatMapFunction<Iterator<SearchResult>, SearchResult, SearchResult>() {
          private static final long serialVersionUID = 1L;

          @Override
          public Iterator<Tuple2<SearchResult, SearchResult>> call(Iterator<SearchResult> srs) throws Exception {
            HashMap<SearchResult, SearchResult> srKvsTbl = new HashMap<SearchResult, SearchResult>(100);
            long count = 0;
            long unread = 0;
            while (srs.hasNext()) {
              SearchResult sr = srs.next();
              SearchResult.SRContext parCtx = sr.getContext();
              count++;
              // Records past the cut-off are still counted in the partition context but are not
              // split or reduced. Their number is reported as unread.
              if (finalMaxParSize > 0 && count > finalMaxParSize) {
                // records beyond the cut-off are counted but not reduced
                if (parCtx != null) {
                  parCtx.addSrsInPartition();
                }
                unread++;
                continue;
              } else {
              // A record can split into several key/value pairs. Pairs with a null key are counted
              // but dropped.
              List<Pair<SearchResult, SearchResult>> pairs = reducer.splits(sr);
              int size = pairs.size();
              for (int i = 0; i < size; i++) {
                Pair<SearchResult, SearchResult> pair = pairs.get(i);
                if (parCtx != null) {
                  parCtx.addSrsInPartition();
                }
                SearchResult key = pair.first();
                if (key != null) {
                  SearchResult val = pair.second();
                  SearchResult calcVal = srKvsTbl.get(key);
                  // The first value for a key is stored as it is, and later values are folded into
                  // it with reducer.reduce.
                  if (calcVal == null) {
                    srKvsTbl.put(key, val);
                  } else {
                    calcVal = reducer.reduce(calcVal, val);
                    srKvsTbl.put(key, calcVal);
                  }
                }
              }
            }
            }
            if (unread > 0) {
              DistributedMetrics.reportPartitionCutoff(unread);
            }
            ArrayList<Tuple2<SearchResult, SearchResult>> retArr = new ArrayList<Tuple2<SearchResult, SearchResult>>(
                srKvsTbl.size());
            Iterator<Map.Entry<SearchResult, SearchResult>> entries = srKvsTbl.entrySet().iterator();
            while (entries.hasNext()) {
              Map.Entry<SearchResult, SearchResult> kv = entries.next();
              retArr.add(new Tuple2<SearchResult, SearchResult>(kv.getKey(), kv.getValue()));
            }
            return retArr.iterator();
          }
        }, true);

    // Utils decides from the partition count whether the pipeline should be shrunk after the
    // map-side combine lowered the volume.
    if (Utils.shrinkPostVolumeReduction(srPairRdd.getNumPartitions())) {
      logger.info(String.format("partition shrinking process triggered: %d partitions", srPairRdd.getNumPartitions()));
      if (ctx.hasContext("execution.hints")) {
        int numPars = srPairRdd.getNumPartitions();
        int numCores = -1;
        if (ctx.hasContext("numCores")) {
          numCores = (int) ctx.get("numCores");
        }
        // Persisted because the count below and the coalesce that follows both read these combined
        // pairs. This copy is released later, after the second count.
        srPairRdd = srPairRdd.persist(StorageLevel.DISK_ONLY());
        JavaPairRDD<SearchResult, SearchResult> cachedRdd = srPairRdd;
        if (engine != null)
          engine.setCurrentJobDescription(String.format(
              "pipeline shrinkage: by-fields: %s, num pars: %d, post volume reduce counting",
              reduceByFields.toString(), numPars));
        long firstReduceCount = srPairRdd.count();
        logger.info(
            String.format("pipeline shrinkage: initial volume reduction count: %d", firstReduceCount));
        ExecutionHints hints = (ExecutionHints) ctx.get("execution.hints");
        // The hint turns the combined record count into a partition count, which is then capped at
        // the number of shuffle tasks supported.
        int requiredPars = hints.reducePartitionCount(firstReduceCount, reduceByFields.size());
        int initialRequiredPars = requiredPars;
        requiredPars = Math.min(requiredPars, Utils.getMaxShuffleTasksSupported());
        boolean compact = true;
        // The count is never set below the core count. Reaching that bound also turns off further
        // compaction.
        if (numCores > 0 && requiredPars <= numCores) {
          compact = false;
          logger.info(String.format(
              "pipeline shrinkage: stopping further compaction since the "
                  + "dataset required pars: %d is already <= num cores: %d",
              requiredPars, numCores));
          requiredPars = numCores;
        }
        if (compact && !Utils.compactReducePartitions()) {
          compact = false;
        }
        if (compact) {
          requiredPars = Utils.compactPartitions(requiredPars);
        }
        // coalesce without a shuffle only merges partitions, so it runs only when it really lowers
        // the count.
        if (requiredPars < srPairRdd.getNumPartitions()) {
          logger.info(String.format(
              "pipeline shrinkage: will try to reduce and shrink pipelines as much as possible: required partitions: %d",
              requiredPars));
          srPairRdd = srPairRdd.coalesce(requiredPars, false);
          // we need to post coallesce do one more reduce
          srPairRdd = srPairRdd
              .mapPartitionsToPair(new PairFlatMapFunction<Iterator<Tuple2<SearchResult, SearchResult>>, SearchResult, SearchResult>() {
                private static final long serialVersionUID = 1L;

                @Override
                public Iterator<Tuple2<SearchResult, SearchResult>> call(
                    Iterator<Tuple2<SearchResult, SearchResult>> srKvs) throws Exception {
                  HashMap<SearchResult, SearchResult> srKvsTbl = new HashMap<SearchResult, SearchResult>(100);
                  long count = 0;
                  long unread = 0;
                  while (srKvs.hasNext()) {
                    Tuple2<SearchResult, SearchResult> srKv = srKvs.next();
                    count++;
                    // The same per-partition cut-off applies again, now to the larger merged
                    // partitions.
                    if (finalMaxParSize > 0 && count > finalMaxParSize) {
                      // records beyond the cut-off are counted but not reduced
                      unread++;
                      continue;
                    }
                    SearchResult key = srKv._1();
                    if (key == null) {
                      continue;
                    }
                    SearchResult currVal = srKvsTbl.get(key);
                    SearchResult newVal = srKv._2();
                    if (currVal == null) {
                      srKvsTbl.put(key, newVal);
                    } else {
                      srKvsTbl.put(key, reducer.reduce(currVal, newVal));
                    }
                  }
                  if (unread > 0) {
                    DistributedMetrics.reportPartitionCutoff(unread);
                  }
                  ArrayList<Tuple2<SearchResult, SearchResult>> retArr = new ArrayList<Tuple2<SearchResult, SearchResult>>(
                      srKvsTbl.size());
                  Iterator<Map.Entry<SearchResult, SearchResult>> entries = srKvsTbl.entrySet().iterator();
                  while (entries.hasNext()) {
                    Map.Entry<SearchResult, SearchResult> kv = entries.next();
                    retArr.add(new Tuple2<SearchResult, SearchResult>(kv.getKey(), kv.getValue()));
                  }
                  return retArr.iterator();
                }
              }, true);

          // The second compaction recounts the volume after the re-reduce and may coalesce once
          // more.
          if (compact) {
            logger.info(String.format("will attempt second compaction, current pars %d", srPairRdd.getNumPartitions()));
            srPairRdd = srPairRdd.persist(StorageLevel.DISK_ONLY());
            if (engine != null)
              engine.setCurrentJobDescription(String.format(
                  "pipeline shrinkage: by-fields: %s, coalesced par count: %d, second reduction output counting",
                  reduceByFields.toString(), srPairRdd.getNumPartitions()));
            long secondReduceCount = srPairRdd.count();
            // The earlier cache is released only after the new persisted RDD has been counted.
            // Releasing it sooner would force the first combine to run again.
            cachedRdd.unpersist(false);
            logger.info(String.format(
                "pipeline shrinkage: second volume reduction count: %d, previous cached rdd unpersisted",
                secondReduceCount));
            int secondRequiredPars = hints.reducePartitionCount(secondReduceCount, reduceByFields.size());
            // Clamps the second target against the core count. For example, with 16 cores a target
            // of 10 becomes 16, while a target of 40 is compacted and then kept at 16 or more.
            if (numCores > 0) {
              if (secondRequiredPars < numCores) {
                // never go below the number of cores
                secondRequiredPars = numCores;
              } else if (secondRequiredPars > numCores) {
                secondRequiredPars = Utils.compactPartitions(secondRequiredPars);
                // compaction must not throttle the partition count below the number of cores
                secondRequiredPars = Math.max(secondRequiredPars, numCores);
              }
            }
            logger
                .info(String.format("pipeline shrinkage: second required partiton count set to: %d", secondRequiredPars));
            if (secondRequiredPars < srPairRdd.getNumPartitions()) {
              srPairRdd = srPairRdd.coalesce(secondRequiredPars, false);
              logger.info(String.format(
                  "pipeline shrinkage: coalesced dataset for second time to shrink the pipeline further: new pars: %d",
                  srPairRdd.getNumPartitions()));
            } else {
              logger.info(String.format(
                  "pipeline shrinkage: did not shrink partitions further since: required pars: %d is >= num pars: %d",
                  secondRequiredPars, srPairRdd.getNumPartitions()));
            }
            logger.info(String.format(
                "pipeline shrinkage: final coalesced and per partiton reduced dataset: output pars: %d, reduced count: %d",
                srPairRdd.getNumPartitions(), secondReduceCount));
          } else {
            logger.info(String.format(
                "pipeline shrinkage: will avoid second compaction:" + " initial required pars: %d, num cores: %d",
                initialRequiredPars, numCores));
          }
        } else {
          logger.info(String.format(
              "although execution attempted to "
                  + "- but could not shrink pipeline because required pars: %d >= num pars: %d",
              requiredPars, srPairRdd.getNumPartitions()));
        }
      } else {
        logger.warn(String.format(
            "although the execution attempted to "
                + "- but could not shrink pipeline since execution hints not present"));
      }
    }

    // partition boost for reduce post join
    if (reducer.postJoin()) {
      int numPars = srPairRdd.getNumPartitions();
      double boost = Utils.getPartitionBoostPostJoin();
      boost = Math.max(1.0d, boost);
      numPars = (int) (numPars * boost);
      numPars = Math.max(numPars, 1);
      logger.info(String.format("reduce partition boosted to: %d since this is post join processing", numPars));
    }
    // Hash partitioning with the current count places every pair with the same key in one
    // partition before reduceByKey folds them.
    srPairRdd = srPairRdd.partitionBy(new HashPartitioner(srPairRdd.getNumPartitions()));
    JavaPairRDD<SearchResult, SearchResult> reducedSrPairRdd = srPairRdd
        .reduceByKey(new Function2<SearchResult, SearchResult, SearchResult>() {
          private static final long serialVersionUID = 1L;

          @Override
          public SearchResult call(SearchResult lhs, SearchResult rhs) throws Exception {
            return reducer.reduce(lhs, rhs);
          }
        });
    // Down reduction maps each reduced pair to a new key and value and reduces again, so results
    // from the first grouping fold into coarser groups.
    if (reducer.downReduce()) {
      reducedSrPairRdd = reducedSrPairRdd
          .mapToPair(new PairFunction<Tuple2<SearchResult, SearchResult>, SearchResult, SearchResult>() {
            private static final long serialVersionUID = 1L;

            @Override
            public Tuple2<SearchResult, SearchResult> call(Tuple2<SearchResult, SearchResult> srKv) throws Exception {
              SearchResult key = srKv._1();
              SearchResult val = srKv._2();
              Pair<SearchResult, SearchResult> downKV = reducer.downProcess(key, val);
              return new Tuple2<SearchResult, SearchResult>(downKV.first(), downKV.second());
            }
          });
      reducedSrPairRdd = reducedSrPairRdd.reduceByKey(new Function2<SearchResult, SearchResult, SearchResult>() {
        private static final long serialVersionUID = 1L;

        @Override
        public SearchResult call(SearchResult lhs, SearchResult rhs) throws Exception {
          return reducer.reduce(lhs, rhs);
        }
      });
      logger.info(String.format("updated dag to trigger down reduce computation for non group by cases"));
    }
    // Metadata is gathered from the reduced pairs, folded per field with finalizeMetadata, and
    // collected on the driver.
    if (reducer.metadataRequired()) {
      JavaPairRDD<FieldMeta, SearchResult> metadataRDD = reducedSrPairRdd
          .flatMapToPair(new PairFlatMapFunction<Tuple2<SearchResult, SearchResult>, FieldMeta, SearchResult>() {
            private static final long serialVersionUID = 1L;

            @Override
            public Iterator<Tuple2<FieldMeta, SearchResult>> call(Tuple2<SearchResult, SearchResult> record)
                throws Exception {
              return reducer.gatherMetadataOnReducedData(record._1, record._2);
            }
          });

      // isEmpty runs a small Spark job. It avoids a reduce and collect when no metadata was
      // emitted.
      if (metadataRDD.isEmpty() == false) {
        metadataRDD = metadataRDD.reduceByKey(new Function2<SearchResult, SearchResult, SearchResult>() {
          private static final long serialVersionUID = 1L;

          @Override
          public SearchResult call(SearchResult v1, SearchResult v2) throws Exception {
            return reducer.finalizeMetadata(v1, v2);
          }
        });

        List<Tuple2<FieldMeta, SearchResult>> metadataList = metadataRDD.collect();
        for (Tuple2<FieldMeta, SearchResult> mdTuple : metadataList) {
          FieldMeta key = mdTuple._1;
          Object value = mdTuple._2.getFieldValue(mdTuple._1);
          logger.info("Metadata Key=" + key + ", Value=" + value);
          // Only Long values reach the execution context, wrapped as _Long. Other types are logged
          // and left out.
          if (value instanceof Long) {
            executionContext.put(key, new _Long((Long) value));
          } else {
            logger.warn("Entry has not been added into the execution context");
          }
        }
      }
    }
    logger.debug("ExecutionContext:::" + executionContext);
    logger.info(String.format("sdd reduce: applied reduce operation: sid: %s", sid));
    // Merges each key with its reduced value into the output record. Each call sees the metadata
    // map gathered above.
    srRdd = reducedSrPairRdd.map(new Function<Tuple2<SearchResult, SearchResult>, SearchResult>() {
      private static final long serialVersionUID = 1L;

      @Override
      public SearchResult call(Tuple2<SearchResult, SearchResult> pair) throws Exception {
        return reducer.merge(pair._1(), pair._2(), executionContext);
      }
    });
    // The output is unordered with a NOT_PRECOMPUTED hint, and its reduced-by fields are the
    // reducer's own, which a later join uses to decide whether it can skip stats.
    return new SparkDistributedDataset(engine, ctx, jsc, srRdd, sridd, ExtractionHint.NOT_PRECOMPUTED, n,
        reduceByFields, false);
  }

  @Override
  public DistributedDataset transform(Reducer reducer) {
    return _reduce(engine, ctx, this, sridd, reducer, n);
  }

  @Override
  public DistributedDataset repartition(int pars) {
    // Asking for the current count returns this. Any other count triggers a full shuffle, which
    // loses order, so the result is marked unordered.
    int currPars = srRdd.getNumPartitions();
    if (currPars == pars) {
      return this;
    }
    JavaRDD<SearchResult> retSrRdd = srRdd.repartition(pars);
    return new SparkDistributedDataset(engine, ctx, jsc, retSrRdd, sridd, fieldExtractionHint, n, reducedByFields,
        false);
  }

  /**
   * Takes the first n records to the driver and spreads them back out. An ordered source keeps
   * them in one partition, and an unordered one gets a partition count from the hints.
   */
  private static DistributedDataset _limit(ComputeEngine engine, ComputeEngineContext ctx, JavaSparkContext jsc,
      DistributedDataset srdd, JavaRDD<SearchResult> srRdd, DistributedDataset sridd, long n,
      ExtractionHint fieldExtractionHint, HashSet<FieldMeta> reducedByFields, boolean ordered) {
    long max = Utils.getMaxLimitRecords();

    // Non-positive or oversized limits become the configured maximum. For example, n = 0 or n =
    // max + 1 both become max.
    if (n <= 0 || n > max) {
      long tempN = n;
      n = max;
      logger.warn(String.format("sdd limit: set limit records to: %d since input limit: %d is not valid", n, tempN));
    }

    String sid = (String) ctx.get("sid");

    logger.info(String.format("dag received by limit:\n %s, sid: %s", srRdd.toDebugString(), sid));

    try {
      if (engine != null)
        engine.setCurrentJobDescription(String.format("retrieving top %d records", n));
      List<SearchResult> srsList = srRdd.take((int) n);
      logger.info(String.format(
          "sdd limit: fetched %d records from dataset based "
              + "on limit n (or count of records whichever is lower), number of records in list: %d",
          n, srsList.size()));
      // One partition keeps the taken records in the order the sort produced.
      if (srdd.ordered()) {
        logger.info(String.format(
            "sdd limit: since dataset is ordered - taken %d search results"
                + " before parallelizing back again into a single partition",
            srsList.size()));
        srRdd = jsc.parallelize(srsList, 1);
      } else {
        logger.info(String.format("sdd limit: unorderd limit case, hence partitioning as required"));
        ExecutionHints hints = null;
        if (ctx.hasContext("execution.hints")) {
          hints = (ExecutionHints) ctx.get("execution.hints");
        }
        // Field count for partition sizing. It defaults to 2 unless the context holds "numfields".
        int numFields = 2;
        if (ctx.hasContext("numfields")) {
          numFields = (int) ctx.get("numfields");
        }
        int numPars = 1;
        if (hints != null) {
          numPars = hints.defaultPartitionCount(n, numFields);
        } else {
          logger.info(String.format("Execution hints not found hence defaulting to %d", numPars));
        }
        srRdd = jsc.parallelize(srsList, numPars);
        logger.info(String.format(
            "sdd limit: unordered input records parallelized back to"
                + " the workers into %d partitions, num fields use: %d, number of records shuffled: %d",
            numPars, numFields, srsList.size()));
      }
    } catch (Throwable t) {
      logger.error(String.format("Error in retrieving srs, reason: %s", t.getMessage()), t);
      throw new RuntimeException(String.format("error retrieving search results: %s", t.getMessage()), t);
    }
    // The returned dataset records the corrected n, not the value the caller asked for.
    return new SparkDistributedDataset(engine, ctx, jsc, srRdd, sridd, fieldExtractionHint, n, reducedByFields,
        ordered);
  }

  @Override
  public DistributedDataset join(DistributedDataset rhsdd, JoinCommand jcmd, boolean lhsRepartition,
      boolean rhsRepartition) {
    return _join(engine, ctx, jsc, this, rhsdd, jcmd, n, lhsRepartition, rhsRepartition);
  }

  /**
   * Builds a join key whose fields use the shared symbolic names, so keys from the two sides are
   * equal when their values match. A missing value becomes NullField(true). When joining a regular
   * fsh source, numbers and string fields become plain strings, so 5 and "5" meet. Multi-value
   * arrays are joined with single spaces, so ["a","b"] becomes "a b".
   */
  private static SearchResult createKey(boolean lhs, boolean isRegularFsh, SearchResult sr,
      FieldMeta[] leftActualFieldNames, FieldMeta[] leftSymbolicFieldNames, FieldMeta[] rightActualFieldNames,
      FieldMeta[] rightSymbolicFieldNames) {
    int len = leftActualFieldNames.length;
    SRHashMap<FieldMeta, Object> key = new SRHashMap<FieldMeta, Object>(len * 2);
    FieldMeta[] fieldNames = new FieldMeta[len];
    Object[] fieldValues = new Object[len];
    for (int i = 0; i < len; i++) {
      FieldMeta fieldName = lhs ? leftActualFieldNames[i] : rightActualFieldNames[i];
      FieldMeta symbolicFieldName = lhs ? leftSymbolicFieldNames[i] : rightSymbolicFieldNames[i];
      Object fieldValue = sr.getFieldValue(fieldName);
      fieldNames[i] = symbolicFieldName;
      fieldValues[i] = fieldValue;
      if (fieldValue == null) {
        fieldValue = new NullField(true);
        fieldValues[i] = fieldValue;
      } else if (isRegularFsh
          && (fieldValue instanceof Number || fieldValue instanceof SearchResultFactory.StringField)) {
        // keys joined with a regular fsh source are compared as strings
        fieldValue = fieldValue.toString();
        fieldValues[i] = fieldValue;
      }
      if (fieldValues[i] instanceof Object[]) {
        // multi-value keys are joined into a single space separated value
        fieldValue = StringUtils.join((Object[]) fieldValues[i], " ");
        fieldValues[i] = fieldValue;
      }
      key.put(symbolicFieldName, fieldValue);
    }
    return SearchResultFactory.getInstance().createSearchResult(key, fieldNames, fieldValues);
  }

  /**
   * Counts records per join key. For example, keys k1, k1, k2 give (k1, 2) and (k2, 1).
   */
  private static JavaPairRDD<SearchResult, Long> getKeyCounts(JavaPairRDD<SearchResult, SearchResult> srPairRdd) {
    JavaPairRDD<SearchResult, Long> keyOccurrences = srPairRdd
        .mapToPair(new PairFunction<Tuple2<SearchResult, SearchResult>, SearchResult, Long>() {
          private static final long serialVersionUID = 1L;

          @Override
          public Tuple2<SearchResult, Long> call(Tuple2<SearchResult, SearchResult> sr) throws Exception {
            return new Tuple2<SearchResult, Long>(sr._1(), 1L);
          }
        });
    JavaPairRDD<SearchResult, Long> keyCounts = keyOccurrences.reduceByKey(new Function2<Long, Long, Long>() {
      private static final long serialVersionUID = 1L;

      @Override
      public Long call(Long lhsCount, Long rhsCount) throws Exception {
        return lhsCount + rhsCount;
      }
    });
    return keyCounts;
  }

  /*
   * Spreads high cartesian keys over several partitions: the larger side gets a
   * random seed appended to its key, the smaller side is repeated once per seed
   * value.
   */
  private static JavaPairRDD<SearchResult, SearchResult> applySeed(ComputeEngine engine, JavaSparkContext jsc,
      JavaPairRDD<SearchResult, SearchResult> pairRdd, HashMap<SearchResult, Tuple4<Long, Long, Long, Integer>> seeds,
      Partitioner p, final boolean lhs) {
    // The seed table is broadcast once, so each executor reads it locally instead of shipping it
    // with every task.
    final Broadcast<HashMap<SearchResult, Tuple4<Long, Long, Long, Integer>>> seedsbc = jsc.broadcast(seeds);
    if (engine != null)
      engine.setCurrentJobDescription(String.format("applying seeds for high cartesian join clause keys"));
    // First step: on the larger side of a seeded key, each record gets a random seed in [0, seed).
    // Ties count the left side as larger, so exactly one side is seeded.
    JavaPairRDD<SearchResult, SearchResult> justSeed = pairRdd
        .mapToPair(new PairFunction<Tuple2<SearchResult, SearchResult>, SearchResult, SearchResult>() {
          private static final long serialVersionUID = 1L;
          HashMap<SearchResult, Tuple4<Long, Long, Long, Integer>> seeds = seedsbc.getValue();

          @Override
          public Tuple2<SearchResult, SearchResult> call(Tuple2<SearchResult, SearchResult> sr) throws Exception {
            SearchResult key = sr._1();
            Tuple4<Long, Long, Long, Integer> seedInfo = seeds.get(key);
            if (seedInfo == null) {
              return sr;
            }
            SearchResult val = sr._2();
            long lhsCount = seedInfo._1();
            long rhsCount = seedInfo._2();
            int seed = seedInfo._4();
            int seedVal = new Random().nextInt(seed);
            if ((lhs && lhsCount >= rhsCount) || (!lhs && rhsCount > lhsCount)) {
              key = addSeed(key, seedVal);
            }
            return new Tuple2<SearchResult, SearchResult>(key, val);
          }
        });
    // Partitioning with the shared partitioner p lets both join inputs line up partition for
    // partition.
    justSeed = justSeed.partitionBy(p);
    JavaPairRDD<SearchResult, SearchResult> repeats = justSeed
        .flatMapToPair(new PairFlatMapFunction<Tuple2<SearchResult, SearchResult>, SearchResult, SearchResult>() {
          private static final long serialVersionUID = 1L;
          HashMap<SearchResult, Tuple4<Long, Long, Long, Integer>> seeds = seedsbc.getValue();

          @Override
          public Iterator<Tuple2<SearchResult, SearchResult>> call(Tuple2<SearchResult, SearchResult> sr)
              throws Exception {
            SearchResult key = sr._1();
            // A key that already carries a seed was seeded in the first step and passes through
            // unchanged.
            if (key.containsField(ComputeEngineConstants.SEED_VALUE_KEY)) {
              ArrayList<Tuple2<SearchResult, SearchResult>> ret = new ArrayList<Tuple2<SearchResult, SearchResult>>();
              ret.add(sr);
              return ret.iterator();
            }
            Tuple4<Long, Long, Long, Integer> seedInfo = seeds.get(key);
            if (seedInfo == null) {
              ArrayList<Tuple2<SearchResult, SearchResult>> ret = new ArrayList<Tuple2<SearchResult, SearchResult>>();
              ret.add(sr);
              return ret.iterator();
            }
            long lhsCount = seedInfo._1();
            long rhsCount = seedInfo._2();
            int seed = seedInfo._4();
            // The larger side was seeded in the first step, so its records pass through once.
            if ((lhs && lhsCount >= rhsCount) || (!lhs && rhsCount > lhsCount)) {
              ArrayList<Tuple2<SearchResult, SearchResult>> ret = new ArrayList<Tuple2<SearchResult, SearchResult>>();
              ret.add(sr);
              return ret.iterator();
            }
            // The smaller side is repeated once per seed value, so every seeded copy of the key on
            // the larger side finds a match. For example, with seed 3 each record is sent out with
            // seeds 2, 1 and 0.
            final int seedRepeats = seed;
            return new Iterator<Tuple2<SearchResult, SearchResult>>() {
              int remaining = seedRepeats;

              @Override
              public boolean hasNext() {
                return remaining > 0;
              }

              @Override
              public Tuple2<SearchResult, SearchResult> next() {
                remaining--;
                SearchResult newkey = sr._1();
                newkey = addSeed(newkey, remaining);
                Tuple2<SearchResult, SearchResult> newsr = new Tuple2<SearchResult, SearchResult>(newkey, sr._2);
                return newsr;
              }

              @Override
              public void remove() {
                throw new RuntimeException("remove not supported");
              }
            };
          }
        });
    // Partitioned again because the flatMap dropped the partitioner.
    repeats = repeats.partitionBy(p);
    return repeats;
  }

  private static JavaPairRDD<Long, Integer> getPartitionCounts(JavaPairRDD<SearchResult, SearchResult> srPairRdd) {
    JavaRDD<Tuple2<Integer, Long>> parCounts = srPairRdd.mapPartitionsWithIndex(
        new Function2<Integer, Iterator<Tuple2<SearchResult, SearchResult>>, Iterator<Tuple2<Integer, Long>>>() {
          private static final long serialVersionUID = 1L;

          @Override
          public Iterator<Tuple2<Integer, Long>> call(Integer parId, Iterator<Tuple2<SearchResult, SearchResult>> srs)
              throws Exception {
            long count = 0;
            while (srs.hasNext()) {
              srs.next();
              count++;
            }
            Tuple2<Integer, Long> parCount = new Tuple2<Integer, Long>(parId, count);
            List<Tuple2<Integer, Long>> ret = new ArrayList<Tuple2<Integer, Long>>();
            ret.add(parCount);
            return ret.iterator();
          }
        }, true);
    JavaPairRDD<Integer, Long> pairParCounts = parCounts
        .mapToPair(new PairFunction<Tuple2<Integer, Long>, Integer, Long>() {
          private static final long serialVersionUID = 1L;

          @Override
          public Tuple2<Integer, Long> call(Tuple2<Integer, Long> parCount) throws Exception {
            return parCount;
          }
        });
    pairParCounts = pairParCounts.reduceByKey(new Function2<Long, Long, Long>() {
      private static final long serialVersionUID = 1L;

      @Override
      public Long call(Long lhs, Long rhs) throws Exception {
        return lhs + rhs;
      }
    });
    JavaPairRDD<Long, Integer> countPars = pairParCounts
        .mapToPair(new PairFunction<Tuple2<Integer, Long>, Long, Integer>() {
          private static final long serialVersionUID = 1L;

          @Override
          public Tuple2<Long, Integer> call(Tuple2<Integer, Long> parCount) throws Exception {
            return new Tuple2<Long, Integer>(parCount._2(), parCount._1());
          }
        });
    countPars = countPars.sortByKey(false);
    return countPars;
  }

  private static void printPartitionCounts(JavaPairRDD<Long, Integer> countPars, int top) {
    List<Tuple2<Long, Integer>> topCountPars = countPars.take(top);
    Iterator<Tuple2<Long, Integer>> tpci = topCountPars.iterator();
    while (tpci.hasNext()) {
      Tuple2<Long, Integer> tpc = tpci.next();
      logger.debug(String.format("sdd: partition id: %d -> count: %d", tpc._2(), tpc._1()));
    }
  }

  private static long getMaxJoinCartesianAllowed() {
    long maxCart = MAX_JOIN_CARTESIAN_ALLOWED;
    // MAX_JOIN_CARTESIAN_ALLOWED overrides the default. A non-numeric value fails with
    // NumberFormatException.
    String maxCartStr = System.getenv("MAX_JOIN_CARTESIAN_ALLOWED");
    if (maxCartStr != null && !maxCartStr.trim().isEmpty()) {
      maxCart = Long.valueOf(maxCartStr);
    }
    logger.info(String.format("Max join cartesian per partition: %d", maxCart));
    return maxCart;
  }

  /**
   * Computes, for each key present on both sides, the left count, the right count, their product
   * and a seed count, together with the estimated total join output.
   */
  private static Pair<List<Tuple2<SearchResult, Tuple4<Long, Long, Long, Integer>>>, Long> calculateJoinStats(
      ComputeEngine engine, JavaPairRDD<SearchResult, SearchResult> lhsPairRdd,
      JavaPairRDD<SearchResult, SearchResult> rhsPairRdd) {
    JavaPairRDD<SearchResult, Long> lhsKeyCounts = getKeyCounts(lhsPairRdd);
    JavaPairRDD<SearchResult, Long> rhsKeyCounts = getKeyCounts(rhsPairRdd);
    // Inner join of the counts, so keys present on only one side produce no join output and get no
    // statistics.
    JavaPairRDD<SearchResult, Tuple2<Long, Long>> joinedKeyCounts = lhsKeyCounts.join(rhsKeyCounts);
    final long maxCartAllowed = getMaxJoinCartesianAllowed();
    // per key: lhs count, rhs count, cartesian and the seed required to keep the
    // per partition cartesian below the allowed maximum
    JavaPairRDD<SearchResult, Tuple4<Long, Long, Long, Integer>> joinStats = joinedKeyCounts.mapToPair(
        new PairFunction<Tuple2<SearchResult, Tuple2<Long, Long>>, SearchResult, Tuple4<Long, Long, Long, Integer>>() {
          private static final long serialVersionUID = 1L;

          @Override
          public Tuple2<SearchResult, Tuple4<Long, Long, Long, Integer>> call(
              Tuple2<SearchResult, Tuple2<Long, Long>> keyCounts) throws Exception {
            long lhsCount = keyCounts._2()._1();
            long rhsCount = keyCounts._2()._2();
            long cartesian = lhsCount * rhsCount;
            // A key whose product stays under the maximum gets seed 1, which means no spreading.
            if (cartesian < maxCartAllowed) {
              return new Tuple2<SearchResult, Tuple4<Long, Long, Long, Integer>>(keyCounts._1(),
                  new Tuple4<Long, Long, Long, Integer>(lhsCount, rhsCount, cartesian, 1));
            }
            // The seed count is the square root of the overload, plus one. For example, 1000 ×
            // 5000 = 5,000,000 against a maximum of 1,000,000: times = 5 + 1 = 6, sqrt gives 2,
            // seed = 3. Each of the three copies then holds about 1000 × 1667 pairs.
            long times = cartesian / maxCartAllowed;
            times++;
            int seed = (int) Math.sqrt(times);
            seed++;
            return new Tuple2<SearchResult, Tuple4<Long, Long, Long, Integer>>(keyCounts._1(),
                new Tuple4<Long, Long, Long, Integer>(lhsCount, rhsCount, cartesian, seed));
          }
        });
    // Persisted because both the total and the seed filter read these statistics.
    joinStats = joinStats.persist(StorageLevel.DISK_ONLY());
    // Every product is keyed by 1, so reduceByKey leaves a single entry holding the sum.
    JavaPairRDD<Integer, Long> cartesians = joinStats
        .mapToPair(new PairFunction<Tuple2<SearchResult, Tuple4<Long, Long, Long, Integer>>, Integer, Long>() {
          private static final long serialVersionUID = 1L;

          @Override
          public Tuple2<Integer, Long> call(Tuple2<SearchResult, Tuple4<Long, Long, Long, Integer>> seedInfo)
              throws Exception {
            long cartesian = seedInfo._2()._3();
            return new Tuple2<Integer, Long>(1, cartesian);
          }
        });
    cartesians = cartesians.reduceByKey(new Function2<Long, Long, Long>() {
      private static final long serialVersionUID = 1L;

      @Override
      public Long call(Long lhsCart, Long rhsCart) throws Exception {
        return lhsCart + rhsCart;
      }
    });
    // Stays -1 when no key appears on both sides, because the collected list is then empty.
    long joinCount = -1;
    if (engine != null)
      engine.setCurrentJobDescription(String.format("retrieving join cartesian stats"));
    List<Tuple2<Integer, Long>> cartesianVals = cartesians.collect();
    if (!cartesianVals.isEmpty()) {
      joinCount = cartesianVals.get(0)._2();
      logger.info(String.format("Estimated total count of the join: %d", joinCount));
    } else {
      logger.info(String.format("Estimated join count is either zero or a very small number"));
    }
    // Only keys that need spreading, with a seed above 1, are collected to the driver.
    JavaPairRDD<SearchResult, Tuple4<Long, Long, Long, Integer>> filteredSeeds = joinStats
        .filter(new Function<Tuple2<SearchResult, Tuple4<Long, Long, Long, Integer>>, Boolean>() {
          private static final long serialVersionUID = 1L;

          @Override
          public Boolean call(Tuple2<SearchResult, Tuple4<Long, Long, Long, Integer>> seedInfo) throws Exception {
            return seedInfo._2()._4() > 1;
          }
        });
    if (engine != null)
      engine.setCurrentJobDescription(
          String.format("retrieving join clause keys which require seeds, join count: %d", joinCount));
    List<Tuple2<SearchResult, Tuple4<Long, Long, Long, Integer>>> filteredSeedsLocal = filteredSeeds.collect();
    return new Pair<List<Tuple2<SearchResult, Tuple4<Long, Long, Long, Integer>>>, Long>(filteredSeedsLocal,
        joinCount);
  }

  private static long getMaxJoinCountAllowed() {
    long maxJoinCount = DEFAULT_MAX_JOIN_COUNT;
    // DFS_MAX_JOIN_COUNT overrides the default. A non-numeric value fails with
    // NumberFormatException.
    String maxJoinCountStr = System.getenv("DFS_MAX_JOIN_COUNT");
    if (maxJoinCountStr != null && !maxJoinCountStr.trim().isEmpty()) {
      maxJoinCount = Long.parseLong(maxJoinCountStr);
      logger.debug(String.format("max join count set through env var: %s", maxJoinCountStr));
    }
    logger.debug(String.format("Max join count allowed: %d, this value can be increased through configuration",
        maxJoinCount));
    return maxJoinCount;
  }

  private static boolean recordJoinInputs() {
    boolean record = false;
    String recordStr = System.getenv("DFS_RECORD_JOIN_INPUTS");
    if (recordStr != null) {
      try {
        // Boolean.valueOf is true only for "true" in any letter case. Any other set value leaves
        // recording off.
        record = Boolean.valueOf(recordStr);
      } catch (Throwable t) {
        logger.info(String.format("could not parse to-record envvar: %s, reason: %s", "DFS_RECORD_JOIN_INPUTS",
            t.getMessage()));
      }
    }
    return record;
  }

  private static void printSample(String message, JavaPairRDD<SearchResult, SearchResult> rdd, int numRecs) {
    logger.info(String.format("%s --> ", message));
    // take runs a Spark job for each sample printed.
    List<Tuple2<SearchResult, SearchResult>> sample = rdd.take(numRecs);
    Iterator<Tuple2<SearchResult, SearchResult>> si = sample.iterator();
    while (si.hasNext()) {
      Tuple2<SearchResult, SearchResult> tuple = si.next();
      logger.info(String.format("search result kv >> %s : %s", tuple._1().toString(), tuple._2().toString()));
    }
  }

  // without explicit conditions the join is done on the fields common to both
  // sources
  private static List<JoinCondition> getJoinClauses(JoinCommand jcmd) {
    // Explicit conditions are used as given. Otherwise every field name present in both source
    // field lists becomes an equality condition, leaving out internal fields that are suppressed.
    if (!jcmd.getConditions().isEmpty()) {
      return jcmd.getConditions();
    }
    List<JoinCondition> commonFields = new ArrayList<JoinCondition>();
    FieldMeta[] lhsSourceFields = getSourceFields(jcmd.getSources(), jcmd.getLhsAlias(), true);
    FieldMeta[] rhsSourceFields = getSourceFields(jcmd.getSources(), jcmd.getRhsAlias(), false);
    for (FieldMeta lfield : lhsSourceFields) {
      for (FieldMeta rfield : rhsSourceFields) {
        if (!Utils.isInternalFieldToSuppress(false, lfield) && lfield.equals(rfield)) {
          FieldNode field = Expression.field(lfield.fieldName());
          commonFields.add(new JoinCondition(field, field));
        }
      }
    }
    return commonFields;
  }

  /**
   * True only for an RdInCommand whose remote sid starts with "fsh". createKey then compares such
   * keys as strings.
   */
  private static boolean isRegularFshSource(CommandNode node) {
    if (node == null) {
      return false;
    }
    if (!(node instanceof RdInCommand)) {
      return false;
    }
    String remoteSid = ((RdInCommand) node).getRemoteSid();
    return remoteSid != null && remoteSid.startsWith("fsh");
  }

  private static boolean autoDecideJoinStatsCalculations() {
    boolean autoDetect = true;
    // DFS_AUTO_DETECT_JOIN_STATS_CALCULATION set to anything but "true" (in any letter case) turns
    // auto detection off, so stats are always computed.
    String autoDetectStr = System.getenv("DFS_AUTO_DETECT_JOIN_STATS_CALCULATION");
    boolean setViaEnvvar = false;
    if (autoDetectStr != null && !autoDetectStr.trim().isEmpty()) {
      try {
        autoDetect = Boolean.valueOf(autoDetectStr);
        setViaEnvvar = true;
      } catch (Throwable t) {
        logger.warn(String.format("could not parse auto detect join calculation envvar to boolean: %s", autoDetectStr));
      }
    }
    logger.info(String.format("auto detect join calculation set to: %b via envvar: %b", autoDetect, setViaEnvvar));
    return autoDetect;
  }

  private static String toStringJoinClauseFields(FieldMeta[] leftActualFields, FieldMeta[] rightActualFields) {
    StringBuilder sb = new StringBuilder();
    sb.append("join clause fields: { ");
    int len = leftActualFields.length;
    for (int i = 0; i < len; i++) {
      FieldMeta leftFld = leftActualFields[i];
      FieldMeta rightFld = rightActualFields[i];
      sb.append(String.format("index = %d: left: %s, right: %s", i, leftFld.fieldName(), rightFld.fieldName()));
      if (i < len - 1) {
        sb.append(", ");
      }
    }
    sb.append("}");
    return sb.toString();
  }

  /**
   * Keys both inputs with createKey, persists them, and then either computes key statistics to
   * size and spread the join or trusts the existing grouping. It then runs Spark's inner, left,
   * right or full outer join and merges each matched pair into one record.
   */
  private static DistributedDataset _join(ComputeEngine engine, ComputeEngineContext ctx, JavaSparkContext jsc,
      DistributedDataset lhsdd, DistributedDataset rhsdd, JoinCommand jcmd, long n, boolean lhsRepartition,
      boolean rhsRepartition) {
    JavaRDD<SearchResult> lhsrdd = ((SparkDistributedDataset) lhsdd).getSrRdd();
    JavaRDD<SearchResult> rhsrdd = ((SparkDistributedDataset) rhsdd).getSrRdd();
    ExecutionHints hints = (ExecutionHints) ctx.get("execution.hints");
    List<JoinCondition> clauses = getJoinClauses(jcmd);
    final FieldMeta[] leftActualFieldNames = new FieldMeta[clauses.size()];
    final FieldMeta[] leftSymbolicFieldNames = new FieldMeta[clauses.size()];
    final FieldMeta[] rightActualFieldNames = new FieldMeta[clauses.size()];
    final FieldMeta[] rightSymbolicFieldNames = new FieldMeta[clauses.size()];
    final boolean isJoinToRegularFsh = isRegularFshSource(jcmd.getLhs()) || isRegularFshSource(jcmd.getRhs());
    // both sides are keyed under the same symbolic field names
    for (int i = 0; i < clauses.size(); i++) {
      // For example, a clause host = hostname makes the left side read "host" and the right side
      // read "hostname", and both store the value under "f0".
      leftActualFieldNames[i] = FieldMeta.newFieldMeta(clauses.get(i).getLhs().getFieldName());
      leftSymbolicFieldNames[i] = FieldMeta.newFieldMeta("f" + i);
      rightActualFieldNames[i] = FieldMeta.newFieldMeta(clauses.get(i).getRhs().getFieldName());
      rightSymbolicFieldNames[i] = FieldMeta.newFieldMeta("f" + i);
    }
    JavaPairRDD<SearchResult, SearchResult> lhsPairRdd = lhsrdd
        .mapToPair(new PairFunction<SearchResult, SearchResult, SearchResult>() {
          private static final long serialVersionUID = 1L;

          @Override
          public Tuple2<SearchResult, SearchResult> call(SearchResult sr) throws Exception {
            SearchResult key = createKey(true, isJoinToRegularFsh, sr, leftActualFieldNames, leftSymbolicFieldNames,
                rightActualFieldNames, rightSymbolicFieldNames);
            return new Tuple2<SearchResult, SearchResult>(key, sr);
          }
        });
    JavaPairRDD<SearchResult, SearchResult> rhsPairRdd = rhsrdd
        .mapToPair(new PairFunction<SearchResult, SearchResult, SearchResult>() {
          private static final long serialVersionUID = 1L;

          @Override
          public Tuple2<SearchResult, SearchResult> call(SearchResult sr) throws Exception {
            SearchResult key = createKey(false, isJoinToRegularFsh, sr, leftActualFieldNames, leftSymbolicFieldNames,
                rightActualFieldNames, rightSymbolicFieldNames);
            return new Tuple2<SearchResult, SearchResult>(key, sr);
          }
        });
    int numfields = 2;
    if (ctx.hasContext("numfields")) {
      numfields = (int) ctx.get("numfields");
    }
    // Persisted on disk because statistics, optional sampling and the join itself all read these
    // keyed inputs.
    lhsPairRdd = lhsPairRdd.persist(StorageLevel.DISK_ONLY());
    rhsPairRdd = rhsPairRdd.persist(StorageLevel.DISK_ONLY());
    if (recordJoinInputs()) {
      logger.info(String.format("input pair rdd counts to the join: lhs: %d, rhs: %d", lhsPairRdd.count(),
          rhsPairRdd.count()));
      printSample("lhs sample data", lhsPairRdd, MAX_RECORDS_TO_PRINT_TO_LOG);
      printSample("rhs sample data", rhsPairRdd, MAX_RECORDS_TO_PRINT_TO_LOG);
    }
    HashSet<FieldMeta> lhsReduceByFields = lhsdd.getReducedByFields();
    HashSet<FieldMeta> rhsReduceByFields = rhsdd.getReducedByFields();
    boolean calculateJoinStats = false;
    // Stats are skipped only when auto detection is on and both sides were reduced by exactly the
    // join fields. For example, a join on host between two results grouped by host has at most one
    // record per key on each side, so no key can blow up.
    if (autoDecideJoinStatsCalculations()) {
      // stats are skipped only when both sides are already reduced by exactly the
      // join fields
      int len = leftActualFieldNames.length;
      if (len == lhsReduceByFields.size() && len == rhsReduceByFields.size()) {
        for (int i = 0; i < len; i++) {
          FieldMeta lhsJoinField = leftActualFieldNames[i];
          if (!lhsReduceByFields.contains(lhsJoinField)) {
            calculateJoinStats = true;
            break;
          }
          FieldMeta rhsJoinField = rightActualFieldNames[i];
          if (!rhsReduceByFields.contains(rhsJoinField)) {
            calculateJoinStats = true;
            break;
          }
        }
      } else {
        calculateJoinStats = true;
        logger.warn(String.format(
            "strongly recommend to avoid joins on fields which are not identical to left and right reduce by fields: %s,"
                + " left dd reduce by fields: %s, right dd reduce by fields: %s",
            toStringJoinClauseFields(leftActualFieldNames, rightActualFieldNames), lhsReduceByFields.toString(),
            rhsReduceByFields.toString()));
      }
    } else {
      calculateJoinStats = true;
    }
    if (calculateJoinStats) {
      logger.info(String.format(
          "will calculate join stats (it is expensive): %s, left dd reduce by fields: %s, right dd reduce by fields: %s",
          toStringJoinClauseFields(leftActualFieldNames, rightActualFieldNames), lhsReduceByFields.toString(),
          rhsReduceByFields.toString()));
      long start = System.currentTimeMillis();
      Pair<List<Tuple2<SearchResult, Tuple4<Long, Long, Long, Integer>>>, Long> joinStats = calculateJoinStats(engine,
          lhsPairRdd, rhsPairRdd);
      logger.info(String.format("time taken for join stats calculations: %d millis",
          System.currentTimeMillis() - start));
      if (Utils.isDfsElasticModeEnabled()) {
        // In elastic mode the engine is told to lift its parallelism limit before the join runs.
        engine.unconstrainedParallelism(true);
      }
      long joinCount = joinStats.second();
      // Sizes the join's partitions from the estimated output count rather than from the input
      // sizes.
      int joinPars = hints.defaultPartitionCount(joinCount, numfields);
      Partitioner p = new HashPartitioner(joinPars);
      long maxJoinCount = getMaxJoinCountAllowed();
      // Fails before joining when the estimated output exceeds the configured maximum.
      if (maxJoinCount < joinCount) {
        throw new RuntimeException(String.format(
            "max join output count exceeded: allowed: %d, actual join count: %d, you can increase the value through configuration",
            maxJoinCount, joinCount));
      }
      logger.info(String.format(
          "sdd join: partitioned lhs and rhs: to %d partitions since estimated join output count: %d", joinPars,
          joinCount));
      List<Tuple2<SearchResult, Tuple4<Long, Long, Long, Integer>>> filteredSeeds = joinStats.first();
      if (!filteredSeeds.isEmpty()) {
        logger.info(String.format("sdd join: seed requirement detected: %d seeds", filteredSeeds.size()));
        Iterator<Tuple2<SearchResult, Tuple4<Long, Long, Long, Integer>>> fsli = filteredSeeds.iterator();
        HashMap<SearchResult, Tuple4<Long, Long, Long, Integer>> seeds = new HashMap<SearchResult, Tuple4<Long, Long, Long, Integer>>();
        while (fsli.hasNext()) {
          Tuple2<SearchResult, Tuple4<Long, Long, Long, Integer>> fsle = fsli.next();
          SearchResult key = fsle._1();
          seeds.put(key, fsle._2());
          long lhsCount1 = fsle._2()._1();
          long rhsCount1 = fsle._2()._2();
          int seed = fsle._2()._4();
          logger.info(String.format(
              "sdd join: high cartesian key: %s, lhs count: %d, rhs count: %d, calculated seed: %d",
              key.getDataMap(), lhsCount1, rhsCount1, seed));
        }
        // Both sides get the same seeds and partitioner, so a seeded left key and its repeated
        // right copies fall into the same partitions.
        lhsPairRdd = applySeed(engine, jsc, lhsPairRdd, seeds, p, true);
        rhsPairRdd = applySeed(engine, jsc, rhsPairRdd, seeds, p, false);
      } else {
        // Without seeds a side is re-partitioned only when that raises its partition count. A side
        // that already has enough partitions is left as it is to avoid a shuffle.
        int lhsPars = lhsPairRdd.getNumPartitions();
        if (joinPars > lhsPars) {
          lhsPairRdd = lhsPairRdd.partitionBy(p);
          logger.info(String.format(
              "join partition count: %d is higher than lhs partitions: %d hence dd is hash partitioned", joinPars,
              lhsPars));
        } else {
          logger.info(String.format(
              "join partition count: %d is lower than equal lhs partitions: %d hence did not re-hash partition",
              joinPars, lhsPars));
        }
        int rhsPars = rhsPairRdd.getNumPartitions();
        if (joinPars > rhsPars) {
          rhsPairRdd = rhsPairRdd.partitionBy(p);
          logger.info(String.format(
              "join partition count: %d is higher than rhs partitions: %d hence dd is hash partitioned", joinPars,
              rhsPars));
        } else {
          logger.info(String.format(
              "join partition count: %d is lower than equal rhs partitions: %d hence did not re-hash partition",
              joinPars, rhsPars));
        }
      }
    } else {
      logger.info(String.format(
          "will avoid join stats calculation: %s, left dd reduce by fields: %s, right dd reduce by fields: %s",
          toStringJoinClauseFields(leftActualFieldNames, rightActualFieldNames), lhsReduceByFields.toString(),
          rhsReduceByFields.toString()));
    }
    JoinType type = jcmd.getJoinType();
    // Source field lists let an outer join fill a missing side with null placeholders for that
    // side's fields.
    FieldMeta[] leftSourceFields = getSourceFields(jcmd.getSources(), jcmd.getLhsAlias(), true);
    FieldMeta[] rightsourceFields = getSourceFields(jcmd.getSources(), jcmd.getRhsAlias(), false);
    boolean retainMVFields = false;
    if (ctx.hasContext("retain.multi.value.fields")) {
      // Multi-value fields are filtered out of both sides before merging unless the context holds
      // "retain.multi.value.fields" set to true.
      retainMVFields = (Boolean) ctx.get("retain.multi.value.fields");
    }
    logger.debug(String.format("retain mv fields set to: %b", retainMVFields));
    JavaRDD<SearchResult> ret;
    if (type.equals(JoinType.INNER)) {
      JavaPairRDD<SearchResult, Tuple2<SearchResult, SearchResult>> joinedPairRdd = lhsPairRdd.join(rhsPairRdd);
      logger.info(String.format("sdd join: inner join output dataset contains %d partitions",
          joinedPairRdd.getNumPartitions()));
      ret = _merge1(joinedPairRdd, jcmd, retainMVFields);
    } else if (!type.equals(JoinType.FULL) && !type.equals(JoinType.OUTER)) {
      if (type.equals(JoinType.LEFT)) {
        JavaPairRDD<SearchResult, Tuple2<SearchResult, Optional<SearchResult>>> joinedPairRdd = lhsPairRdd
            .leftOuterJoin(rhsPairRdd);
        logger.info(String.format("sdd join: left outer join output dataset contains %d partitions",
            joinedPairRdd.getNumPartitions()));
        ret = _merge3(joinedPairRdd, jcmd, rightsourceFields, retainMVFields);
      } else {
        if (!type.equals(JoinType.RIGHT)) {
          throw new RuntimeException(String.format("sdd join: join type %s not supported", type));
        }
        JavaPairRDD<SearchResult, Tuple2<Optional<SearchResult>, SearchResult>> joinedPairRdd = lhsPairRdd
            .rightOuterJoin(rhsPairRdd);
        logger.info(String.format("sdd join: right outer join output dataset contains %d partitions",
            joinedPairRdd.getNumPartitions()));
        ret = _merge4(joinedPairRdd, jcmd, leftSourceFields, retainMVFields);
      }
    } else {
      // FULL and OUTER both run a full outer join.
      JavaPairRDD<SearchResult, Tuple2<Optional<SearchResult>, Optional<SearchResult>>> joinedPairRdd = lhsPairRdd
          .fullOuterJoin(rhsPairRdd);
      logger.info(String.format("sdd join: full outer join output dataset contains %d partitions",
          joinedPairRdd.getNumPartitions()));
      ret = _merge2(joinedPairRdd, jcmd, leftSourceFields, rightsourceFields, retainMVFields);
    }
    // The new secondary dataset wraps the left input's secondary RDD and chains to that dataset's
    // own secondary dataset.
    JavaRDD<SearchResult> lhsSriRdd = ((SparkDistributedDataset) lhsdd.getsriDD()).getSrRdd();
    JavaRDD<SearchResult> sriRdd = lhsSriRdd;
    DistributedDataset sridd = new SparkDistributedDataset(engine, ctx, jsc, sriRdd, lhsdd.getsriDD().getsriDD(),
        ExtractionHint.NOT_PRECOMPUTED, n, new HashSet<FieldMeta>(), false);
    // Join output is unordered, has no reduced-by fields, and its extraction hint is
    // NOT_PRECOMPUTED.
    return new SparkDistributedDataset(engine, ctx, jsc, ret, sridd, ExtractionHint.NOT_PRECOMPUTED, n,
        new HashSet<FieldMeta>(), false);
  }

  /**
   * Returns field names only when exactly two sources exist, taking index 0 for the left and 1 for
   * the right. "*" is skipped, and a non-blank alias prefixes each name, so alias "a" and field
   * "host" give "a.host".
   */
  private static FieldMeta[] getSourceFields(List<CommandNode> sources, String alias, boolean isLeft) {
    FieldMeta[] sourceFields = new FieldMeta[0];
    if (sources != null && sources.size() == 2) {
      int index = isLeft ? 0 : 1;
      List<FieldMeta> fields = new ArrayList<FieldMeta>();
      for (FieldProperties fieldName : sources.get(index).getFieldProperties()) {
        if (!"*".equals(fieldName.getName())) {
          if (alias != null && alias.trim().length() > 0) {
            fields.add(FieldMeta.newFieldMeta(alias + "." + fieldName.getName()));
          } else {
            fields.add(FieldMeta.newFieldMeta(fieldName.getName()));
          }
        }
      }
      return fields.toArray(sourceFields);
    }
    return sourceFields;
  }

  /**
   * Returns a new key with SEED_VALUE_KEY appended as its last field and leaves the input
   * untouched. A key that is already seeded makes it throw, so no key is seeded twice.
   */
  private static SearchResult addSeed(SearchResult sr, int seedVal) {
    if (sr.containsField(SEED_VALUE_KEY)) {
      throw new RuntimeException(String.format("key is already seeded: %s", sr.toString()));
    }
    HashMap<FieldMeta, Object> dataPrev = sr.getDataMap();
    SRHashMap<FieldMeta, Object> data = new SRHashMap<FieldMeta, Object>(dataPrev);
    FieldMeta[] fields = sr.getFieldNames();
    Object[] vals = sr.getFieldValues();
    FieldMeta[] newFields = new FieldMeta[fields.length + 1];
    Object[] newVals = new Object[vals.length + 1];
    System.arraycopy(fields, 0, newFields, 0, fields.length);
    System.arraycopy(vals, 0, newVals, 0, vals.length);
    data.put(SEED_VALUE_KEY, seedVal);
    newFields[newFields.length - 1] = SEED_VALUE_KEY;
    newVals[newVals.length - 1] = seedVal;
    return SearchResultFactory.getInstance().createSearchResult(data, newFields, newVals);
  }

  public static String getAliasPrefix(String alias) {
    // "a" gives "a." and "" gives "". A null alias fails on isEmpty.
    if (alias.isEmpty()) {
      return alias;
    }
    return alias + ".";
  }

  /**
   * Inner join rows always have both sides, so no placeholder field lists are needed.
   */
  private static JavaRDD<SearchResult> _merge1(
      JavaPairRDD<SearchResult, Tuple2<SearchResult, SearchResult>> joinedPairRdd, JoinCommand jcmd,
      final boolean retainMVFields) {
    final String lhsAliasPrefix = getAliasPrefix(jcmd.getLhsAlias());
    final String rhsAliasPrefix = getAliasPrefix(jcmd.getRhsAlias());
    JavaRDD<SearchResult> ret = joinedPairRdd
        .map(new Function<Tuple2<SearchResult, Tuple2<SearchResult, SearchResult>>, SearchResult>() {
          private static final long serialVersionUID = 1L;

          @Override
          public SearchResult call(Tuple2<SearchResult, Tuple2<SearchResult, SearchResult>> tuple) throws Exception {
            SearchResult key = tuple._1();
            SearchResult lhs = tuple._2()._1();
            SearchResult rhs = tuple._2()._2();
            return merge(key, lhsAliasPrefix, lhs, rhsAliasPrefix, rhs, new FieldMeta[0], new FieldMeta[0],
                retainMVFields);
          }
        });
    return ret;
  }

  /**
   * Full outer join rows may lack either side. A missing side is an empty result, and merge fills
   * in that side's source fields as nulls.
   */
  private static JavaRDD<SearchResult> _merge2(
      JavaPairRDD<SearchResult, Tuple2<Optional<SearchResult>, Optional<SearchResult>>> joinedPairRdd,
      JoinCommand jcmd, final FieldMeta[] leftFields, final FieldMeta[] rightFields, final boolean retainMVFields) {
    final String lhsAliasPrefix = getAliasPrefix(jcmd.getLhsAlias());
    final String rhsAliasPrefix = getAliasPrefix(jcmd.getRhsAlias());
    JavaRDD<SearchResult> ret = joinedPairRdd.map(
        new Function<Tuple2<SearchResult, Tuple2<Optional<SearchResult>, Optional<SearchResult>>>, SearchResult>() {
          private static final long serialVersionUID = 1L;

          @Override
          public SearchResult call(Tuple2<SearchResult, Tuple2<Optional<SearchResult>, Optional<SearchResult>>> tuple)
              throws Exception {
            SearchResult key = tuple._1();
            SearchResult lhs = SearchResultFactory.getInstance().emptyResult();
            if (tuple._2()._1().isPresent()) {
              lhs = tuple._2()._1().get();
            }
            SearchResult rhs = SearchResultFactory.getInstance().emptyResult();
            if (tuple._2()._2().isPresent()) {
              rhs = tuple._2()._2().get();
            }
            return merge(key, lhsAliasPrefix, lhs, rhsAliasPrefix, rhs, leftFields, rightFields, retainMVFields);
          }
        });
    return ret;
  }

  /**
   * Left outer join rows always have the left side. Only the right side may be missing and get
   * placeholders.
   */
  private static JavaRDD<SearchResult> _merge3(
      JavaPairRDD<SearchResult, Tuple2<SearchResult, Optional<SearchResult>>> joinedPairRdd, JoinCommand jcmd,
      final FieldMeta[] rightFields, final boolean retainMVFields) {
    final String lhsAliasPrefix = getAliasPrefix(jcmd.getLhsAlias());
    final String rhsAliasPrefix = getAliasPrefix(jcmd.getRhsAlias());
    JavaRDD<SearchResult> ret = joinedPairRdd
        .map(new Function<Tuple2<SearchResult, Tuple2<SearchResult, Optional<SearchResult>>>, SearchResult>() {
          private static final long serialVersionUID = 1L;

          @Override
          public SearchResult call(Tuple2<SearchResult, Tuple2<SearchResult, Optional<SearchResult>>> tuple)
              throws Exception {
            SearchResult key = tuple._1();
            SearchResult lhs = tuple._2()._1();
            SearchResult rhs = SearchResultFactory.getInstance().emptyResult();
            if (tuple._2()._2().isPresent()) {
              rhs = tuple._2()._2().get();
            }
            return merge(key, lhsAliasPrefix, lhs, rhsAliasPrefix, rhs, new FieldMeta[0], rightFields,
                retainMVFields);
          }
        });
    return ret;
  }

  /**
   * Right outer join rows always have the right side. Only the left side may be missing and get
   * placeholders.
   */
  private static JavaRDD<SearchResult> _merge4(
      JavaPairRDD<SearchResult, Tuple2<Optional<SearchResult>, SearchResult>> joinedPairRdd, JoinCommand jcmd,
      final FieldMeta[] leftFields, final boolean retainMVFields) {
    final String lhsAliasPrefix = getAliasPrefix(jcmd.getLhsAlias());
    final String rhsAliasPrefix = getAliasPrefix(jcmd.getRhsAlias());
    JavaRDD<SearchResult> ret = joinedPairRdd
        .map(new Function<Tuple2<SearchResult, Tuple2<Optional<SearchResult>, SearchResult>>, SearchResult>() {
          private static final long serialVersionUID = 1L;

          @Override
          public SearchResult call(Tuple2<SearchResult, Tuple2<Optional<SearchResult>, SearchResult>> tuple)
              throws Exception {
            SearchResult key = tuple._1();
            SearchResult lhs = SearchResultFactory.getInstance().emptyResult();
            if (tuple._2()._1().isPresent()) {
              lhs = tuple._2()._1().get();
            }
            SearchResult rhs = tuple._2()._2();
            return merge(key, lhsAliasPrefix, lhs, rhsAliasPrefix, rhs, leftFields, new FieldMeta[0],
                retainMVFields);
          }
        });
    return ret;
  }

  /*
   * Merges the two sides of a joined record, prefixing field names with the
   * aliases; a missing side contributes its source fields as null fields.
   */
  private static SearchResult merge(SearchResult key, String lhsAliasPrefix, SearchResult lhs, String rhsAliasPrefix,
      SearchResult rhs, FieldMeta[] leftFields, FieldMeta[] rightFields, boolean retainMVFields) {
    FieldMeta[] lhsFieldNames = null;
    Object[] lhsFieldValues = null;
    FieldMeta[] rhsFieldNames = null;
    Object[] rhsFieldValues = null;
    if (!retainMVFields) {
      lhs = lhs.filterMVs();
      rhs = rhs.filterMVs();
    }
    int lhsLen = 0;
    if (lhs != null) {
      lhsFieldNames = lhs.getFieldNames();
      lhsFieldValues = lhs.getFieldValues();
      lhsLen = lhsFieldValues.length;
    }
    int rhsLen = 0;
    if (rhs != null) {
      rhsFieldNames = rhs.getFieldNames();
      rhsFieldValues = rhs.getFieldValues();
      rhsLen = rhsFieldNames.length;
    }
    // Each side takes either its own field count or, when it is empty, its source field count. For
    // example, 3 left fields with an empty right side that has 4 source fields give 7 slots.
    int totalLen = (lhsLen == 0 ? leftFields.length : lhsLen) + (rhsLen == 0 ? rightFields.length : rhsLen);
    FieldMeta[] fields = new FieldMeta[totalLen];
    Object[] vals = new Object[totalLen];
    SRHashMap<FieldMeta, Object> ret = new SRHashMap<FieldMeta, Object>(totalLen * 2);
    int keyLen = 0;
    int lhsSlots = lhsLen == 0 ? leftFields.length : lhsLen;
    if (lhs != null) {
      // An empty side gets NullField placeholders under its source field names. These names
      // already carry the alias prefix from getSourceFields.
      if (lhsLen == 0) {
        for (int i = 0; i < leftFields.length; i++) {
          FieldMeta fieldName = leftFields[i];
          if (!Utils.isInternalFieldToSuppress(retainMVFields, fieldName)) {
            Object fieldValue = new NullField(true);
            ret.put(fieldName, fieldValue);
            fields[keyLen + i] = fieldName;
            vals[keyLen + i] = fieldValue;
          }
        }
      } else {
        for (int i = 0; i < lhsLen; i++) {
          FieldMeta fieldName = lhsFieldNames[i];
          Object fieldValue = lhsFieldValues[i];
          FieldMeta newFieldName = null;
          // Internal fields keep their names. Ordinary fields are prefixed with the side's alias,
          // so equal names from both sides do not collide.
          if (Utils.isInternalFieldToSuppress(retainMVFields, fieldName)) {
            newFieldName = fieldName;
          } else {
            newFieldName = FieldMeta.newFieldMeta(lhsAliasPrefix + fieldName);
          }
          ret.put(newFieldName, fieldValue);
          fields[keyLen + i] = newFieldName;
          vals[keyLen + i] = fieldValue;
        }
      }
    }
    if (rhs != null) {
      if (rhsLen == 0) {
        for (int i = 0; i < rightFields.length; i++) {
          FieldMeta fieldName = rightFields[i];
          // Right-side placeholders never overwrite a field the left side already set.
          if (!Utils.isInternalFieldToSuppress(retainMVFields, fieldName) && !ret.containsKey(fieldName)) {
            Object fieldValue = new NullField(true);
            ret.put(fieldName, fieldValue);
            fields[keyLen + lhsSlots + i] = fieldName;
            vals[keyLen + lhsSlots + i] = fieldValue;
          }
        }
      } else {
        for (int i = 0; i < rhsLen; i++) {
          FieldMeta fieldName = rhsFieldNames[i];
          Object fieldValue = rhsFieldValues[i];
          FieldMeta newFieldName = null;
          if (Utils.isInternalFieldToSuppress(retainMVFields, fieldName)) {
            newFieldName = fieldName;
            // When both sides carry the same internal field, the left value wins and the right one
            // is skipped.
            if (ret.containsKey(newFieldName)) {
              continue;
            }
          } else {
            newFieldName = FieldMeta.newFieldMeta(rhsAliasPrefix + fieldName);
          }
          ret.put(newFieldName, fieldValue);
          fields[keyLen + lhsSlots + i] = newFieldName;
          vals[keyLen + lhsSlots + i] = fieldValue;
        }
      }
    }
    SearchResult srRet = SearchResultFactory.getInstance().createSearchResult(ret, fields, vals);
    return srRet;
  }

  @Override
  public int partitions() {
    // Reads the partition count from the RDD without running a job.
    return srRdd.getNumPartitions();
  }

  @Override
  public ExtractionHint fieldExtractionHint() {
    return fieldExtractionHint;
  }

  @Override
  public DistributedDataset transform(Reporter reporter) {
    return _report(engine, ctx, jsc, srRdd, sridd, reporter, fieldExtractionHint, n, reducedByFields, ordered);
  }

  private static DistributedDataset _report(ComputeEngine engine, ComputeEngineContext ctx, JavaSparkContext jsc,
      JavaRDD<SearchResult> srRdd, DistributedDataset sridd, final Reporter reporter,
      ExtractionHint fieldExtractionHint, long n, HashSet<FieldMeta> reducedByFields, boolean ordered) {
    // Hands each record to the reporter along with its partition index.
    JavaRDD<SearchResult> ret = srRdd.mapPartitionsWithIndex(
        new Function2<Integer, Iterator<SearchResult>, Iterator<SearchResult>>() {
          private static final long serialVersionUID = 1L;

          @Override
          public Iterator<SearchResult> call(Integer parId, Iterator<SearchResult> srs) throws Exception {
            while (srs.hasNext()) {
              SearchResult sr = srs.next();
              reporter.report(parId, sr);
            }
            return srs;
          }
        }, true);
    return new SparkDistributedDataset(engine, ctx, jsc, ret, sridd, fieldExtractionHint, n, reducedByFields,
        ordered);
  }

  @Override
  public DistributedDataset transform(Filter filter) {
    return _filter(engine, ctx, jsc, srRdd, sridd, fieldExtractionHint, filter, n, reducedByFields, ordered);
  }

  private static DistributedDataset _filter(ComputeEngine engine, ComputeEngineContext ctx, JavaSparkContext jsc,
      JavaRDD<SearchResult> srRdd, DistributedDataset sridd, ExtractionHint fieldExtractionHint, final Filter filter,
      long n, HashSet<FieldMeta> reducedByFields, boolean ordered) {
    // Lazy filter. Partitions and order within them are kept, so the ordered flag is passed on.
    JavaRDD<SearchResult> ret = srRdd.filter(new Function<SearchResult, Boolean>() {
      private static final long serialVersionUID = 1L;

      @Override
      public Boolean call(SearchResult sr) throws Exception {
        return filter.accept(sr);
      }
    });
    return new SparkDistributedDataset(engine, ctx, jsc, ret, sridd, fieldExtractionHint, n, reducedByFields,
        ordered);
  }

  @Override
  public DistributedDataset resetSearchResults(List<SearchResult> srs, int numPars) {
    // Replaces the records with a driver-side list spread over numPars partitions. The result is
    // marked unordered.
    JavaRDD<SearchResult> ret = jsc.parallelize(srs, numPars);
    return new SparkDistributedDataset(engine, ctx, jsc, ret, sridd, fieldExtractionHint, n, reducedByFields, false);
  }

  @Override
  public HashSet<FieldMeta> getReducedByFields() {
    // Returns the live set, so a change by the caller also changes every dataset that shares it.
    return reducedByFields;
  }

  @Override
  public DistributedDataset limit(long n) {
    return _limit(engine, ctx, this.jsc, this, this.srRdd, this.sridd, n, this.fieldExtractionHint, this.reducedByFields,
        this.ordered);
  }

  /**
   * Adds _dataset_index and _dataset_streaming fields to each record. Union sorts by these fields
   * so that records from each input stay grouped.
   */
  public static JavaRDD<SearchResult> _mapPartitionsWithDatasetId(JavaRDD<SearchResult> rdd, final int datasetId,
      final boolean streaming) {
    final FieldMeta[] datasetFields = new FieldMeta[] { FieldMeta.newFieldMeta("_dataset_index"),
        FieldMeta.newFieldMeta("_dataset_streaming") };
    return rdd.mapPartitions(new FlatMapFunction<Iterator<SearchResult>, SearchResult>() {
      private static final long serialVersionUID = 1L;

      @Override
      public Iterator<SearchResult> call(Iterator<SearchResult> srIterator) throws Exception {
        return new Iterator<SearchResult>() {
          @Override
          public boolean hasNext() {
            return srIterator.hasNext();
          }

          @Override
          public SearchResult next() {
            if (hasNext()) {
              SearchResult sr = SearchResultFactory.getInstance().merge(srIterator.next(), SearchResultFactory
                  .getInstance().createSearchResult(datasetFields, new Object[] { datasetId, streaming ? true : null }));
              return sr;
            } else {
              return null;
            }
          }

          @Override
          public void remove() {
          }
        };
      }

    }, true);
  }

  /**
   * Prepares one union input: it sorts it by the union's sort fields when the command and the
   * input call for it, then tags it with its dataset id.
   */
  private static JavaRDD<SearchResult> _sort_union_dataset(JavaRDD<SearchResult> rdd, final int datasetId,
      final boolean streamingDataset, int partitions, final UnionCommand ucmd) {

    final List<IOrdering> sortByFields = ucmd.getSortByFields();
    final List<FieldMeta> fieldsMeta = new ArrayList<FieldMeta>();

    for (IOrdering ordering : sortByFields) {
      fieldsMeta.add(FieldMeta.newFieldMeta(ordering.getField().getByName()));
    }
    if (ucmd.repartition()) {
      return _repartition_sort_union_dataset(rdd, datasetId, streamingDataset, ucmd.getSortByFields(), fieldsMeta,
          partitions);
    }

    // Only streaming inputs with sort fields are sorted. Others are just tagged.
    if (streamingDataset && !sortByFields.isEmpty()) {
      JavaPairRDD<SearchResult, SearchResult> prdd = rdd
          .mapToPair(new PairFunction<SearchResult, SearchResult, SearchResult>() {
            private static final long serialVersionUID = 1L;

            @Override
            public Tuple2<SearchResult, SearchResult> call(SearchResult sr) throws Exception {

              int len = sortByFields.size();
              FieldMeta[] fieldNames = new FieldMeta[len];
              Object[] fieldValues = new Object[len];
              SRHashMap<FieldMeta, Object> key = new SRHashMap<FieldMeta, Object>(len * 2);

              for (int i = 0; i < len; i++) {
                FieldMeta fieldName = fieldsMeta.get(i);
                Object val = sr.getFieldValue(fieldName);

                key.put(fieldName, val);
                fieldNames[i] = fieldName;
                fieldValues[i] = val;
              }

              return new Tuple2<SearchResult, SearchResult>(
                  SearchResultFactory.getInstance().createSearchResult(key, fieldNames, fieldValues), sr);
            }
          });

      SearchResultComparator comp = new SearchResultComparator(sortByFields);
      // Global sort by the sort field values, so the streaming input enters the union in order.
      JavaPairRDD<SearchResult, SearchResult> sortedrdd = prdd.sortByKey(comp);

      rdd = sortedrdd.map(new Function<Tuple2<SearchResult, SearchResult>, SearchResult>() {
        private static final long serialVersionUID = 1L;

        @Override
        public SearchResult call(Tuple2<SearchResult, SearchResult> v1) throws Exception {
          return v1._2();
        }
      });

    }

    return _mapPartitionsWithDatasetId(rdd, datasetId, streamingDataset);
  }

  private static int closestPrimeNumber(int num) {
    // Delegates to PrimeUtils for the prime closest to the given number.
    PrimeUtils cp = new PrimeUtils();
    return cp.getClosestPrime(num);
  }

  /**
   * Like the plain union sort, but instead of a global sort it hash-partitions by the first sort
   * field over a prime number of partitions and sorts within each partition.
   */
  private static JavaRDD<SearchResult> _repartition_sort_union_dataset(JavaRDD<SearchResult> rdd, final int datasetId,
      final boolean streamingDataset, final List<IOrdering> sortByFields, final List<FieldMeta> fieldsMeta,
      int partitions) {
    if (streamingDataset && !sortByFields.isEmpty()) {
      JavaPairRDD<SearchResult, SearchResult> prdd = rdd
          .mapToPair(new PairFunction<SearchResult, SearchResult, SearchResult>() {
            private static final long serialVersionUID = 1L;

            @Override
            public Tuple2<SearchResult, SearchResult> call(SearchResult sr) throws Exception {

              int len = sortByFields.size();
              FieldMeta[] fieldNames = new FieldMeta[len];
              Object[] fieldValues = new Object[len];
              SRHashMap<FieldMeta, Object> key = new SRHashMap<FieldMeta, Object>(len * 2);

              for (int i = 0; i < len; i++) {
                FieldMeta fieldName = fieldsMeta.get(i);
                Object val = sr.getFieldValue(fieldName);

                key.put(fieldName, val);
                fieldNames[i] = fieldName;
                fieldValues[i] = val;
              }

              return new Tuple2<SearchResult, SearchResult>(
                  SearchResultFactory.getInstance().createSearchResult(key, fieldNames, fieldValues), sr);
            }
          });

      int newPars = closestPrimeNumber(partitions);
      logger.info("Repartition and sort within partitions " + newPars);
      // The first sort field must hold TimeField values. Any other type fails with
      // ClassCastException inside the partitioner.
      final FieldMeta fieldName = fieldsMeta.get(0);
      prdd = prdd.repartitionAndSortWithinPartitions(new Partitioner() {

        private static final long serialVersionUID = 1L;

        @Override
        public int getPartition(Object key) {
          SearchResult k = (SearchResult) key;
          TimeField timeField = (TimeField) k.getFieldValue(fieldName);
          return Math.abs(timeField.hashCode() % closestPrimeNumber(newPars));
        }

        @Override
        public int numPartitions() {
          return newPars;
        }

      }, new SearchResultComparator(sortByFields));

      rdd = prdd.map(new Function<Tuple2<SearchResult, SearchResult>, SearchResult>() {
        private static final long serialVersionUID = 1L;

        @Override
        public SearchResult call(Tuple2<SearchResult, SearchResult> v1) throws Exception {
          return v1._2();
        }
      });

    }
    return _mapPartitionsWithDatasetId(rdd, datasetId, streamingDataset);
  }

  @Override
  public DistributedDataset customUnion(UnionCommand ucmd) {
    // A cursored union is globally sorted by dataset index, then by streaming flag, then by newest
    // time first. Otherwise this dataset is returned unchanged.
    if (ucmd.cursored()) {
      List<IOrdering> sortByFields = ImmutableList.of((IOrdering) new SortNode("_dataset_index", SortOrder.ASC),
          (IOrdering) new SortNode("_dataset_streaming", SortOrder.ASC),
          (IOrdering) new SortNode("_time", SortOrder.DESC));
      return sort(sortByFields);
    }
    return this;
  }

  @Override
  public DistributedDataset union(List<DistributedDataset> rhs, final UnionCommand ucmd, boolean streaming) {
    // The assert runs only with assertions enabled, so in normal runs a smaller list is not
    // rejected.
    assert (rhs.size() > 1);
    int totalPartitions = 0;
    for (int i = 0; i < rhs.size(); i++) {
      totalPartitions += ((SparkDistributedDataset) rhs.get(i)).getSrRdd().getNumPartitions();
    }
    List<CommandNode> sources = ucmd.getSources();
    // Every streaming input shares id 1. Batch inputs count upward from 2, one id per input.
    int datasetId = 1; // For streaming, datasetId starts from 1, for batch it starts from 2.
    int sourcesIndex = 0;

    if (streaming == false) {
      datasetId++;
      // With fewer inputs than sources, the inputs match the last sources. For example, 3 sources
      // and 2 inputs start at source index 1.
      if (rhs.size() == sources.size()) {
        sourcesIndex = 0;
      } else {
        sourcesIndex = sources.size() - rhs.size();
      }
    }
    DistributedDataset dummydd = null;
    // This dataset's records come first in the union. The rhs inputs are appended after them in
    // list order.
    JavaRDD<SearchResult> urdd = getSrRdd();
    for (int i = 0; i < rhs.size(); i++) {
      SparkDistributedDataset srdd = (SparkDistributedDataset) rhs.get(i);
      JavaRDD<SearchResult> rdd = srdd.getSrRdd();
      if (dummydd == null) {
        dummydd = srdd.getsriDD();
      }
      // A streaming union flags every input as streaming. Otherwise each input is flagged by
      // whether its source command is SP_STREAM.
      if (ucmd.sort()) {
        rdd = _sort_union_dataset(rdd, datasetId,
            streaming ? streaming : sources.get(sourcesIndex).getCommandType() == CommandType.SP_STREAM
                ? Boolean.TRUE
                : Boolean.FALSE,
            totalPartitions / rhs.size(), ucmd);
      }
      urdd = jsc.union(urdd, rdd);
      logger.debug("[rhs] fieldExtractionHint=" + srdd.fieldExtractionHint + ", reducedByFields=" + srdd.reducedByFields
          + ", partitioner=" + rdd.partitioner() + ", No. partition=" + rdd.getNumPartitions());

      if (streaming == false) {
        datasetId++;
      }
      sourcesIndex++;
    }
    
    // Persisted on disk because the union feeds the coalesce and may feed the cursored sort as
    // well.
    urdd = urdd.persist(StorageLevel.DISK_ONLY());
    if (ucmd.coalesce()) {
      // The target is the sum of the rhs inputs' partition counts. Partitions from this dataset's
      // own RDD are not included in that sum.
      urdd = urdd.coalesce(totalPartitions);
      logger.info(String.format("coalesced union dd to: %d", totalPartitions));
    }
    
    if (ucmd.cursored()) {
      List<IOrdering> sortByFields = ImmutableList.of((IOrdering) new SortNode("_dataset_index", SortOrder.ASC),
          (IOrdering) new SortNode("_dataset_streaming", SortOrder.DESC),
          (IOrdering) new SortNode("_time", SortOrder.DESC));

      // The cursored sort orders streaming before batch within an index, using DESC on the flag,
      // and then newest time first.
      DistributedDataset sortedRdd = _sort(engine, ctx, jsc, urdd, sridd, null, sortByFields, fieldExtractionHint, n,
          reducedByFields, -1);
      urdd = ((SparkDistributedDataset) sortedRdd).getSrRdd();
    }

    logger.debug("[union] fieldExtractionHint=" + fieldExtractionHint + ", reducedByFields=" + reducedByFields
        + ", partitioner=" + urdd.partitioner() + ", No. partition=" + urdd.getNumPartitions());

    // The union takes its secondary dataset from the first rhs input and resets n to -1.
    return new SparkDistributedDataset(engine, ctx, jsc, urdd, dummydd, ExtractionHint.NOT_PRECOMPUTED, -1,
        reducedByFields, false);
  }
  
  @Override
  public DistributedDataset empty(ExtractionHint fieldExtractionHint) {
    List<SearchResult> dummy = new ArrayList<SearchResult>();
    // An empty list spread over one partition gives an empty dataset. Its reduced-by set is new,
    // and the result is unordered.
    JavaRDD<SearchResult> ret = jsc.parallelize(dummy, 1);
    return new SparkDistributedDataset(engine, ctx, jsc, ret, sridd, fieldExtractionHint, -1,
        new HashSet<FieldMeta>(), false);
  }

  @Override
  public DistributedDataset last(long n) {
    return _last(engine, ctx, jsc, srRdd, sridd, n, fieldExtractionHint, reducedByFields, ordered);
  }

  /**
   * Retrieves the last n rows of an RDD
   * 
   * @param sc        current SparkContext
   * @param rdd       the RDD of which we extract the ending rows from
   * @param n         the number of last rows to extract
   * @return RDD containing only the last n rows of the input RDD
   */
  private static DistributedDataset _last(ComputeEngine engine, ComputeEngineContext ctx, JavaSparkContext sc,
      JavaRDD<SearchResult> rdd, DistributedDataset sridd, final long n, ExtractionHint fieldExtractionHint,
      HashSet<FieldMeta> reducedByFields, boolean ordered) {

    // Rejects n ≤ 0 before building any lineage.
    if (n <= 0) {
      throw new IllegalArgumentException("sdd last: limit value needs to be greater than 0.");
    }
    logger.debug(String.format("Number of partitions: %d", rdd.getNumPartitions()));
    // rdd.count() runs a full Spark job here at any log level, because the format argument is
    // evaluated before the logger checks whether debug is enabled.
    logger.debug(String.format("Number of elements: %d", rdd.count()));
    logger.debug(fieldExtractionHint.toString());
    logger.debug(reducedByFields.toString());

    // Each partition of the RDD is traversed by an iterator, which extracts
    // the last N records by first storing them in a FIFO queue.
    Function2<Integer, Iterator<SearchResult>, Iterator<SearchResult>> extractLastN = new Function2<Integer, Iterator<SearchResult>, Iterator<SearchResult>>() {
      private static final long serialVersionUID = 1L;

      @Override
      public Iterator<SearchResult> call(Integer splitIdx, java.util.Iterator<SearchResult> iterator) throws Exception {

        // Sliding window: once the queue holds n + 1 records, the oldest is dropped. For example,
        // with n = 2 the records a, b, c leave b and c.
        LinkedList<SearchResult> fifo = new LinkedList<SearchResult>();

        while (iterator.hasNext()) {
          fifo.add(iterator.next());
          if (fifo.size() > n) {
            fifo.pop();
          }
        }

        return fifo.iterator();
      }
    };

    // RDD containing all the last N rows of each partition
    rdd = rdd.mapPartitionsWithIndex(extractLastN, true);

    // Next step, we want to extract the actual globally last N rows.
    // To this end, we assign all rows a global unique id so that we can sort them
    // to
    // extract the last N ones

    // The rows of each partition will be assigned an id pairing their current
    // partition id (splitIdx) and their index in the current partition

    Function2<Integer, Iterator<SearchResult>, Iterator<Tuple2<Tuple2<Integer, Integer>, SearchResult>>> assignUniqueId = new Function2<Integer, Iterator<SearchResult>, Iterator<Tuple2<Tuple2<Integer, Integer>, SearchResult>>>() {
      private static final long serialVersionUID = 1L;

      @Override
      public Iterator<Tuple2<Tuple2<Integer, Integer>, SearchResult>> call(Integer splitIdx,
          Iterator<SearchResult> iterator) throws Exception {

        return new Iterator<Tuple2<Tuple2<Integer, Integer>, SearchResult>>() {

          int elementIdx = 0;

          @Override
          public boolean hasNext() {
            return iterator.hasNext();
          }

          @Override
          public Tuple2<Tuple2<Integer, Integer>, SearchResult> next() {
            Tuple2<Integer, Integer> id = new Tuple2<Integer, Integer>(splitIdx, elementIdx);
            ++elementIdx;
            return new Tuple2<Tuple2<Integer, Integer>, SearchResult>(id, iterator.next());
          }

          @Override
          public void remove() {
          }
        };
      }
    };

    // RDD containing records and their corresponding id
    JavaRDD<Tuple2<Tuple2<Integer, Integer>, SearchResult>> dataWithUniqueIdRDD = rdd
        .mapPartitionsWithIndex(assignUniqueId, true);

    // Rows are sorted by their id, then we can retrieve the last n rows
    JavaPairRDD<Tuple2<Integer, Integer>, SearchResult> dataWithUniqueIdPairRDD = dataWithUniqueIdRDD
        .mapToPair(new PairFunction<Tuple2<Tuple2<Integer, Integer>, SearchResult>, Tuple2<Integer, Integer>, SearchResult>() {

          private static final long serialVersionUID = 1L;

          @Override
          public Tuple2<Tuple2<Integer, Integer>, SearchResult> call(
              Tuple2<Tuple2<Integer, Integer>, SearchResult> row) throws Exception {
            return row;
          }
        });

    // RowIdComparator sorts by partition index descending, then by position descending, so the
    // dataset's final record comes first.
    dataWithUniqueIdPairRDD = dataWithUniqueIdPairRDD.sortByKey(new RowIdComparator());
    // take(n) on that descending order picks the n records nearest the end of the dataset. They
    // come out in that order and are put into one partition.
    List<Tuple2<Tuple2<Integer, Integer>, SearchResult>> pairList = dataWithUniqueIdPairRDD.take((int) n);

    ArrayList<SearchResult> elements = new ArrayList<SearchResult>();

    for (Tuple2<Tuple2<Integer, Integer>, SearchResult> pair : pairList) {
      elements.add(pair._2());
    }

    rdd = sc.parallelize(elements, 1);

    return new SparkDistributedDataset(engine, ctx, sc, rdd, sridd, fieldExtractionHint, n, reducedByFields, ordered);
  }

  @Override
  public DistributedDataset reverse() {
    return _reverse(engine, ctx, jsc, srRdd, sridd, fieldExtractionHint, n, reducedByFields, ordered);
  }

  /**
   * Reverses the whole dataset by tagging each record with its partition index and position,
   * sorting those ids in descending order, and then dropping the ids.
   */
  private static DistributedDataset _reverse(ComputeEngine engine, ComputeEngineContext ctx, JavaSparkContext sc,
      JavaRDD<SearchResult> rdd, DistributedDataset sridd, ExtractionHint fieldExtractionHint, long n,
      HashSet<FieldMeta> reducedByFields, boolean ordered) {

    logger.debug(String.format("Number of partitions: %d", rdd.getNumPartitions()));
    logger.debug(String.format("Number of elements: %d", rdd.count()));
    logger.debug(fieldExtractionHint.toString());
    logger.debug(reducedByFields.toString());

    // The rows of each partition will be assigned an id pairing their current
    // partition id (splitIdx) and their index in the current partition

    Function2<Integer, Iterator<SearchResult>, Iterator<Tuple2<Tuple2<Integer, Integer>, SearchResult>>> assignUniqueId = new Function2<Integer, Iterator<SearchResult>, Iterator<Tuple2<Tuple2<Integer, Integer>, SearchResult>>>() {
      private static final long serialVersionUID = 1L;

      @Override
      public Iterator<Tuple2<Tuple2<Integer, Integer>, SearchResult>> call(Integer splitIdx,
          Iterator<SearchResult> iterator) throws Exception {

        return new Iterator<Tuple2<Tuple2<Integer, Integer>, SearchResult>>() {

          int elementIdx = 0;

          @Override
          public boolean hasNext() {
            return iterator.hasNext();
          }

          @Override
          public Tuple2<Tuple2<Integer, Integer>, SearchResult> next() {
            Tuple2<Integer, Integer> id = new Tuple2<Integer, Integer>(splitIdx, elementIdx);
            ++elementIdx;
            return new Tuple2<Tuple2<Integer, Integer>, SearchResult>(id, iterator.next());
          }

          @Override
          public void remove() {
          }
        };
      }
    };

    // RDD containing records and their corresponding id
    JavaRDD<Tuple2<Tuple2<Integer, Integer>, SearchResult>> dataWithUniqueIdRDD = rdd
        .mapPartitionsWithIndex(assignUniqueId, true);

    // Rows are sorted by their id in reverse order
    JavaPairRDD<Tuple2<Integer, Integer>, SearchResult> dataWithUniqueIdPairRDD = dataWithUniqueIdRDD
        .mapToPair(new PairFunction<Tuple2<Tuple2<Integer, Integer>, SearchResult>, Tuple2<Integer, Integer>, SearchResult>() {

          private static final long serialVersionUID = 1L;

          @Override
          public Tuple2<Tuple2<Integer, Integer>, SearchResult> call(
              Tuple2<Tuple2<Integer, Integer>, SearchResult> row) throws Exception {
            return row;
          }
        });

    // The descending sort is what reverses the records. It runs a range-partitioned shuffle over
    // every record.
    dataWithUniqueIdPairRDD = dataWithUniqueIdPairRDD.sortByKey(new RowIdComparator());

    FlatMapFunction<Iterator<Tuple2<Tuple2<Integer, Integer>, SearchResult>>, SearchResult> removeUniqueId = new FlatMapFunction<Iterator<Tuple2<Tuple2<Integer, Integer>, SearchResult>>, SearchResult>() {

      private static final long serialVersionUID = 1L;

      @Override
      public Iterator<SearchResult> call(
          Iterator<Tuple2<Tuple2<Integer, Integer>, SearchResult>> iterator) throws Exception {
        return new Iterator<SearchResult>() {

          @Override
          public boolean hasNext() {
            return iterator.hasNext();
          }

          @Override
          public SearchResult next() {
            return iterator.next()._2();
          }

          @Override
          public void remove() {
          }
        };
      }
    };

    // RDD containing only the search results sorted by their corresponding id
    rdd = dataWithUniqueIdPairRDD.mapPartitions(removeUniqueId, true);

    return new SparkDistributedDataset(engine, ctx, sc, rdd, sridd, fieldExtractionHint, n, reducedByFields, ordered);
  }

  /**
   * Orders row ids descending by partition index, then descending by the index
   * within the partition
   */
  private static class RowIdComparator implements Comparator<Tuple2<Integer, Integer>>, Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public int compare(Tuple2<Integer, Integer> lhs, Tuple2<Integer, Integer> rhs) {
      // the row with the higher partition index sorts first
      if (rhs._1() > lhs._1()) {
        // A positive value puts lhs after rhs. For example, (3, 0) sorts before (1, 5).
        return 1;
      } else if (rhs._1() < lhs._1()) {
        return -1;
      }
      // If their partition index is the same,
      // we consider the rank within the partition instead.
      if (rhs._2() > lhs._2()) {
        return 1;
      } else if (rhs._2() < lhs._2()) {
        return -1;
      }

      return 0;
    }
  }

  @Override
  public DistributedDataset setSriDD(DistributedDataset sridd) {
    // Returns a copy that shares the same RDD but has a different secondary dataset.
    return new SparkDistributedDataset(engine, ctx, jsc, srRdd, sridd, fieldExtractionHint, n, reducedByFields,
        ordered);
  }

  @Override
  public DistributedDataset getsriDD() {
    return this.sridd;
  }

  /**
   * Runs the map partitioner on every partition, or only on partition includeParId when that is
   * zero or more. Every other partition then yields nothing.
   */
  private static DistributedDataset _mapPartitions(ComputeEngine engine, ComputeEngineContext ctx, JavaSparkContext jsc,
      JavaRDD<SearchResult> srRdd, DistributedDataset sridd, final MapPartitioner mapPartitioner, long n,
      HashSet<FieldMeta> reducedByFields, final int includeParId, boolean ordered) {
    JavaRDD<SearchResult> ret = srRdd.mapPartitionsWithIndex(
        new Function2<Integer, Iterator<SearchResult>, Iterator<SearchResult>>() {
          private static final long serialVersionUID = 1L;

          @Override
          public Iterator<SearchResult> call(Integer parid, Iterator<SearchResult> srs) throws Exception {
            if (includeParId >= 0) {
              if (parid != includeParId) {
                return (new ArrayList<SearchResult>()).iterator();
              }
            }
            return mapPartitioner.mapPartitions(parid, srs);
          }
        }, false);
    return new SparkDistributedDataset(engine, ctx, jsc, ret, sridd, mapPartitioner.fieldExtractionHint(), n,
        reducedByFields, ordered);
  }

  @Override
  public DistributedDataset transform(MapPartitioner mapPartitioner) {
    return _mapPartitions(engine, ctx, jsc, srRdd, sridd, mapPartitioner, n, reducedByFields, -1, ordered);
  }

  @Override
  public DistributedDataset transform(MapPartitioner mapPartitioner, int includeParId) {
    return _mapPartitions(engine, ctx, jsc, srRdd, sridd, mapPartitioner, n, reducedByFields, includeParId, ordered);
  }

  @Override
  public void foreach(Actor actor) {
    // Runs the actor on the executors for every record. Nothing comes back to the driver.
    _foreach(srRdd, actor);
  }

  private static void _foreach(JavaRDD<SearchResult> srrdd, final Actor actor) {
    srrdd.foreach(new VoidFunction<SearchResult>() {
      private static final long serialVersionUID = 1L;
      public void call(SearchResult sr) throws Exception {
        actor.act(sr);
      }
    });

  }

  @Override
  public void setContext(ComputeEngineContext ctx) {
    this.ctx = ctx;
  }

  @Override
  public List<SearchResult> retrieve(int numSrs) {
    // take fetches only enough partitions to return numSrs records to the driver.
    return srRdd.take(numSrs);
  }

  /**
   * DFS_USE_NEW_DEDUP_EXECUTION wins when it is set and not blank. Otherwise the limits.conf
   * setting enable_new_dedup_execution decides, and the default is the older path.
   */
  private boolean useNewDedupExecution() {
    boolean newDedup = false;
    String newDedupStr = System.getenv("DFS_USE_NEW_DEDUP_EXECUTION");
    boolean setViaEnvvar = false;
    if (newDedupStr != null && !newDedupStr.trim().isEmpty()) {
      try {
        newDedup = Boolean.parseBoolean(newDedupStr);
        setViaEnvvar = true;
      } catch (Throwable t) {
        logger.warn(String.format("could not parse new dedup execution to boolean: %s", newDedupStr));
      }
    }
    boolean setViaConf = false;
    if (setViaEnvvar == false) {
      String newDedupConfStr = (String) ctx.get("splunkConf/limits.conf/dfs::transformers/enable_new_dedup_execution");
      if (newDedupConfStr != null) {
        try {
          newDedup = Boolean.parseBoolean(newDedupConfStr);
          setViaConf = true;
        } catch (Throwable t) {
          logger.warn(String.format("could not parse new dedup conf setting to boolean: %s", newDedupStr));
        }
      }
    }
    logger.info(String.format("use new dedup execution: %b, set via envvar: %b, set via conf: %b", newDedup,
        setViaEnvvar, setViaConf));
    return newDedup;
  }

  @Override
  public DistributedDataset dedup(DedupCommand dedupComand, boolean boostPartitions) {
    // The new path dedups in each partition before and after a hash shuffle. The older path sorts
    // everything into dedup-field partitions and counts within each group.
    if (useNewDedupExecution()) {
      return _dedup2(engine, ctx, jsc, srRdd, sridd, fieldExtractionHint, dedupComand, boostPartitions, ordered);
    }
    return _dedup(engine, ctx, jsc, srRdd, sridd, fieldExtractionHint, dedupComand, boostPartitions, ordered);
  }

  /**
   * Sends records with equal dedup field values to the same partition by hashing only those fields
   * from the key.
   */
  public static class DedupPartitioner extends Partitioner implements Serializable {
    private static final long serialVersionUID = 1L;
    private int partitions;
    private HashSet<FieldMeta> dedupFieldsSet;

    public DedupPartitioner(int maxPartitions, HashSet<FieldMeta> dedupFields) {
      partitions = maxPartitions;
      dedupFieldsSet = dedupFields;
    }

    /**
     * Java-style hash over the by-field values, 31 × hash + value hash, with a missing field
     * counting as the empty string field. The loop follows the HashSet's iteration order, which is
     * the same for equal sets.
     */
    public int getPartitioningKeyHash(SearchResult sr, HashSet<FieldMeta> byFields) {
      int hashCode = 1;
      int prime = 31;
      if (byFields != null) {
        int len = byFields.size();
        FieldMeta[] byFieldsArray = byFields.toArray(new FieldMeta[len]);
        Object[] keyFieldValues = new Object[len];
        for (int i = 0; i < len; i++) {
          FieldMeta fieldName = byFieldsArray[i];
          Object val = sr.getFieldValue(fieldName);
          if (val == null) {
            keyFieldValues[i] = ComputeEngineConstants.EMPTY_STRING_FIELD;
          } else {
            keyFieldValues[i] = val;
          }
        }
        for (int i = 0; i < keyFieldValues.length; i++) {
          Object fieldValue = keyFieldValues[i];
          hashCode = hashCode * prime + ((fieldValue != null) ? fieldValue.hashCode() : 0);
        }
      }
      return hashCode;
    }

    @Override
    public int getPartition(Object key) {
      SearchResult sr = (SearchResult) key;
      int paritioningHash = getPartitioningKeyHash(sr, dedupFieldsSet);
      // The modulo can be negative, so its absolute value is taken. For example, a hash of -7 with
      // 4 partitions gives -3, which becomes 3.
      return Math.abs(paritioningHash % partitions);
    }

    @Override
    public int numPartitions() {
      return partitions;
    }
  }

  /**
   * Builds a dedup key from the dedup and sort fields, with the full record as the value. Values
   * are type-converted only for fields that also appear in the command's sort list, and missing
   * values become NullField(false).
   */
  private static Pair<SearchResult, SearchResult> createDedupSplit(SearchResult sr, ArrayList<IOrdering> byFields,
      @NotNull List<IOrdering> sortFields) {
    SRHashMap<FieldMeta, Object> keySrData = new SRHashMap<FieldMeta, Object>(2);
    FieldMeta[] keyFieldNames = new FieldMeta[0];
    Object[] keyFieldValues = new Object[0];
    HashSet<FieldMeta> sortFieldNames = new HashSet<FieldMeta>();
    if (!sortFields.isEmpty()) {
      for (IOrdering sortBy : sortFields) {
        sortFieldNames.add(FieldMeta.newFieldMeta(sortBy.getField().getFieldName()));
      }
    }

    if (byFields != null) {
      int len = byFields.size();
      // Sized for the default 0.75 load factor, so filling len entries causes no rehash.
      int initialCapacity = (int) ((len / .75) + 1);
      keySrData = new SearchResult.SRHashMap<FieldMeta, Object>(initialCapacity);
      keyFieldNames = new SearchResult.FieldMeta[len];
      keyFieldValues = new Object[len];
      for (int i = 0; i < len; i++) {
        FieldMeta fieldName = FieldMeta.newFieldMeta(byFields.get(i).getField().getFieldName());
        Object val = sr.getFieldValue(fieldName);
        keyFieldNames[i] = fieldName;
        if (val == null)
          val = new NullField(false);
        if (sortFieldNames.contains(fieldName)) {
          FieldType fieldType = byFields.get(i).getFieldType();
          val = SearchResultFactory.getInstance().convertValue(val, fieldType);
          keyFieldValues[i] = val;
          keySrData.put(fieldName, val);
        } else {
          keyFieldValues[i] = val;
          keySrData.put(fieldName, val);
        }
      }
    }

    SearchResult keySr = SearchResultFactory.getInstance().createSearchResult(keySrData, keyFieldNames, keyFieldValues);
    return new Pair<SearchResult, SearchResult>(keySr, sr);
  }

  /**
   * Builds a key from the dedup field values, and through emptyFound[0] reports whether any of
   * them was missing or an empty string. A missing value becomes NullField(true) so the key stays
   * complete.
   */
  private static Pair<SearchResult, SearchResult> dedupSplit(SearchResult sr, List<FieldMeta> byFields,
      boolean[] emptyFound) {
    emptyFound[0] = false;
    ArrayList<Pair<FieldMeta, Object>> retFieldVals = new ArrayList<Pair<FieldMeta, Object>>(byFields.size() * 2);
    for (FieldMeta field : byFields) {
      Object val = sr.getFieldValue(field);
      if (val == null) {
        emptyFound[0] = true;
        val = new SearchResultFactory.NullField(true);
      } else {
        if (val.toString().isEmpty()) { // field is present but value is an empty string
          emptyFound[0] = true;
        }
      }
      Pair<FieldMeta, Object> fv = new Pair<FieldMeta, Object>(field, val);
      retFieldVals.add(fv);
    }
    SearchResult keySr = SearchResultFactory.getInstance().createSearchResult(retFieldVals);
    SearchResult valSr = sr;
    return new Pair<SearchResult, SearchResult>(keySr, valSr);
  }

  /**
   * Returns a copy of the record with the dedup fields removed. This is used to keep events past
   * the dedup limit without their dedup values.
   */
  private static SearchResult dedupStrip(SearchResult sr, List<FieldMeta> byFields) {
    SRHashMap<FieldMeta, Object> fieldMap = new SRHashMap<FieldMeta, Object>(sr.getDataMap());
    for (FieldMeta byField : byFields) {
      fieldMap.remove(byField);
    }
    int size = fieldMap.size();
    FieldMeta[] fieldNames = fieldMap.keySet().toArray(new FieldMeta[size]);
    Object[] fieldValues = fieldMap.values().toArray(new Object[size]);
    SearchResult newValSr = SearchResultFactory.getInstance().createSearchResult(fieldMap, fieldNames, fieldValues);
    return newValSr;
  }

  private static List<FieldMeta> toFieldMeta(List<FieldNode> fieldNodes) {
    List<FieldMeta> ret = new ArrayList<FieldMeta>();
    for (FieldNode fieldNode : fieldNodes) {
      String fieldName = fieldNode.getFieldName();
      FieldMeta fieldMeta = FieldMeta.newFieldMeta(fieldName);
      ret.add(fieldMeta);
    }
    return ret;
  }

  /**
   * Puts each dedup field first in ascending order, followed by the original sort orders. Equal
   * dedup values then sit next to each other after sorting.
   */
  private static List<IOrdering> addDedupFieldsToSort(List<IOrdering> sortOrders, List<FieldMeta> dedupFields) {
    List<IOrdering> ret = new ArrayList<IOrdering>();
    for (FieldMeta dedupField : dedupFields) {
      IOrdering dedupSortOrder = new SortNode(dedupField.fieldName(), SortOrder.ASC);
      ret.add(dedupSortOrder);
    }
    ret.addAll(sortOrders);
    return ret;
  }

  private static HashSet<FieldMeta> toSortFieldSet(List<IOrdering> sortOrders) {
    HashSet<FieldMeta> retSet = new HashSet<FieldMeta>();
    for (IOrdering sortOrder : sortOrders) {
      String fieldName = sortOrder.getField().getFieldName();
      FieldMeta fieldMeta = FieldMeta.newFieldMeta(fieldName);
      retSet.add(fieldMeta);
    }
    return retSet;
  }

  /**
   * Builds a sort key from the converted sort values and places the original record under
   * DFS_MAIN_SEARCH_RESULT_REF. A plain list of keys can then be sorted and the records recovered
   * from them.
   */
  private static SearchResult createSortSplit(SearchResult sr, List<IOrdering> sortOrders, List<FieldMeta> sortFields) {
    int sortLen = sortOrders.size();
    int totalLen = sortLen + 1;
    FieldMeta[] retFields = new FieldMeta[totalLen];
    Object[] retVals = new Object[totalLen];
    SRHashMap<FieldMeta, Object> retData = new SRHashMap<FieldMeta, Object>(totalLen * 2);
    for (int i = 0; i < sortLen; i++) {
      FieldMeta sortField = sortFields.get(i);
      Object sortVal = sr.getFieldValue(sortField);
      if (sortVal == null) {
        sortVal = new NullField(false);
      } else {
        IOrdering sortOrder = sortOrders.get(i);
        FieldType type = sortOrder.getFieldType();
        sortVal = SearchResultFactory.getInstance().convertValue(sortVal, type);
      }
      retFields[i] = sortField;
      retVals[i] = sortVal;
      retData.put(sortField, sortVal);
    }
    retFields[sortLen] = DFS_MAIN_SEARCH_RESULT_REF;
    retVals[sortLen] = sr;
    retData.put(DFS_MAIN_SEARCH_RESULT_REF, sr);
    return SearchResultFactory.getInstance().createSearchResult(retData, retFields, retVals);
  }

  private static List<FieldMeta> toSortFieldMeta(List<IOrdering> sortOrders) {
    return (List<FieldMeta>) sortOrders.stream()
        .map(sortOrder -> FieldMeta.newFieldMeta(sortOrder.getField().getFieldName())).collect(Collectors.toList());
  }

  /**
   * Sorts each partition in memory by the given orderings and keeps the partitioning. The whole
   * partition is held in a list while sorting.
   */
  private static JavaRDD<SearchResult> sortPartitions(JavaRDD<SearchResult> srRdd, final SearchResultComparator comp,
      final List<IOrdering> sortOrders) {
    final List<FieldMeta> sortFields = toSortFieldMeta(sortOrders);
    JavaRDD<SearchResult> retRdd = srRdd
        .mapPartitions(new FlatMapFunction<Iterator<SearchResult>, SearchResult>() {
          private static final long serialVersionUID = 1L;

          @Override
          public Iterator<SearchResult> call(Iterator<SearchResult> srs) throws Exception {
            ArrayList<SearchResult> kvSrs = new ArrayList<SearchResult>();
            while (srs.hasNext()) {
              SearchResult valSr = srs.next();
              SearchResult kvSr = createSortSplit(valSr, sortOrders, sortFields);
              kvSrs.add(kvSr);
            }
            Collections.sort(kvSrs, comp);
            ArrayList<SearchResult> valSrs = new ArrayList<SearchResult>();
            Iterator<SearchResult> kvSrsIter = kvSrs.iterator();
            while (kvSrsIter.hasNext()) {
              SearchResult kvSr = kvSrsIter.next();
              SearchResult valSr = (SearchResult) kvSr.getFieldValue(DFS_MAIN_SEARCH_RESULT_REF);
              valSrs.add(valSr);
            }
            return valSrs.iterator();
          }
        }, true);
    return retRdd;
  }

  /**
   * Groups each partition's records by dedup key and keeps at most limit per key, in the order
   * they arrived. Extra records are dropped, or, with keepEvents, kept without their dedup fields.
   * With limit 2 and three records a1, a2, a3 sharing a key, a1 and a2 stay.
   */
  private static JavaRDD<SearchResult> dedupPartitions(JavaRDD<SearchResult> srRdd, final List<FieldMeta> fieldNames,
      final long limit, final boolean keepEmpty, final boolean keepEvents) {
    JavaRDD<SearchResult> retRdd = srRdd
        .mapPartitions(new FlatMapFunction<Iterator<SearchResult>, SearchResult>() {
          private static final long serialVersionUID = 1L;

          @Override
          public Iterator<SearchResult> call(Iterator<SearchResult> valSrs) throws Exception {
            HashMap<SearchResult, ArrayList<SearchResult>> byFieldsBySrs = new HashMap<SearchResult, ArrayList<SearchResult>>(
                100);
            boolean[] emptyFound = new boolean[1];
            while (valSrs.hasNext()) {
              SearchResult valSr = valSrs.next();
              Pair<SearchResult, SearchResult> kvSr = dedupSplit(valSr, fieldNames, emptyFound);
              // With keepEmpty false, records with a missing or empty dedup value are dropped
              // before grouping.
              if (!keepEmpty) { // drop empty value if keepEmpty is false
                if (emptyFound[0]) {
                  continue;
                }
              }
              SearchResult keySr = kvSr.first();
              ArrayList<SearchResult> bySrs = byFieldsBySrs.get(keySr);
              if (bySrs == null) {
                bySrs = new ArrayList<SearchResult>();
                bySrs.add(valSr);
                byFieldsBySrs.put(keySr, bySrs);
              } else {
                long count = bySrs.size();
                if (count < limit) {
                  bySrs.add(valSr);
                } else {
                  // count is greater than limit
                  // we still want to preserve the original fields for the duplicate event if
                  // keepEvents is true
                  if (keepEvents) {
                    SearchResult strippedValSr = dedupStrip(valSr, fieldNames);
                    bySrs.add(strippedValSr);
                  }
                }
              }
            }
            ArrayList<SearchResult> retArr = new ArrayList<SearchResult>(byFieldsBySrs.size());
            Iterator<Map.Entry<SearchResult, ArrayList<SearchResult>>> entries = byFieldsBySrs.entrySet().iterator();
            while (entries.hasNext()) {
              Map.Entry<SearchResult, ArrayList<SearchResult>> kv = entries.next();
              ArrayList<SearchResult> vals = kv.getValue();
              Iterator<SearchResult> valsIter = vals.iterator();
              while (valsIter.hasNext()) {
                SearchResult valSr = valsIter.next();
                retArr.add(valSr);
              }
            }
            return retArr.iterator();
          }
        }, true);
    return retRdd;
  }

  /**
   * Appends the default time sort when no ordering names _time, so ties inside a dedup group are
   * broken by time. A list that already has _time is returned as is.
   */
  private static List<IOrdering> addTimeSortFieldIfRequired(List<IOrdering> sortOrders) {
    boolean found = false;
    for (IOrdering sortOrder : sortOrders) {
      String fieldName = sortOrder.getField().getFieldName();
      if (fieldName.equals("_time")) {
        found = true;
        break;
      }
    }
    if (!found) {
      List<IOrdering> newSortOrders = new ArrayList<IOrdering>(sortOrders);
      newSortOrders.add(DFS_DEDUP_DEFAULT_TIME_SORT_FIELD);
      sortOrders = newSortOrders;
    }
    return sortOrders;
  }

  /**
   * Newer dedup: optionally sorts each partition, dedups each partition, hash-shuffles on the
   * dedup key so that equal values meet, then sorts and dedups each partition again. When sort
   * fields exist it finishes with a global sort.
   */
  private static DistributedDataset _dedup2(ComputeEngine engine, ComputeEngineContext ctx, JavaSparkContext sc,
      JavaRDD<SearchResult> srRdd, DistributedDataset sridd, ExtractionHint fieldExtractionHint,
      DedupCommand dedupCommand, boolean boostPartitions, boolean ordered) {
    List<FieldNode> fields = dedupCommand.getFields();
    List<FieldMeta> fieldNames = toFieldMeta(fields);
    HashSet<FieldMeta> dedupFields = new HashSet<FieldMeta>(fieldNames);
    long limit = dedupCommand.getLimit();
    boolean keepEmpty = dedupCommand.isKeepEmpty();
    boolean keepEvents = dedupCommand.isKeepEvents();
    logger.info(String.format("dedup fields: %s, limit: %d, keep empty: %b", dedupFields, limit, keepEmpty));
    List<IOrdering> sortByFields = dedupCommand.getSortBy();
    if (!sortByFields.isEmpty()) {
      sortByFields = addTimeSortFieldIfRequired(sortByFields);
      HashSet<FieldMeta> sortFieldSet = toSortFieldSet(sortByFields);
      logger.info(String.format("dedup sort fields: %s", sortFieldSet.toString()));
      // When the sort fields do not cover every dedup field, the dedup fields are put in front, so
      // equal dedup values are grouped before the chosen order applies.
      boolean containsAll = sortFieldSet.containsAll(dedupFields);
      if (!containsAll) {
        sortByFields = addDedupFieldsToSort(sortByFields, fieldNames);
      }
      final SearchResultComparator comp = new SearchResultComparator(sortByFields);
      // per partition sort
      srRdd = sortPartitions(srRdd, comp, sortByFields);
    }
    // per partition per field dedup
    srRdd = dedupPartitions(srRdd, fieldNames, limit, keepEmpty, keepEvents);
    JavaPairRDD<SearchResult, SearchResult> srPairRdd = srRdd
        .mapToPair(new PairFunction<SearchResult, SearchResult, SearchResult>() {
          private static final long serialVersionUID = 1L;
          // One flag array per deserialized function instance. dedupSplit resets it on every call,
          // and only the key is used here.
          boolean[] emptyFound = new boolean[1];

          @Override
          public Tuple2<SearchResult, SearchResult> call(SearchResult sr) throws Exception {
            Pair<SearchResult, SearchResult> kvSr = dedupSplit(sr, fieldNames, emptyFound);
            return new Tuple2<SearchResult, SearchResult>(kvSr.first(), kvSr.second());
          }
        });

    // re-shuffle
    srPairRdd = srPairRdd.partitionBy(new HashPartitioner(srPairRdd.getNumPartitions()));

    // post shuffle dedup
    JavaRDD<SearchResult> retSrRdd = srPairRdd
        .mapPartitions(new FlatMapFunction<Iterator<Tuple2<SearchResult, SearchResult>>, SearchResult>() {
          private static final long serialVersionUID = 1L;

          @Override
          public Iterator<SearchResult> call(Iterator<Tuple2<SearchResult, SearchResult>> kvSrs) throws Exception {
            return new Iterator<SearchResult>() {

              @Override
              public boolean hasNext() {
                return kvSrs.hasNext();
              }

              @Override
              public SearchResult next() {
                return kvSrs.next()._2();
              }
            };
          }
        }, true);

    if (!sortByFields.isEmpty()) {
      // per partition sort to conserve resources
      final SearchResultComparator comp = new SearchResultComparator(sortByFields);
      retSrRdd = sortPartitions(retSrRdd, comp, sortByFields);
    }

    // re-dedup per partition to conserve memory resources
    retSrRdd = dedupPartitions(retSrRdd, fieldNames, limit, true, keepEvents);

    if (!sortByFields.isEmpty()) {
      // The global sort passes the dedup fields as its reduced-by fields, and its count of 0 means
      // a full sort.
      SparkDistributedDataset sdd = (SparkDistributedDataset) _sort(engine, ctx, sc, retSrRdd, sridd, null, sortByFields,
          ExtractionHint.NOT_PRECOMPUTED, -1, dedupFields, -1);
      retSrRdd = sdd.srRdd;
    }

    // n becomes the dedup limit, and the dedup fields become the reduced-by fields for later
    // joins.
    return new SparkDistributedDataset(engine, ctx, sc, retSrRdd, sridd, ExtractionHint.NOT_PRECOMPUTED, limit,
        dedupFields, ordered);
  }

  /**
   * Older dedup: builds a sort order from the dedup fields, then the sort-by fields, then _time,
   * and shuffles records into partitions by dedup values, sorted within each partition. It numbers
   * the records within each run of equal values and keeps those numbered below the limit.
   * Kept-events mode blanks the dedup fields of the extra records instead of dropping them.
   */
  private static DistributedDataset _dedup(ComputeEngine engine, ComputeEngineContext ctx, JavaSparkContext sc,
      JavaRDD<SearchResult> rdd, DistributedDataset sridd, ExtractionHint fieldExtractionHint,
      DedupCommand dedupCommand, boolean boostPartitions, boolean ordered) {
    final int limit = dedupCommand.getLimit();
    final boolean keepempty = dedupCommand.isKeepEmpty();
    final boolean keepevents = dedupCommand.isKeepEvents();
    final List<FieldNode> fields = dedupCommand.getFields();
    final LinkedHashSet<FieldMeta> dedupFields = new LinkedHashSet<FieldMeta>();
    for (FieldNode field : fields) {
      String fieldName = field.getFieldName();
      dedupFields.add(FieldMeta.newFieldMeta(fieldName));
    }
    logger.info(String.format("dedup fields: %s", dedupFields.toString()));
    List<IOrdering> sortByFields = dedupCommand.getSortBy();
    final LinkedHashSet<FieldMeta> dedupSortFieldsSet = new LinkedHashSet<FieldMeta>();
    IOrdering defaultSortField = new SortNode("_time", SortOrder.DESC);
    List<FieldMeta> dedupFieldsList = new ArrayList<FieldMeta>(dedupFields);
    final ArrayList<IOrdering> dedupSortFields = new ArrayList<IOrdering>();
    for (FieldMeta dedupField : dedupFields) {
      dedupSortFields.add(new SortNode(dedupField.fieldName()));
      dedupSortFieldsSet.add(dedupField);
    }
    logger.info(String.format("dedup sort fields: %s", dedupSortFieldsSet));
    // validate sort by fields
    for (IOrdering sortByField : sortByFields) {
      // A sort-by field already present as a dedup field is not added twice.
      boolean found = false;
      for (IOrdering dedupSortField : dedupSortFields) {
        if (dedupSortField.getField().getFieldName().equals(sortByField.getField().getFieldName())) {
          found = true;
          break;
        }
      }
      if (!found) {
        dedupSortFields.add(sortByField);
        dedupSortFieldsSet.add(FieldMeta.newFieldMeta(sortByField.getField().getFieldName()));
      }
    }
    // add time field as sort if not already present
    if (!dedupSortFieldsSet.contains(FieldMeta.newFieldMeta("_time")) && boostPartitions) {
      // The default _time descending order is added only when boosting partitions and no _time
      // ordering exists yet.
      dedupSortFields.add(defaultSortField);
      dedupSortFieldsSet.add(FieldMeta.newFieldMeta(defaultSortField.getField().getFieldName()));
    }
    logger.info(
        String.format("final dedup sort fields set: %s, dedup sort fields: %s", dedupSortFieldsSet, dedupSortFields));
    if (!keepempty && !keepevents) {
      // With neither keepempty nor keepevents, records lacking any dedup field or holding an empty
      // value are dropped before the shuffle.
      rdd = rdd.filter(new Function<SearchResult, Boolean>() {

        private static final long serialVersionUID = 1L;

        @Override
        public Boolean call(SearchResult sr) {
          FieldMeta[] keys = sr.getFieldNames();
          boolean result = Arrays.asList(keys).containsAll(dedupFields);
          if (result == true) {
            HashMap<FieldMeta, Object> data = sr.getDataMap();
            for (FieldMeta dedupField : dedupFields) {
              if (data.get(dedupField) != null && data.get(dedupField).toString().isEmpty() == false) {
                continue;
              } else {
                return false;
              }
            }
          }
          return result;
        }
      });
    }
    // re-shuffle, per partition sort and partition count boost as required
    JavaPairRDD<SearchResult, SearchResult> srPairRdd = rdd
        .mapToPair(new PairFunction<SearchResult, SearchResult, SearchResult>() {
          private static final long serialVersionUID = 1L;

          @Override
          public Tuple2<SearchResult, SearchResult> call(SearchResult sr) throws Exception {
            final Pair<SearchResult, SearchResult> pair = createDedupSplit(sr, dedupSortFields, sortByFields);
            return new Tuple2<SearchResult, SearchResult>(pair.first(), pair.second());

          }
        });
    int numPars = srPairRdd.getNumPartitions();
    // Boosting doubles the partitions for NSPTransformer input. Other sources are counted and
    // sized from the hints, which needs "execution.hints" in the context.
    if (boostPartitions) {
      String baseTransformer = (String) ctx.get("externalSource");
      // increase the partitions for NSPTransformer to 2 times of input partitions
      if (baseTransformer.equals("NSPTransformer")) {
        numPars = srPairRdd.getNumPartitions() * 2;
      } else {
        srPairRdd = srPairRdd.partitionBy(new HashPartitioner(srPairRdd.getNumPartitions()));
        long count = srPairRdd.count();
        int numFields = fields.size();
        ExecutionHints hints = (ExecutionHints) ctx.get("execution.hints");
        numPars = hints.defaultPartitionCount(count, numFields);
      }
    }
    // records with the same dedup field values end up in the same partition, sorted
    // by the dedup sort fields
    JavaPairRDD<SearchResult, SearchResult> sortedSrPairRdd = srPairRdd.repartitionAndSortWithinPartitions(
        new DedupPartitioner(numPars, dedupFields), new SearchResultComparator(dedupSortFields));
    // mark each record with its running count within its group of equal dedup
    // field values
    JavaRDD<SearchResult> markedForDedupRdd = sortedSrPairRdd.mapPartitionsWithIndex(
        new Function2<Integer, Iterator<Tuple2<SearchResult, SearchResult>>, Iterator<SearchResult>>() {

          private static final long serialVersionUID = 1L;

          @Override
          public Iterator<SearchResult> call(Integer partitionId, Iterator<Tuple2<SearchResult, SearchResult>> srList)
              throws Exception {
            return new Iterator<SearchResult>() {

              // Running position within the current group of equal dedup values. It is reset to 0
              // whenever the dedup fields differ from the previous key.
              Integer count = 0;
              SearchResult prevSr = null;

              @Override
              public boolean hasNext() {
                return srList.hasNext();
              }

              @Override
              public SearchResult next() {
                Tuple2<SearchResult, SearchResult> kvSr = srList.next();
                SearchResult srKey = kvSr._1;
                SearchResult sr = kvSr._2;
                boolean addEmptyValueEvent = false;
                // Compares only the dedup fields, so records that differ only in their sort fields
                // still count as one group.
                SearchResultComparator comp = new SearchResultComparator(dedupFieldsList, SortOrder.DESC);
                if ((srKey == null) || (prevSr == null) || (comp.compare(srKey, prevSr) != 0)) {
                  prevSr = srKey;
                  count = 0;
                }
                HashMap<FieldMeta, Object> data = sr.getDataMap();
                // Writes the position into the record's data map in place. The filter that follows
                // reads it from there.
                data.put(FieldMeta.newFieldMeta("_dedupcount"), count);
                // With keepempty, records missing a dedup field or holding an empty value get
                // position 0. They then pass whenever the limit is at least 1.
                if (keepempty) {
                  FieldMeta[] keys = sr.getFieldNames();
                  if ((Arrays.asList(keys).containsAll(dedupFields)) == false) {
                    addEmptyValueEvent = true;
                  }
                  // also keep records having all the dedup fields but with an empty value
                  if (addEmptyValueEvent == false) {
                    for (FieldMeta dedupField : dedupFields) {
                      if (data.get(dedupField) == null || data.get(dedupField).toString().isEmpty()) {
                        addEmptyValueEvent = true;
                        break;
                      }
                    }

                  }
                }
                if (addEmptyValueEvent) {
                  data.put(FieldMeta.newFieldMeta("_dedupcount"), 0);
                }
                count++;
                return sr;
              }

              @Override
              public void remove() {
              }
            };
          }
        }, true);

    // Keeps records below the limit and removes their marker. For example, with limit 1 and sorted
    // records A, A, B, the positions are 0, 1, 0, so the first A and B stay.
    rdd = markedForDedupRdd.filter(new Function<SearchResult, Boolean>() {
      private static final long serialVersionUID = 1L;

      @Override
      public Boolean call(SearchResult sr) {
        HashMap<FieldMeta, Object> data = sr.getDataMap();
        if ((int) data.get(FieldMeta.newFieldMeta("_dedupcount")) < limit) {
          data.remove(FieldMeta.newFieldMeta("_dedupcount"));
          return true;
        } else {
          // Over the limit with keepevents, the record is kept but its dedup fields are set to the
          // empty string field in both the data map and the value array.
          if (keepevents) {
            for (FieldMeta dedupField : dedupFields) {
              sr.updateField(dedupField, SearchResultFactory.createStringField(EMPTY_STRING_FIELD));
            }

            FieldMeta[] keys = sr.getFieldNames();
            Object[] values = sr.getFieldValues();

            for (int i = 0; i < keys.length; i++) {
              if (dedupFields.contains(keys[i])) {
                values[i] = SearchResultFactory.createStringField(EMPTY_STRING_FIELD);
              }
            }
            return true;
          }
          return false;
        }
      }
    });

    // Sort-by fields lead to a global sort on them. A boosted dedup with no sort fields is sorted
    // by _time descending, and in every other case the records are returned as they are.
    if (!sortByFields.isEmpty()) {
      return _sort(engine, ctx, sc, rdd, sridd, null, sortByFields, ExtractionHint.NOT_PRECOMPUTED, limit,
          dedupFields, -1);
    } else if (boostPartitions) {
      List<IOrdering> sortFields = ImmutableList.of((IOrdering) new SortNode("_time", SortOrder.DESC));
      return _sort(engine, ctx, sc, rdd, sridd, null, sortFields, ExtractionHint.NOT_PRECOMPUTED, limit, dedupFields,
          -1);
    } else {
      return new SparkDistributedDataset(engine, ctx, sc, rdd, sridd, ExtractionHint.NOT_PRECOMPUTED, limit,
          dedupFields, ordered);
    }
  }
  

  @Override
  public boolean ordered() {
    // True only for datasets produced by a sort, or built with that flag passed through.
    return ordered;
  }

  @Override
  public DistributedDataset setExtractionHint(ExtractionHint extractionHint) {
    // Returns a copy that shares the same RDD and has a different extraction hint.
    return new SparkDistributedDataset(engine, ctx, jsc, srRdd, sridd, extractionHint, n, reducedByFields, ordered);
  }

  @Override
  public DistributedDataset coalesce(int numPars) {
    int currPars = srRdd.getNumPartitions();
    // Only lowers the partition count. Any request at or above the current count returns this
    // instance.
    if (numPars >= currPars) {
      logger.info(String.format(
          "sdd coallesce: will not coallesce since " + "the requested partition count higher than the current count: "
              + "%d, requested: %d",
          currPars, numPars));
      return this;
    }
    // coalesce without a shuffle merges neighbouring partitions, so the order within them is kept
    // and the ordered flag passes on.
    JavaRDD<SearchResult> retSrRdd = srRdd.coalesce(numPars, false);
    return new SparkDistributedDataset(engine, ctx, jsc, retSrRdd, sridd, fieldExtractionHint, n, reducedByFields,
        ordered);
  }

  @Override
  public ComputeEngine engine() {
    return engine;
  }

  @Override
  public DistributedDataset setName(String name) {
    // Changes the name of the shared RDD itself, so every dataset that wraps this RDD shows the
    // new name.
    srRdd.setName(name);
    return this;
  }

}
