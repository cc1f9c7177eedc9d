/*
 * Runs a query's SPL on every configured search head through the REST API and turns the replies
 * into one distributed dataset. transform first builds one seed record per search head through
 * getMetaInfo, each holding the head's endpoint and the SPL text. explode then resets the dataset
 * to those seeds and replaces each seed with the records its head returns. The search head list
 * and the core count are read from the context, so both must be set before transform runs.
 */
package com.splunk.df.search.compute.transformers;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.df.search.SplunkRestUtils;
import com.splunk.df.search.compute.BaseTransformer;
import com.splunk.df.search.compute.ComputeEngineConstants;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.Exploder;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.SplunkSearchEndpoint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/** Search transform using Splunk endpoint rest api */
@Deprecated
public class SplunkRestSearcher extends BaseTransformer {
  static final Logger logger = Logger.getLogger(SplunkRestSearcher.class);

  SplunkRestSearcher() {}

  @Override
  public DistributedDataset transform(
      DistributedDataset dd,
      CommandNode qcmd,
      boolean streaming,
      final ComputeEngineContext ctx) {
    // Seed records are built first because explode sizes the dataset's partitions from how many
    // seeds there are.
    List<SearchResult> sr = getMetaInfo(dd, qcmd, ctx);
    return explode(dd, qcmd, ctx, sr);
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<SearchResult> getMetaInfo(
      DistributedDataset dd, final CommandNode qcmd, final ComputeEngineContext ctx) {
    return SplunkRestSearcher._getMetaInfo(dd, qcmd, ctx);
  }

  // builds one search result per search head, carrying the endpoint and the spl to run
  @SuppressWarnings("unchecked")
  private static List<SearchResult> _getMetaInfo(
      final DistributedDataset dd, final CommandNode qcmd, final ComputeEngineContext ctx) {
    String spl = BaseTransformerFactory.getActualSpl(qcmd);
    logger.debug("Splunk search head spl: " + spl);
    // The context value under this key is cast to a list of endpoints; when that list is empty, no
    // seeds are built and an empty list is returned.
    ArrayList<SplunkSearchEndpoint> shs =
        (ArrayList<SplunkSearchEndpoint>) ctx.get("splunkSearchHeads");

    // prep to trigger the search on search heads in parallel
    final SearchResult.FieldMeta[] fields = new SearchResult.FieldMeta[] {SPLUNK_SEARCH_HEAD, SPL};
    List<SearchResult> shsSrs = new ArrayList<SearchResult>();
    for (Iterator<SplunkSearchEndpoint> shsi = shs.iterator(); shsi.hasNext(); ) {
      SplunkSearchEndpoint sh = shsi.next();
      // Every seed carries the same SPL and differs only in its endpoint, with the values in the
      // same order as the two field descriptors above.
      final Object[] vals = new Object[] {sh, spl};
      shsSrs.add(SearchResultFactory.getInstance().createSearchResult(fields, vals));
      logger.debug("Will trigger search on search head: " + sh.toString());
    }
    return shsSrs;
  }

  // explodes each search head entry into the results fetched through the rest api
  private static DistributedDataset _explode(
      DistributedDataset dd,
      final CommandNode qcmd,
      final ComputeEngineContext ctx,
      final List<SearchResult> shsSrs) {
    int numCores = (Integer) ctx.get("numCores");
    // Partitions scale with the number of heads: for example, 3 search heads and 4 cores give 3 *
    // 4 = 12 partitions.
    DistributedDataset shsdd = dd.resetSearchResults(shsSrs, shsSrs.size() * numCores);
    // The record count passed to the REST fetch is the largest long value, so no smaller count is
    // imposed here.
    long numRecs = Long.MAX_VALUE;
    // 30 seconds unless the context supplies a timeout, as for the rdin readout.
    long timeout = ComputeEngineConstants.DEFAULT_NEXT_RDOUT_SR_TIMEOUT_MILLIS / 1000;
    if (ctx.hasContext("DFS_REMOTE_SEARCH_TIMEOUT_SECS"))
      timeout = (long) ctx.get("DFS_REMOTE_SEARCH_TIMEOUT_SECS");

    // These final copies let the anonymous exploder below capture the record count and the
    // timeout.
    final long finalNumRec = numRecs;
    final long finaltimeout = timeout;
    DistributedDataset ret =
        shsdd.transform(
            new Exploder() {
              private static final long serialVersionUID = 1L;

              @Override
              public FieldExtractor.ExtractionHint fieldExtractionHint() {
                return FieldExtractor.ExtractionHint.PRECOMPUTED_NO_PRE_STAGING;
              }

              @SuppressWarnings("unchecked")
              @Override
              public Iterator<SearchResult> explode(final SearchResult sr) {
                // Each seed is fetched on its own; the helper returns a pair, and the pair's
                // second element is the iterator of fetched records that replaces the seed.
                return (Iterator<SearchResult>)
                    (SplunkRestUtils.getSplunkSearchResultIterator(sr, finalNumRec, finaltimeout)
                        .second());
              }

              @Override
              public String desc() {
                return "splunkRestSearcherGetSearchResults";
              }
            });
    return ret;
  }

  @Override
  public DistributedDataset explode(
      DistributedDataset dd, CommandNode qcmd, ComputeEngineContext ctx, List<SearchResult> shsSrs) {
    return SplunkRestSearcher._explode(dd, qcmd, ctx, shsSrs);
  }

  @Override
  public String name() {
    return "SplunkRestTransformer";
  }
}
