/*
 * Wraps a DistributedDataset so that operators from an external transformer can be applied by
 * name. map, reduce and explode each pass an anonymous Mapper, Reducer or Exploder to the wrapped
 * dataset's transform. Each then wraps the resulting dataset with the same command metadata, so
 * the calls can be chained. Inside the callbacks, each SearchResult is wrapped in
 * ExternalSearchResultImpl and the named operator is looked up through getOperator. The operator's
 * output is then cast back to ExternalSearchResultImpl to recover the underlying SearchResult, so
 * external operators must return results built through ExternalSearchResultImpl, for example by
 * addField or createNew.
 */
package com.splunk.df.search.compute.transformers.external;

import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.Exploder;
import com.splunk.df.search.compute.Mapper;
import com.splunk.df.search.compute.Reducer;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.container.SoftContainerFactory;
import com.splunk.df.search.compute.container.SoftContainerService;
import com.splunk.df.search.compute.objects.SearchObject;
import com.splunk.df.search.compute.sdk.ExternalDistributedDataset;
import com.splunk.df.search.compute.sdk.ExternalDistributedOperator;
import com.splunk.df.search.compute.sdk.ExternalExploder;
import com.splunk.df.search.compute.sdk.ExternalMapper;
import com.splunk.df.search.compute.sdk.ExternalOperatorParams;
import com.splunk.df.search.compute.sdk.ExternalReducer;
import com.splunk.df.search.compute.sdk.ExternalSearchResult;
import com.splunk.df.search.compute.sdk.ExternalTransformer;
import com.splunk.df.search.compute.sdk.Pair;
import com.splunk.df.search.compute.transformers.ExternalCommandMetadataRegistry;
import com.splunk.df.search.compute.transformers.FieldExtractor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import scala.Tuple2;

public class ExternalDistributedDatasetImpl implements ExternalDistributedDataset {

    static final Logger logger = Logger.getLogger(ExternalDistributedDatasetImpl.class);

    /**
     * The wrapped dataset; each operation returns a new wrapper instead of changing this one.
     */
    private final DistributedDataset edd;
    /**
     * Identifies the external command's transformer and is passed into every operator lookup.
     */
    private final ExternalCommandMetadataRegistry.ExternalCommandMetadata ecm;

    public ExternalDistributedDatasetImpl(ExternalCommandMetadataRegistry.ExternalCommandMetadata ecm,
            DistributedDataset dd) {
        this.edd = dd;
        this.ecm = ecm;
    }

    @Override
    public ExternalDistributedDataset map(String mapperName,
            ExternalOperatorParams params) {
        return ExternalDistributedDatasetImpl._map(ecm, edd, mapperName,
                params);
    }

    /**
     * Fetches the soft-container service registered as "felixSoftContainerService", asks it for
     * ecm's transformer, and returns the operator registered under operName. Callers invoke this
     * on every callback call and cast the result to the operator kind they need, so a name bound
     * to another kind fails with a ClassCastException.
     */
    private static ExternalDistributedOperator getOperator(ExternalCommandMetadataRegistry.ExternalCommandMetadata ecm,
            String operName) {
        SoftContainerService scs = SoftContainerFactory.instance().getService(
                "felixSoftContainerService");
        ExternalTransformer et = scs.getTransformer(ecm, true);
        ExternalDistributedOperator edo = et.getOperator(operName);
        logger.debug(String.format(
                "Loaded external distributed operator: %s, extrans class: %s",
                operName, ecm.getClassName()));
        return edo;
    }

