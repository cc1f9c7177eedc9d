/*
 * Wraps a PartitionedDataset of SplunkRecord wrappers around SearchResult and exposes it as a
 * DistributedDataset. Most operations add a stage with mapPartitions, partitionBy, reduceByKey,
 * sortByKey, repartition or union, then return a new SplunkComputeDataset that carries the same
 * engine, context, scratch directory, core count and sriDd. Reduce and sort stages switch
 * temporarily to SplunkKVRecord key/value records, which are merged back or unwrapped before
 * results leave those methods. Several calls run work right away instead of only adding a stage:
 * limit, sort with a record count, the metadata pass of a reduce, and foreach. Reverse, last,
 * join, customUnion and dedup throw a RuntimeException.
 */
package com.splunk.df.search.compute.splunkcompute;

import com.splunk.commons.ast.nodes.IOrdering;
import com.splunk.commons.ast.nodes.commands.DedupCommand;
import com.splunk.commons.ast.nodes.commands.JoinCommand;
import com.splunk.commons.ast.nodes.commands.SortCommand;
import com.splunk.commons.ast.nodes.commands.UnionCommand;
import com.splunk.commons.ast.nodes.expressions.FieldType;
import com.splunk.df.search.compute.Actor;
import com.splunk.df.search.compute.ComputeEngine;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.Exploder;
import com.splunk.df.search.compute.Filter;
import com.splunk.df.search.compute.MapPartitioner;
import com.splunk.df.search.compute.Mapper;
import com.splunk.df.search.compute.Reducer;
import com.splunk.df.search.compute.Reporter;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.objects.SearchObject;
import com.splunk.df.search.compute.objects._Long;
import com.splunk.df.search.compute.sdk.Pair;
import com.splunk.df.search.compute.transformers.FieldExtractor;
import com.splunk.df.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.log4j.Logger;

import scala.Tuple2;

@SuppressWarnings({"rawtypes", "unchecked"})
public class SplunkComputeDataset implements DistributedDataset, SplunkComputeConstants {

    final static Logger logger = Logger.getLogger(SplunkComputeDataset.class);

    // Holds the records of this dataset. Transforms never change it in place; they derive a new
    // PartitionedDataset from it and hand that to a new instance.
    private final PartitionedDataset pd;
    private final ComputeEngine engine;
    // Set from reducer.reduceByFields() by transform(Reducer) and reset to an empty set by
    // resetSearchResults and empty; every other operation passes the same set object along.
    private final HashSet<SearchResult.FieldMeta> reducedByFields;
    // Assigned only in the constructors; setExtractionHint returns a copy with the new hint rather
    // than changing this one.
    private FieldExtractor.ExtractionHint fieldExtractionHint;
    // Null when built by the engine constructor. After that it is carried forward unchanged,
    // except by setSriDD and union, which pick a new one.
    private final DistributedDataset sriDd;
    // The only field changed after construction, through setContext. Derived datasets receive
    // whatever ctx holds at the time they are built, so a later setContext does not reach them.
    private ComputeEngineContext ctx;
    private final String lowLatencyScratch;
    // Together with the core boost, sets how many partitions a fresh dataset gets. It is also
    // reused when sort builds its single-partition result.
    private final int numCores;

    // Multiplier for the partition count of a fresh dataset, used when the environment variable
    // named below is unset, blank or unparsable.
    private final static int DEFAULT_SPLUNK_COMPUTE_CORE_BOOST = 1;
    private final static String DFS_SPLUNK_COMPUTE_CORE_BOOST = "DFS_SPLUNK_COMPUTE_CORE_BOOST";

    // Engine-facing constructor that builds a new empty PartitionedDataset. The ctx must hold an
    // Integer under "numCores", and the scratch-directory system property must be set.
    SplunkComputeDataset(ComputeEngine engine, ComputeEngineContext ctx) {
        this.engine = engine;
        this.ctx = ctx;
        // The Object from ctx is cast and unboxed, so a missing entry or a non-Integer value fails
        // here with an exception.
        this.numCores = (int) ctx.get("numCores");
        this.lowLatencyScratch = System.getProperty("low.latency.computation.scratch.directory");
        // Fails before any partitioned dataset is created, so there is no half-built instance when
        // the property is absent.
        if(this.lowLatencyScratch == null) {
            throw new RuntimeException("splunk low latency compute's scratch directory not set!");
        }
        logger.info(String.format("splunk low latency compute dataset created with scratch dir: %s, and num cores: %d", this.lowLatencyScratch
                                                                                                                    , this.numCores));
        // The partition count is cores times boost. For example, 4 cores with the environment
        // variable set to 3 gives 12 partitions; with the variable unset it gives 4.
        this.pd = PartitionedDatasetFactory.getInstance().getNewPartitionedDataset(this.lowLatencyScratch, this.numCores * getCoreBoost(),
                                                                                   "SplunkComputeDataset");
        this.reducedByFields = new HashSet<>();
        this.fieldExtractionHint = FieldExtractor.ExtractionHint.UNKNOWN;
        this.sriDd = null;
    }

    // Reads the environment on every call, so each fresh dataset picks up the current value. Parse
    // errors are logged and the default of 1 is kept.
    private static int getCoreBoost() {
        int boost = DEFAULT_SPLUNK_COMPUTE_CORE_BOOST;
        String boostStr = System.getenv(DFS_SPLUNK_COMPUTE_CORE_BOOST);
        if(boostStr != null && !boostStr.trim().isEmpty()) {
            try {
                // The raw string is parsed without trimming, so a value such as " 3" passes the
                // blank check but fails to parse and leaves the boost at 1. Any int that does
                // parse is returned as is.
                boost = Integer.valueOf(boostStr);
                logger.info(String.format("splunk compute core boost set to %d using envvar", boost));
            } catch (Throwable t) {
                logger.warn(String.format("could not parse %s to int splunk compute core boost", boostStr));
            }
        }
        logger.info(String.format("splunk compute core boost set at: %d", boost));
        return boost;
    }

    // Copy constructor used by every transform. It shares the passed objects as they are, without
    // reading properties or the environment and without creating a partitioned dataset.
    SplunkComputeDataset(ComputeEngine engine, ComputeEngineContext ctx, PartitionedDataset pd, HashSet<SearchResult.FieldMeta> reducedByFields,
                         FieldExtractor.ExtractionHint fieldExtractionHint, DistributedDataset sriDd,
                         String lowLatencyScratch, int numCores) {
        this.engine = engine;
        this.ctx = ctx;
        this.pd = pd;
        this.reducedByFields = reducedByFields;
        this.fieldExtractionHint = fieldExtractionHint;
        this.sriDd = sriDd;
        this.lowLatencyScratch = lowLatencyScratch;
        this.numCores = numCores;
    }

    // Lazily adapts the record iterator to SearchResults, unwrapping one record per next(). It
    // passes Long.MAX_VALUE as the count, where retrieve(int) passes the caller's count.
    @Override
    public Iterator<SearchResult> retrieve() {
        Iterator<SplunkRecord> recs = this.pd.iterator(Long.MAX_VALUE);
        return new Iterator<SearchResult>() {
            @Override public boolean hasNext() {
                return recs.hasNext();
            }
            @Override public SearchResult next() {
                return recs.next().getVal();
            }
        };
    }

    // Unlike retrieve(), this drains the iterator into a list before returning, so all requested
    // results are held in memory at once.
    @Override
    public List<SearchResult> retrieve(int numSrs) {
        ArrayList<SearchResult> ret = new ArrayList<>();
        Iterator<SplunkRecord> results = pd.iterator(numSrs);
        while(results.hasNext()) {
            ret.add(results.next().getVal());
        }
        return ret;
    }

    // Maps records one to one, and only as the returned iterator is pulled. The new dataset takes
    // the mapper's extraction hint in place of the current one.
    @Override
    public DistributedDataset transform(final Mapper mapper) {
        PartitionedDataset transformed =  this.pd.mapPartitions(new MapPartitionFunction() {
            @Override
            public Iterator<SplunkRecord> call(int partitionId, final Iterator<SplunkRecord> srs) {
                return new Iterator<SplunkRecord>() {
                    @Override
                    public boolean hasNext() {
                        return srs.hasNext();
                    }

                    @Override
                    public SplunkRecord next() {
                        SplunkRecord sr = srs.next();
                        SearchResult ret = mapper.map(sr.getVal());
                        // The mapped result is wrapped in a plain SplunkRecord, so any key/value
                        // form of the incoming record is not carried over.
                        return new SplunkRecord(ret);
                    }
                };
            }

            @Override
            public String desc() {
                return Utils.toString(new Throwable("generic mapper lambda for transformers"));
            }
        }, "genericMapped");
        return new SplunkComputeDataset(this.engine, this.ctx, transformed, this.reducedByFields, mapper.fieldExtractionHint(),
                                        this.sriDd, this.lowLatencyScratch, this.numCores);
    }

    // Lazy adapter from records to their SearchResult values, used to feed MapPartitioner
    // implementations.
    private Iterator<SearchResult> convert1(final Iterator<SplunkRecord> recs) {
        return new Iterator<SearchResult>() {
            @Override public boolean hasNext() { return recs.hasNext(); }
            @Override public SearchResult next() { return recs.next().getVal(); }
        };
    }

    // Lazy adapter that wraps each SearchResult in a new plain SplunkRecord. It is used on
    // MapPartitioner and Exploder output.
    private Iterator<SplunkRecord> convert2(final Iterator<SearchResult> srs) {
        return new Iterator<SplunkRecord>() {
            @Override public boolean hasNext() { return srs.hasNext(); }
            @Override public SplunkRecord next() { return new SplunkRecord(srs.next()); }
        };
    }

    // Hands a whole partition to the partitioner as a SearchResult iterator. The stage name is the
    // partitioner's desc, or "noname" when that is null, followed by "_genericMapPartitioned".
    @Override
    public DistributedDataset transform(final MapPartitioner mapPartitioner) {
        String desc = mapPartitioner.desc();
        if(desc == null) {
            desc = "noname";
        }
        PartitionedDataset transformed = this.pd.mapPartitions(new MapPartitionFunction() {
            @Override
            public Iterator<SplunkRecord> call(int partitionId, final Iterator<SplunkRecord> srs) {
                return convert2(mapPartitioner.mapPartitions(partitionId, convert1(srs)));
            }

            @Override
            public String desc() {
                return Utils.toString(new Throwable("generic map partitioner lambda for transformers"));
            }
        }, String.format("%s_%s", desc, "genericMapPartitioned"));
        return new SplunkComputeDataset(this.engine, this.ctx, transformed, this.reducedByFields, mapPartitioner.fieldExtractionHint(),
                                        this.sriDd, this.lowLatencyScratch, this.numCores);
    }