    /**
     * Being static, the anonymous Mapper captures only the final arguments and no enclosing
     * wrapper instance.
     */
    private static ExternalDistributedDataset _map(final ExternalCommandMetadataRegistry.ExternalCommandMetadata ecm,
            DistributedDataset edd, final String mapperName,
            final ExternalOperatorParams params) {
        DistributedDataset ret = edd.transform(new Mapper() {
            private static final long serialVersionUID = 1L;

            @Override
            public FieldExtractor.ExtractionHint fieldExtractionHint() {
                // Reports the NOT_PRECOMPUTED extraction hint, the same one the reducer and
                // exploder below report.
                return FieldExtractor.ExtractionHint.NOT_PRECOMPUTED;
            }

            @Override
            public SearchResult map(SearchResult sr) {
                ExternalSearchResultImpl esr = new ExternalSearchResultImpl(sr);
                // The operator is resolved inside map, so the lookup runs once per result,
                // wherever the mapper is invoked.
                ExternalMapper mapper = (ExternalMapper) getOperator(ecm, mapperName);
                ExternalSearchResult ret = mapper.map(esr, params);
                // ret may not be esr as an external implementation may return a
                // new SR
                esr = (ExternalSearchResultImpl) ret;
                logger.debug(String.format(
                        "Applied map operation: %s, from transformer: %s",
                        mapperName, ecm.getClassName()));
                return esr.getSearchResult();
            }

            @Override
            public boolean repartition() {
                return false;
            }

            @Override
            public String desc() {
                return "externalDatasetMapper";
            }

        });
        return new ExternalDistributedDatasetImpl(ecm, ret);
    }

    public DistributedDataset getDistributedDataset() {
        return this.edd;
    }

    @Override
    public ExternalDistributedDataset reduce(String reducerName,
            ExternalOperatorParams params) {
        return _reduce(edd, ecm, reducerName, params);
    }

    /**
     * Wraps a single pair in a one-element list, the shape that splits must return.
     */
    private static List<Pair<SearchResult, SearchResult>> toPairList(
            Pair<SearchResult, SearchResult> pair) {
        ArrayList<Pair<SearchResult, SearchResult>> ret = new ArrayList<Pair<SearchResult, SearchResult>>();
        ret.add(pair);
        return ret;
    }

    private static ExternalDistributedDataset _reduce(DistributedDataset edd,
            final ExternalCommandMetadataRegistry.ExternalCommandMetadata ecm, final String reducerName,
            final ExternalOperatorParams params) {
        DistributedDataset ret = edd.transform(new Reducer() {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean limitResultset() {
                return false;
            }

            // No metadata pass is requested, which matches gatherMetadataOnReducedData and
            // finalizeMetadata returning null below.
            @Override
            public boolean metadataRequired() {
                return false;
            }

            @Override
            public FieldExtractor.ExtractionHint fieldExtractionHint() {
                return FieldExtractor.ExtractionHint.NOT_PRECOMPUTED;
            }

            @Override
            public List<Pair<SearchResult, SearchResult>> splits(
                    SearchResult sr) {
                // Each record produces exactly one key/value pair: the external reducer's split
                // result, unwrapped from its ExternalSearchResultImpl wrappers.
                ExternalSearchResultImpl esr = new ExternalSearchResultImpl(sr);
                ExternalReducer reducer = (ExternalReducer) getOperator(ecm, reducerName);
                Pair<ExternalSearchResult, ExternalSearchResult> split = reducer
                        .split(esr, params);
                ExternalSearchResultImpl key = (ExternalSearchResultImpl) split
                        .first();
                ExternalSearchResultImpl val = (ExternalSearchResultImpl) split
                        .second();

                return toPairList(new Pair<SearchResult, SearchResult>(key
                        .getSearchResult(), val.getSearchResult()));
            }

            @Override
            public SearchResult reduce(SearchResult lhs, SearchResult rhs) {
                ExternalSearchResultImpl lhsSr = new ExternalSearchResultImpl(
                        lhs);
                ExternalSearchResultImpl rhsSr = new ExternalSearchResultImpl(
                        rhs);
                ExternalReducer reducer = (ExternalReducer) getOperator(ecm, reducerName);
                ExternalSearchResult esr = reducer.reduce(lhsSr, rhsSr, params);
                ExternalSearchResultImpl esrImpl = (ExternalSearchResultImpl) esr;
                return esrImpl.getSearchResult();
            }

            @Override
            public Iterator<Tuple2<SearchResult.FieldMeta, SearchResult>> gatherMetadataOnReducedData(
                    SearchResult key, SearchResult value) {
                /* not supported for external reducers */
                return null;
            }

            @Override
            public SearchResult finalizeMetadata(SearchResult sr1,
                    SearchResult sr2) {
                /* not supported for external reducers */
                return null;
            }

            // The context map is not forwarded; only key, value and params reach the external
            // merge.
            @Override
            public SearchResult merge(SearchResult key, SearchResult value,
                    Map<SearchResult.FieldMeta, SearchObject> context) {
                ExternalSearchResultImpl keySr = new ExternalSearchResultImpl(
                        key);
                ExternalSearchResultImpl valSr = new ExternalSearchResultImpl(
                        value);
                ExternalReducer reducer = (ExternalReducer) getOperator(ecm, reducerName);
                ExternalSearchResult ret = reducer.merge(keySr, valSr, params);
                ExternalSearchResultImpl retSrImpl = (ExternalSearchResultImpl) ret;
                return retSrImpl.getSearchResult();
            }

            // The grouping fields come from the external reducer, computed from the same params
            // passed to its other calls.
            @Override
            public HashSet<SearchResult.FieldMeta> reduceByFields() {
                ExternalReducer reducer = (ExternalReducer) getOperator(ecm, reducerName);
                return reducer.reduceByFields(params);
            }

            @Override
            public boolean postJoin() {
                return false;
            }

            @Override
            public Pair<SearchResult, SearchResult> downProcess(
                    SearchResult keySr, SearchResult valSr) {
                /* passes key and value through unchanged */
                return new Pair<SearchResult, SearchResult>(keySr, valSr);
            }

            @Override
            public boolean downReduce() {
                return false;
            }

            @Override
            public String desc() {
                return "externalDatasetReduceProcessing";
            }

        });
        return new ExternalDistributedDatasetImpl(ecm, ret);
    }