    // Applies the partitioner only to partition parid. Every other partition is emptied, not
    // passed through; with 4 partitions and parid 2, partitions 0, 1 and 3 produce no records.
    @Override
    public DistributedDataset transform(final MapPartitioner mapPartitioner, final int parid) {
        PartitionedDataset transformed = this.pd.mapPartitions(new MapPartitionFunction() {
            @Override
            public Iterator<SplunkRecord> call(int partitionId, final Iterator<SplunkRecord> srs) {
                if(parid != partitionId) {
                    return new ArrayList<SplunkRecord>().iterator();
                }
                return convert2(mapPartitioner.mapPartitions(partitionId, convert1(srs)));
            }

            @Override
            public String desc() {
                return Utils.toString(new Throwable("generic map partitioner with par id for transformers"));
            }
        }, "genericMapPartitionedById");
        return new SplunkComputeDataset(this.engine, this.ctx, transformed, this.reducedByFields, mapPartitioner.fieldExtractionHint(),
                                        this.sriDd, this.lowLatencyScratch, this.numCores);
    }

    // Flattens each record into zero or more records. Records whose explosion is empty contribute
    // nothing.
    @Override
    public DistributedDataset transform(final Exploder exploder) {
        PartitionedDataset transformed = this.pd.mapPartitions(new MapPartitionFunction() {
            @Override
            public Iterator<SplunkRecord> call(int partitionId, final Iterator<SplunkRecord> srs) {
                return new Iterator<SplunkRecord>() {
                    // Holds the explosion of the most recently read source record. next() reads
                    // from it directly, so callers must get true from hasNext() before each
                    // next(); otherwise it may still be null or already drained.
                    Iterator<SplunkRecord> lastExplosion;
                    @Override
                    public boolean hasNext() {
                        if(lastExplosion != null && lastExplosion.hasNext()) {
                            return true;
                        }
                        if(srs.hasNext() == false) {
                            return false;
                        }
                        // skip over records whose explosion is empty
                        while(srs.hasNext()) {
                            SearchResult nextSr = srs.next().getVal();
                            // Each source record is exploded here, inside hasNext(), which is why
                            // hasNext() advances the source and is not just a check.
                            lastExplosion = convert2(exploder.explode(nextSr));
                            if (lastExplosion.hasNext()) {
                                return true;
                            }
                        }
                        return false;
                    }

                    @Override
                    public SplunkRecord next() {
                        return lastExplosion.next();
                    }
                };
            }

            @Override
            public String desc() {
                return Utils.toString(new Throwable("generic exploder lambda for transformers"));
            }
        }, "genericExploded");
        return new SplunkComputeDataset(this.engine, this.ctx, transformed, this.reducedByFields, exploder.fieldExtractionHint(),
                                        this.sriDd, this.lowLatencyScratch, this.numCores);
    }

    // Used by reduce, union, resetSearchResults and empty to reach the PartitionedDataset wrapped
    // by this or another instance.
    @SuppressWarnings("unchecked")
    private PartitionedDataset getDataset() {
        return this.pd;
    }

    /**
     * Reduces the dataset: optionally limits the input, reduces per partition, shuffles by key,
     * reduces again and merges the key/value records back into single search results.
     * @param reducer
     * @return
     */
    @Override
    public DistributedDataset transform(final Reducer reducer) {
        SplunkComputeDataset scd = this;
        // The limit is read from ctx as a String and parsed, falling back to DEFAULT_LIST_SIZE.
        // limit() retrieves the records right away and collapses them into one partition, so the
        // reduce below starts from that single partition.
        if (reducer.limitResultset()) {
            int limit = Integer.parseInt((String) this.ctx.getOrDefault("splunkConf/limits.conf/stats/list_maxsize",
                    Integer.toString(DEFAULT_LIST_SIZE)));
            scd = (SplunkComputeDataset) scd.limit(limit);
            logger.info(String.format("Input dataset has been limited: %d", limit));
        }

        PartitionedDataset pd = scd.getDataset();

        // Used only in the log line after the reduce stages are set up.
        String sid = (String)this.ctx.get("sid");
        // Filled in the calling thread by the metadata pass below, before the merge stage that
        // captures it is built. It stays empty when the reducer needs no metadata.
        final Map<SearchResult.FieldMeta, SearchObject> executionContext = new HashMap<>();

        // Shadows the field of the same name. It is the set handed to the resulting dataset.
        HashSet<SearchResult.FieldMeta> reducedByFields = reducer.reduceByFields();
        logger.info(String.format("sdd stats: reduce by fields: %s", reducedByFields.toString()));
        // Per-partition pre-aggregation. Each record is split into key/value pairs, and values
        // with equal keys are folded with reducer.reduce. For example, pairs keyed A, B, A become
        // two KV records: (A, reduce(a1, a2)) and (B, b).
        PartitionedDataset kvpd = pd.mapPartitions(new MapPartitionFunction() {
            @Override
            public Iterator<SplunkRecord> call(int partitionId, final Iterator<SplunkRecord> srs) {
                HashMap<SearchResult, SearchResult> srKvsTbl = new HashMap<>(100); // start with a smallish capacity and let hashmap expand as needed
                while(srs.hasNext()) {
                    SearchResult sr = srs.next().getVal();
                    SearchResult.SRContext parCtx = sr.getContext();
                    List<Pair<SearchResult, SearchResult>> pairs = reducer.splits(sr);
                    int size = pairs.size();
                    for(int i=0; i<size; i++) {
                        Pair<SearchResult, SearchResult> pair = pairs.get(i);
                        // The partition counter is bumped for every pair, including pairs dropped
                        // just below for having a null key.
                        if(parCtx != null) {
                            parCtx.addSrsInPartition();
                        }
                        SearchResult key = pair.first();
                        if(key == null) {
                            continue;
                        }
                        // TODO: optimize to in place update if transformer does not need a new sr for reduction
                        SearchResult val = pair.second();
                        // The first value for a key is stored as is; later values are folded as
                        // reduce(previous, new). Key identity depends on SearchResult's equals and
                        // hashCode.
                        SearchResult calcVal = srKvsTbl.get(key);
                        if(calcVal == null) {
                            srKvsTbl.put(key, val);
                        } else {
                            srKvsTbl.put(key, reducer.reduce(calcVal, val));
                        }
                    }
                }
                // The whole partition's table is built before any output is returned. Output order
                // follows HashMap iteration, not input order.
                ArrayList<SplunkRecord> retArr = new ArrayList<>(srKvsTbl.size());
                Iterator<Map.Entry<SearchResult, SearchResult>> entries = srKvsTbl.entrySet().iterator();
                while(entries.hasNext()) {
                    Map.Entry<SearchResult, SearchResult> kv = entries.next();
                    retArr.add(new SplunkKVRecord(kv.getKey(), kv.getValue()));
                }
                return retArr.iterator();
            }

            @Override
            public String desc() {
                return Utils.toString(new Throwable("concurrent volume reduction lambda"));
            }
        }, "volumeReduced");

        int numPars = kvpd.numPartitions();
        logger.info(String.format("num pars in volume reduced dataset: %d", numPars));

        // in the event that we have to do LEFT/JOIN beyond this step
        // we need to scale up our partitions to account for probable join
        // => numPartitions = numPartitions * partition_boost
        if (reducer.postJoin() == true) {
            // The boost is clamped to at least 1, so the count never shrinks, and the product is
            // truncated. For example, 5 partitions with a boost of 1.5 gives 7; the later max
            // keeps at least one partition.
            double boost = Utils.getPartitionBoostPostJoin();
            boost = Math.max(1, boost);
            numPars = (int) (numPars * boost);
            numPars = Math.max(numPars, 1);
            logger.info(String.format("reduce partition boosted to: %d since this is post join processing", numPars));
        }
        // Hash partitioning sends every record with a given key to one partition, so the
        // reduceByKey that follows can finish each key there.
        kvpd = kvpd.partitionBy(new HashPartitioner(numPars));

        // Combines the per-partition partial values. The same reducer.reduce is applied here to
        // values that may already be combined, so it must accept both raw and partial results.
        kvpd = kvpd.reduceByKey(new SplunkReducer() {
            @Override
            public SearchResult reduce(SearchResult lhs, SearchResult rhs) {
                return reducer.reduce(lhs, rhs);
            }
        }, "reduced", true);

        // An optional second round. downProcess rebuilds each reduced pair as a new KV record, and
        // a second reduceByKey then merges records that now share a key. No explicit partitionBy
        // comes before it.
        if(reducer.downReduce()) {
            kvpd = kvpd.mapPartitions(new MapPartitionFunction() {
                @Override
                public Iterator<SplunkRecord> call(int partitionId, final Iterator<SplunkRecord> kvSrs) {
                    return new Iterator<SplunkRecord>() {
                        @Override
                        public boolean hasNext() {
                            return kvSrs.hasNext();
                        }

                        @Override
                        public SplunkRecord next() {
                            // Every record coming out of reduceByKey is expected to be a
                            // SplunkKVRecord; any other record type fails this cast.
                            SplunkKVRecord kvSr = (SplunkKVRecord) kvSrs.next();
                            SearchResult keySr = kvSr.getKey();
                            SearchResult valSr = kvSr.getVal();
                            return new SplunkKVRecord(reducer.downProcess(keySr, valSr));
                        }
                    };
                }

                @Override
                public String desc() {
                    return Utils.toString(new Throwable("down reduction lambda"));
                }
            }, "preparedForDownReduce");
            kvpd = kvpd.reduceByKey(new SplunkReducer() {
                @Override
                public SearchResult reduce(SearchResult lhs, SearchResult rhs) {
                    return reducer.reduce(lhs, rhs);
                }
            }, "downReduced", false);
            logger.info(String.format("updated dag to trigger down reduce computation for non group by cases"));
        }

        if(reducer.metadataRequired()) {
            PartitionedDataset metadataKvpd = kvpd.mapPartitions(new MapPartitionFunction() {
                @Override
                public Iterator<SplunkRecord> call(int partitionId, final Iterator<SplunkRecord> kvSrs) {
                    return new Iterator<SplunkRecord>() {
                        // Metadata tuples for the current reduced record, flattened the same way
                        // as the exploder above. next() relies on a prior true hasNext().
                        Iterator<Tuple2<SearchResult.FieldMeta, SearchResult>> lastMetadata;
                        @Override
                        public boolean hasNext() {
                            if(lastMetadata != null && lastMetadata.hasNext()) {
                                return true;
                            }
                            while (kvSrs.hasNext()) {
                                SplunkKVRecord kvSr = (SplunkKVRecord) kvSrs.next();
                                lastMetadata = reducer.gatherMetadataOnReducedData(kvSr.getKey(), kvSr.getVal());
                                if(lastMetadata.hasNext()) {
                                    return true;
                                }
                            }
                            return false;
                        }

                        @Override
                        public SplunkRecord next() {
                            Tuple2<SearchResult.FieldMeta, SearchResult> metaRec = lastMetadata.next();
                            // The key holds only the metadata field name with a constant value, so
                            // keys for the same field differ only by name. The reduceByKey below
                            // then gathers all tuples for one field together.
                            SearchResult key = SearchResultFactory.getInstance().createSearchResult(metaRec._1(), "dummy_value_for_metadata_rec");
                            SearchResult val = metaRec._2();
                            return new SplunkKVRecord(key, val);
                        }
                    };
                }

                @Override
                public String desc() {
                    return Utils.toString(new Throwable("reduction metadata calculation lambda"));
                }
            }, "prepForMetadataCalculation");

            // Only when there is metadata are the finalized tuples reduced and drained in the
            // calling thread. This runs the dataset up to this point before the merge stage is
            // added.
            if(metadataKvpd.isEmpty() == false) {
                PartitionedDataset finalizedMetadataKvpd = metadataKvpd.reduceByKey(new SplunkReducer() {
                    @Override
                    public SearchResult reduce(SearchResult lhs, SearchResult rhs) {
                        return reducer.finalizeMetadata(lhs, rhs);
                    }
                }, "metadataReduced", false);

                Iterator<SplunkRecord> metadataList = finalizedMetadataKvpd.iterator(Long.MAX_VALUE);
                while (metadataList.hasNext()) {
                    SplunkKVRecord mdTuple = (SplunkKVRecord) metadataList.next();
                    // The key is the single-field result built with the constant value above, so
                    // its first field name is the metadata field.
                    SearchResult.FieldMeta key = mdTuple.getKey().getFieldNames()[0];
                    Object value = mdTuple.getVal().getFieldValue(key);
                    logger.info("Metadata Key=" + key + ", Value=" + value);
                    // Only Long values are stored, wrapped as _Long. Any other value type is
                    // logged and left out of the execution context.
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

        // Turns each reduced key/value pair back into one SearchResult using the execution context
        // gathered above. The result is tagged NOT_PRECOMPUTED and carries the reducer's reduce-by
        // fields.
        pd = kvpd.mapPartitions(new MapPartitionFunction() {
            @Override
            public Iterator<SplunkRecord> call(int partitionId, final Iterator<SplunkRecord> kvSrs) {
                return new Iterator<SplunkRecord>() {
                    @Override
                    public boolean hasNext() {
                        return kvSrs.hasNext();
                    }

                    @Override
                    public SplunkRecord next() {
                        SplunkKVRecord kvSr = (SplunkKVRecord)kvSrs.next();
                        return new SplunkRecord(reducer.merge(kvSr.getKey(), kvSr.getVal(), executionContext));
                    }
                };
            }

            @Override
            public String desc() {
                return Utils.toString(new Throwable("kv record to value record merge lambda"));
            }
        }, "mergedPostReduce");

        return new SplunkComputeDataset(this.engine, this.ctx, pd, reducedByFields, FieldExtractor.ExtractionHint.NOT_PRECOMPUTED,
                                        this.sriDd, this.lowLatencyScratch, this.numCores);
    }

    // Keeps only records the filter accepts, and the new dataset takes the filter's extraction
    // hint.
    @Override
    public DistributedDataset transform(final Filter filter) {
        PartitionedDataset transformed = this.pd.mapPartitions(new MapPartitionFunction() {
            @Override
            public Iterator<SplunkRecord> call(int partitionId, final Iterator<SplunkRecord> srs) {
                return new Iterator<SplunkRecord>() {
                    // One-record lookahead. hasNext() fills it and returns early if it is already
                    // filled, so repeated calls do not skip records; next() returns it and clears
                    // it, which yields null if hasNext() was not true first.
                    SplunkRecord rec;
                    @Override
                    public boolean hasNext() {
                        if(this.rec != null) {
                            return true;
                        }
                        while(srs.hasNext()) {
                            // This local shadows the field. The field is set only when the filter
                            // accepts the record.
                            SplunkRecord rec = srs.next();
                            SearchResult sr = rec.getVal();
                            if(filter.accept(sr)) {
                                this.rec = rec;
                                return true;
                            }
                        }
                        return false;
                    }

                    @Override
                    public SplunkRecord next() {
                        SplunkRecord ret = rec;
                        rec = null;
                        return ret;
                    }
                };
            }

            @Override
            public String desc() {
                return Utils.toString(new Throwable("filter lambda"));
            }
        }, "filtered");
        return new SplunkComputeDataset(this.engine, this.ctx, transformed, this.reducedByFields, filter.fieldExtractionHint(),
                                        this.sriDd, this.lowLatencyScratch, this.numCores);
    }

    // Builds a sorted dataset keyed on the ordering fields. Field metadata comes from sortFields,
    // while key values and the comparator use the command's by-list when a command is given; both
    // callers pass matching lists.
    private DistributedDataset _sort(List<IOrdering> sortFields, SortCommand sortCmd, int headImposedLimit,
                                     final String lowLatencyScratchDir, final int numCores) {
        List<IOrdering> fields = sortFields;
        final List<IOrdering> tempFields;
        final List<SearchResult.FieldMeta> fieldsMeta =  new ArrayList<>();
        for (IOrdering o : fields) {
            fieldsMeta.add(SearchResult.FieldMeta.newFieldMeta(o.getField().getFieldName()));
        }
        long count = 0;
        if(sortCmd != null) {
            fields = sortCmd.getBy();
            count = sortCmd.getCount();
        }

        // A head limit tightens the count, and a count of 0 means unlimited. For example, count 0
        // with head 10 gives 10; count 100 with head 10 gives 10; count 5 with head 10 stays 5.
        if(headImposedLimit > 0) {
            long tempCount = count;
            if(count == 0) {
                count = headImposedLimit;
            } else {
                count = Math.min(count, headImposedLimit);
            }
            logger.info(String.format("sdd sort: count updated from: %d to head imposed limit: %d", tempCount, count));
        }

        tempFields = fields;
        logger.info(String.format("Sort by fields: %s", Utils.printByFields(sortFields)));
        final int maxSeed = (int)Utils.getMaxSortSeed();
        logger.info(String.format("will use max sort seed: %d", maxSeed));
        PartitionedDataset preparedForSort = this.pd.mapPartitions(new MapPartitionFunction() {
            @Override
            public Iterator<SplunkRecord> call(int partitionId, final Iterator<SplunkRecord> srs) {
                return new Iterator<SplunkRecord>() {
                    @Override
                    public boolean hasNext() {
                        return srs.hasNext();
                    }

                    @Override
                    // builds a key search result holding only the sort fields (missing values as null fields,
                    // converted to the field type) and pairs it with the original record as the value
                    public SplunkRecord next() {
                        SplunkRecord rec = srs.next();
                        SearchResult sr = rec.getVal();
                        int len = tempFields.size();
                        SearchResult.FieldMeta[] fieldNames = new SearchResult.FieldMeta[len];
                        Object[] fieldValues = new Object[len];
                        // The key map's capacity is twice the number of sort fields.
                        SearchResult.SRHashMap<SearchResult.FieldMeta, Object> key = new SearchResult.SRHashMap<SearchResult.FieldMeta, Object>(len *2);
                        for (int i = 0; i < len; i++) {
                            IOrdering field = tempFields.get(i);
                            SearchResult.FieldMeta fieldName = fieldsMeta.get(i);
                            Object val = sr.getFieldValue(fieldName);
                            // A missing sort field becomes a NullField before type conversion, so
                            // every key has a value for each sort field.
                            if (val == null) {
                                val = new SearchResultFactory.NullField(false);
                            }
                            FieldType fieldType = field.getFieldType();
                            val = SearchResultFactory.getInstance().convertValue(val, fieldType);
                            key.put(fieldName, val);
                            fieldNames[i] = fieldName;
                            fieldValues[i] = val;
                        }
                        SearchResult keySr = SearchResultFactory.getInstance().createSearchResult(key, fieldNames, fieldValues);
                        // When the configured maximum is positive, each key gets a random seed in
                        // the range 0 to maxSeed minus 1, from a new Random per record.
                        if(maxSeed > 0) {
                            keySr.setSeed(new Random().nextInt(maxSeed));
                        }
                        return new SplunkKVRecord(keySr, sr);
                    }
                };
            }

            @Override
            public String desc() {
                return Utils.toString(new Throwable("preparation for sort lambda"));
            }
        }, "prepForSortProcessing");

        // Compares only the key results built above. The original record rides along as the value
        // and is not looked at while sorting.
        com.splunk.df.search.compute.SearchResultComparator comp = new com.splunk.df.search.compute.SearchResultComparator(fields);
        PartitionedDataset sorted = preparedForSort.sortByKey(new SplunkComparator() {
            @Override
            public int compare(SplunkRecord lhs, SplunkRecord rhs) {
                SplunkKVRecord lhsKv = (SplunkKVRecord) lhs;
                SplunkKVRecord rhsKv = (SplunkKVRecord) rhs;
                return comp.compare(lhsKv.getKey(), rhsKv.getKey());
            }
        }, "actualSorted");

        PartitionedDataset ret = sorted;
        // With a count, the sorted records are pulled right away, up to the smaller of count and
        // the configured maximum, into memory. They are then re-served from a single partition.
        // Without a count, the lazy sorted dataset is returned as is.
        if(count > 0) {
            count = Math.min(Utils.getMaxLimitRecords(), count);
            logger.info(String.format("sort has been invoked with record limits: %d", count));
            long start = System.currentTimeMillis();
            List<SplunkRecord> results = sorted.retrieve(count);
            logger.info(String.format("executed sorted dag to get the end results, time taken: %d millis", System.currentTimeMillis() - start));
            // A fresh dataset is created and cut to one partition, and that partition's input is
            // ignored in favor of the retrieved list.
            ret = PartitionedDatasetFactory.getInstance().getNewPartitionedDataset(lowLatencyScratchDir, numCores, "sortedAndRetrieved");
            ret = ret.repartition(1);
            ret = ret.mapPartitions(new MapPartitionFunction() {
                @Override
                public Iterator<SplunkRecord> call(int partitionId, Iterator<SplunkRecord> srs) {
                    return results.iterator();
                }

                @Override
                public String desc() {
                    return Utils.toString(new Throwable("sort results limiting lambda"));
                }
            }, "limitProcessingPostSort", true);
            logger.info(String.format("curtailed sort to: %d records and distributed back to workers", count));
        }

        return new SplunkComputeDataset(this.engine, this.ctx, ret, this.reducedByFields, this.fieldExtractionHint, this.sriDd,
                                        this.lowLatencyScratch, this.numCores);
    }

    @Override
    public DistributedDataset sort(SortCommand sortCmd, int headImposedLimit) {
        // Passes the command's by-list both as the field list and through the command, so field
        // metadata and key values come from the same list.
        return _sort(sortCmd.getBy(), sortCmd, headImposedLimit, this.lowLatencyScratch, this.numCores);
    }

    @Override
    public DistributedDataset sort(List<IOrdering> fields) {
        // With no command and a head limit of -1, the count stays 0, so the full sort is kept lazy
        // and nothing is retrieved.
        return _sort(fields, null, -1, this.lowLatencyScratch, this.numCores);
    }

    @Override
    public long count() {
        return this.pd.count();
    }

    // Returns this same instance; nothing is cached and no new dataset is created.
    @Override
    public DistributedDataset cacheMem() {
        return this;
    }

    @Override
    public DistributedDataset repartition(int pars) {
        return new SplunkComputeDataset(this.engine,
                                        this.ctx,
                                        this.pd.repartition(pars),
                                        this.reducedByFields,
                                        this.fieldExtractionHint,
                                        this.sriDd,
                                        this.lowLatencyScratch,
                                        this.numCores);
    }

    @Override
    public DistributedDataset reverse() {
        throw new RuntimeException("splunk compute dataset: unsupported transformation - reverse");
    }

    @Override
    public DistributedDataset last(long n) {
        throw new RuntimeException("splunk compute dataset: unsupported transformation - last");
    }

    // Any n that is 0 or below, or above the configured maximum, is replaced by that maximum; with
    // a maximum of 10000, n = 50000 becomes 10000. The records are fetched right away and held in
    // memory.
    @Override
    public DistributedDataset limit(long n) {
        long max = Utils.getMaxLimitRecords();
        if(n <= 0 || n > max) {
            long tempN = n;
            n = max;
            logger.warn(String.format("sdd limit: set limit records to: %d since input limit: %d is not valid", n, tempN));
        }
        List<SplunkRecord> srsList = this.pd.retrieve(n);
        logger.info(String.format("sdd limit: fetched %d records from dataset based on limit n (or count of records whichever is lower), number" +
                                          " of records in list: %d", n, srsList.size()));
        PartitionedDataset ret = this.pd;
        // The result keeps one partition whose content is the fetched list, whatever the source
        // held. The source's ordered flag is passed along to the new stage.
        ret = ret.repartition(1);
        ret = ret.mapPartitions(new MapPartitionFunction() {
            @Override
            public Iterator<SplunkRecord> call(int partitionId, Iterator<SplunkRecord> srs) {
                // Ignores the incoming partition records and replays the list fetched above.
                return srsList.iterator();
            }

            @Override
            public String desc() {
                return Utils.toString(new Throwable("limit lambda"));
            }
        }, "limitProcessed", this.pd.isOrdered());
        return new SplunkComputeDataset(this.engine, this.ctx, ret, this.reducedByFields, this.fieldExtractionHint, this.sriDd,
                                        this.lowLatencyScratch, this.numCores);
    }

    @Override
    public DistributedDataset join(DistributedDataset rhs, JoinCommand jcmd, boolean lhsRepartition, boolean rhsRepartition) {
        throw new RuntimeException("splunk compute dataset: join not supported");
    }

    @Override
    public int partitions() {
        return this.pd.numPartitions();
    }

    @Override
    public FieldExtractor.ExtractionHint fieldExtractionHint() {
        return this.fieldExtractionHint;
    }

    // Passes every record, with its partition id, to the reporter and emits nothing, so the
    // returned dataset is empty. Reporting takes place when that dataset's partitions are
    // computed.
    @Override
    public DistributedDataset transform(final Reporter reporter) {
        PartitionedDataset ret = this.pd.mapPartitions(new MapPartitionFunction() {
            @Override
            public Iterator<SplunkRecord> call(int partitionId, Iterator<SplunkRecord> srs) {
                while(srs.hasNext()) {
                    reporter.report(partitionId, srs.next().getVal());
                }
                return new ArrayList<SplunkRecord>().iterator();
            }

            @Override
            public String desc() {
                return Utils.toString(new Throwable("reporting lambda"));
            }
        }, "reported"); // TODO: check if we can aggregate results in report and return those using an Exploder
        return new SplunkComputeDataset(this.engine, this.ctx, ret, this.reducedByFields, this.fieldExtractionHint, this.sriDd,
                                        this.lowLatencyScratch, this.numCores);
    }

    // Deals results round robin into numPars buckets. For example, 5 results over 2 partitions
    // puts the 1st, 3rd and 5th in partition 0 and the 2nd and 4th in partition 1. The index
    // advances only while more results remain.
    @Override
    public DistributedDataset resetSearchResults(List<SearchResult> srs, final int numPars) {
        PartitionedDataset ret = ((SplunkComputeDataset)this.engine.emptyDataset()).getDataset();
        final HashMap<Integer, ArrayList<SplunkRecord>> splits = new HashMap<>();
        Iterator<SearchResult> srsIter = srs.iterator();
        int parId = 0;
        while(srsIter.hasNext()) {
            SearchResult sr = srsIter.next();
            ArrayList<SplunkRecord> bucket = splits.get(parId);
            if(bucket == null) {
                bucket = new ArrayList<>();
                splits.put(parId, bucket);
            }
            bucket.add(new SplunkRecord(sr));
            if(srsIter.hasNext()) {
                parId++;
                if(parId >= numPars) {
                    parId = 0;
                }
            }
        }
        ret = ret.repartition(numPars);
        ret = ret.mapPartitions(new MapPartitionFunction() {
            @Override
            public Iterator<SplunkRecord> call(int partitionId, Iterator<SplunkRecord> srs) {
                // Each partition looks up its bucket by its own id. An empty input list leaves
                // every partition empty.
                ArrayList<SplunkRecord> bucket = splits.get(partitionId);
                if(bucket == null) {
                    return new ArrayList<SplunkRecord>().iterator();
                }
                return bucket.iterator();
            }

            @Override
            public String desc() {
                return Utils.toString(new Throwable("list to partitioned distribution lambda"));
            }
        }, "listToPartitionDistributed");

        // The reduce-by fields are reset, since these records do not come from a reduce.
        return new SplunkComputeDataset(this.engine, this.ctx, ret, new HashSet<SearchResult.FieldMeta>(), this.fieldExtractionHint, this.sriDd,
                                        this.lowLatencyScratch, this.numCores);
    }

    @Override
    public HashSet<SearchResult.FieldMeta> getReducedByFields() {
        return this.reducedByFields;
    }

    // Every listed dataset must be a SplunkComputeDataset, or the cast fails. This dataset's
    // records are combined with all of theirs, and the reduce-by fields and extraction hint come
    // from this dataset.
    @Override
    public DistributedDataset union(List<DistributedDataset> distributedDatasetList, UnionCommand ucmd, boolean streaming) {
        logger.debug(String.format("The number of the distributedDatasetList is '%d'.", distributedDatasetList.size()));

        DistributedDataset sriDd = null;
        List<PartitionedDataset> sdd = new ArrayList<>();
        for (int i = 0; i < distributedDatasetList.size(); i++){
            SplunkComputeDataset srdd = (SplunkComputeDataset)distributedDatasetList.get(i);
            if (sriDd == null) {
               // Takes the sriDd of the first listed dataset that has one; this dataset's own
               // sriDd is not consulted.
               sriDd = srdd.getsriDD();
            }
            PartitionedDataset  rdd = srdd.getDataset();
            // The count of each input is computed whether or not debug logging is on, because
            // String.format runs before logger.debug is called.
            logger.debug(String.format("The number of records in the input dataset '%d' is %d."
                                        , i, rdd.count()));
            sdd.add(rdd);
        }

        PartitionedDataset transformed = this.pd.union(sdd);
        return new SplunkComputeDataset(this.engine, this.ctx, transformed, this.reducedByFields, this.fieldExtractionHint, sriDd,
                                        this.lowLatencyScratch, this.numCores);
    }

    @Override
    public DistributedDataset customUnion(UnionCommand ucmd) {
        throw new RuntimeException("splunk compute dataset: union not supported");
    }

    // Starts from the engine's empty dataset, with the given extraction hint and an empty set of
    // reduce-by fields.
    @Override
    public DistributedDataset empty(FieldExtractor.ExtractionHint fieldExtractionHint) {
        PartitionedDataset ret = ((SplunkComputeDataset) this.engine.emptyDataset()).getDataset();
        return new SplunkComputeDataset(this.engine, this.ctx, ret, new HashSet<SearchResult.FieldMeta>(), fieldExtractionHint,
                                        this.sriDd, this.lowLatencyScratch, this.numCores);
    }

    // Unlike the transforms, this runs right away through execute(). The actor sees each record,
    // and the stage's empty output is discarded.
    @Override
    public void foreach(final Actor actor) {
        PartitionedDataset action = this.pd.mapPartitions(new MapPartitionFunction() {
            @Override
            public Iterator<SplunkRecord> call(int partitionId, Iterator<SplunkRecord> srs) {
                while(srs.hasNext()) {
                    actor.act(srs.next().getVal());
                }
                return new ArrayList<SplunkRecord>().iterator();
            }

            @Override
            public String desc() {
                return Utils.toString(new Throwable("partition action lambda"));
            }
        }, "acted");
        action.execute();
    }

    @Override
    public DistributedDataset setSriDD(DistributedDataset sridd) {
        // Returns a copy that shares this dataset's records; this instance keeps its own sriDd.
        return new SplunkComputeDataset(this.engine, this.ctx, this.pd, this.reducedByFields, this.fieldExtractionHint, sridd,
                                        this.lowLatencyScratch, this.numCores);
    }

    @Override
    public DistributedDataset getsriDD() {
        return sriDd;
    }

    @Override
    public void setContext(ComputeEngineContext ctx) {
        // Changes only this instance. Datasets already derived from it keep the context they were
        // built with.
        this.ctx = ctx;
    }

    @Override
    public DistributedDataset dedup(DedupCommand dedupCommand, boolean boostPartitions) {
        throw new RuntimeException("splunk compute dataset: dedup not supported");
    }

    @Override
    public boolean ordered() {
        return this.pd.isOrdered();
    }

    @Override
    public DistributedDataset cacheDisk() {
        // The cache call is made on the wrapped dataset, and the result is wrapped in a new
        // instance; the current instance keeps the uncached one.
        PartitionedDataset ret = this.pd.cache();
        return new SplunkComputeDataset(this.engine, this.ctx, ret, this.reducedByFields, this.fieldExtractionHint, this.sriDd,
                                        this.lowLatencyScratch, this.numCores);
    }

    @Override
    public DistributedDataset setExtractionHint(FieldExtractor.ExtractionHint extractionHint) {
        return new SplunkComputeDataset(this.engine, this.ctx, this.pd, this.reducedByFields, extractionHint, this.sriDd,
                                        this.lowLatencyScratch, this.numCores);
    }

    @Override
    public DistributedDataset coalesce(int numPars) {
        // Same as repartition: the wrapped dataset is repartitioned to the requested count.
        PartitionedDataset ret = this.pd.repartition(numPars);
        return new SplunkComputeDataset(this.engine, this.ctx, ret, this.reducedByFields, fieldExtractionHint, this.sriDd,
                                        this.lowLatencyScratch, this.numCores);
    }

    @Override
    public ComputeEngine engine() {
        return this.engine;
    }

    @Override
    public DistributedDataset setName(String name) {
        // The name is ignored. The result is a copy sharing the same records and state.
        return new SplunkComputeDataset(this.engine, this.ctx, this.pd, this.reducedByFields, this.fieldExtractionHint, this.sriDd,
                                        this.lowLatencyScratch, this.numCores);
    }
}