    @Override
    public ExternalDistributedDataset explode(String exploderName,
            ExternalOperatorParams params) {
        return _explode(edd, ecm, exploderName, params);
    }

    private static ExternalDistributedDataset _explode(DistributedDataset edd,
            final ExternalCommandMetadataRegistry.ExternalCommandMetadata ecm, final String exploderName,
            final ExternalOperatorParams params) {
        DistributedDataset ret = edd.transform(new Exploder() {
            private static final long serialVersionUID = 1L;

            @Override
            public FieldExtractor.ExtractionHint fieldExtractionHint() {
                return FieldExtractor.ExtractionHint.NOT_PRECOMPUTED;
            }

            @Override
            public Iterator<SearchResult> explode(SearchResult sr) {
                ExternalSearchResultImpl esr = new ExternalSearchResultImpl(sr);
                ExternalExploder exploder = (ExternalExploder) getOperator(ecm,
                        exploderName);
                Iterable<ExternalSearchResult> iesr = exploder
                        .explode(esr, params);
                // Adapts the external Iterable lazily: each next() unwraps one element, so an
                // element of the wrong type fails only when it is reached.
                return new Iterator<SearchResult>() {
                    final Iterator<ExternalSearchResult> iesr1 = iesr
                            .iterator();

                    public boolean hasNext() {
                        return iesr1.hasNext();
                    }

                    public SearchResult next() {
                        ExternalSearchResult esr = iesr1.next();
                        ExternalSearchResultImpl esrImpl = (ExternalSearchResultImpl) esr;
                        return esrImpl.getSearchResult();
                    }

                    // Removal always throws.
                    public void remove() {
                        throw new RuntimeException("remove not supported");
                    }

                };
            }

            @Override
            public String desc() {
                return "externalDDExploder";
            }
        });

        return new ExternalDistributedDatasetImpl(ecm, ret);
    }

}
