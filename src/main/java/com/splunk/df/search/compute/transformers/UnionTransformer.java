/*
 * Combines the outputs of a union command's sources into one dataset by one of two routes.
 * transform rejects a union with no sources, stores extras on the command (taken from the context
 * or else from the EXTRAS environment variable), and picks the route from custom(). The custom
 * route gathers every source's seed records, tags them with a dataset index and a streaming flag
 * when needed, explodes them together and calls customUnion. The other route transforms each
 * source separately, unions the leading run of streamed sources, and then unions the remaining
 * sources with that result.
 */
package com.splunk.df.search.compute.transformers;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.commands.UnionCommand;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.Transformer;
import com.splunk.df.search.compute.TransformerRegistry;
import com.splunk.df.util.DFSException;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class UnionTransformer implements Transformer {
  static final Logger logger = Logger.getLogger(UnionTransformer.class);

  // custom union: collects the meta info of all sources and explodes it into one dataset
  private static DistributedDataset _custom_transform(
      final ComputeEngineContext ctx, DistributedDataset dd, UnionCommand ucmd) {
    ArrayList<SearchResult> subsearchMetaInfoList = new ArrayList<>();
    // streaming stays true only while every source so far is a streamed command; once a
    // non-streamed source appears, it stays false for the rest of the loop.
    boolean streaming = true;
    int datasetId = 1;
    SearchResult.FieldMeta[] datasetFields = {
      SearchResult.FieldMeta.newFieldMeta("_dataset_index"),
      SearchResult.FieldMeta.newFieldMeta("_dataset_streaming")
    };
    for (CommandNode sourceNode : ucmd.getSources()) {
      streaming = streaming && (sourceNode.getCommandType() == CommandType.SP_STREAM);
      // The leading streamed sources share index 1, and each source from the first non-streamed
      // one on gets the next index: for sources S, S, N, S the indexes are 1, 1, 2, 3.
      if (!streaming) {
        datasetId++;
      }

      List<SearchResult> metaInfo =
          BaseTransformerFactory.getInstance().getMetaInfo(dd, sourceNode, ctx);
      // The tags are merged into the seeds only when the union sorts or is cursored. The flag is
      // true for a streamed source or for any source in the leading streamed run, and null
      // otherwise, so for S, S, N, S it is true, true, null, true.
      if (ucmd.sort() || ucmd.cursored()) {
        // for each search metainfo, merge in datasetfield
        for (int m = 0; m < metaInfo.size(); m++) {
          metaInfo.set(
              m,
              SearchResultFactory.getInstance()
                  .merge(
                      metaInfo.get(m),
                      SearchResultFactory.getInstance()
                          .createSearchResult(
                              datasetFields,
                              new Object[] {
                                datasetId,
                                (streaming || sourceNode.getCommandType() == CommandType.SP_STREAM)
                                    ? true
                                    : null
                              })));
        }
      }
      subsearchMetaInfoList.addAll(metaInfo);
    }
    // once all search results are explode into a new dataset with the meta info
    DistributedDataset uniondd =
        BaseTransformerFactory.getInstance().explode(dd, ucmd, ctx, subsearchMetaInfoList);
    logger.debug("Custom Union: numPartititions=" + uniondd.partitions());
    return uniondd.customUnion(ucmd);
  }

  // return list of datasets to use with union (executes the commands seprately using their
  // registered transfomers)
  // streamingOnly if the list includes only streamed datasets
  private static List<DistributedDataset> _getUnionRddList(
      final ComputeEngineContext ctx,
      DistributedDataset dd,
      UnionCommand ucmd,
      int index,
      boolean streamingOnly) {
    List<DistributedDataset> list = new ArrayList<DistributedDataset>();

    List<CommandNode> sources = ucmd.getSources();
    // Each source is transformed from the same input dataset, so no source sees another source's
    // output.
    for (int i = index; i < sources.size(); i++) {
      CommandNode sourceNode = sources.get(i);
      // In streamed-only mode the scan stops at the first non-streamed source, so the list holds
      // only the leading run of streamed sources, and its size tells the caller where the rest
      // begins.
      if (streamingOnly && (sourceNode.getCommandType() != CommandType.SP_STREAM)) {
        break;
      }
      DistributedDataset localdd = dd;
      boolean executeExternal =
          !BaseTransformerFactory.getInstance().canExecuteExternal(ucmd, sourceNode);
      if (executeExternal) {
        // internal execution
        localdd = BaseTransformerFactory.getInstance().transform(localdd, sourceNode, ctx);
        logger.debug("Will execute base transformer to input create dataset");
      } else {
        String cmdName = sourceNode.getCommandName();
        Transformer t =
            ((TransformerRegistry) ctx.get("dfs.dataset.transformer.registry"))
                .getTransformer(sourceNode);
        if (t == null) {
          throw new DFSException(logger, "transformer not found for command: " + cmdName);
        } else {
          // A source is told to stream when the whole list is streamed-only or when the source
          // itself is a streamed command.
          localdd =
              t.transform(
                  localdd,
                  sourceNode,
                  (streamingOnly || (sourceNode.getCommandType() == CommandType.SP_STREAM)),
                  ctx);
        }
      }
      list.add(localdd);
    }
    return list;
  }

  // spark based union
  private static DistributedDataset _transform(
      final ComputeEngineContext ctx, DistributedDataset dd, UnionCommand ucmd) {
    DistributedDataset uniondd = dd; // local dataset
    // get all local streamed commands to run seperately since they can be merged together
    List<DistributedDataset> list = new ArrayList<DistributedDataset>();
    // For sources S, S, N, the two streamed outputs are unioned here and N is unioned with that
    // result below. For S, N, N, the single streamed output joins list instead, and all three are
    // unioned onto dd at once.
    List<DistributedDataset> slist = _getUnionRddList(ctx, dd, ucmd, 0, true);
    if (slist.size() > 1) {
      uniondd = uniondd.union(slist, ucmd, true);
      logger.debug(
          "Spark Union: number of streamed datasets= "
              + slist.size()
              + " numPartititions="
              + uniondd.partitions());
    } else if (!slist.isEmpty()) {
      list.addAll(slist);
    }
    // rest of the datasets including the first one can be executed
    List<DistributedDataset> remainderList = _getUnionRddList(ctx, dd, ucmd, slist.size(), false);
    // When every source streams, the streamed union is the result; with exactly one source, that
    // is its transformed dataset.
    if (remainderList.isEmpty()) return list.isEmpty() ? uniondd : list.get(0);
    logger.debug(
        "Spark Union: number of non-streamed datasets= "
            + remainderList.size()
            + " numPartititions="
            + uniondd.partitions());
    list.addAll(remainderList);
    uniondd = uniondd.union(list, ucmd, true);
    return uniondd;
  }

  @Override
  public DistributedDataset transform(
      DistributedDataset dd,
      CommandNode qcmd,
      boolean streaming,
      final ComputeEngineContext ctx) {
    UnionCommand ucmd = (UnionCommand) qcmd;
    List<CommandNode> sources = ucmd.getSources();
    // The empty case is rejected here, so both routes can rely on at least one source.
    if (sources.isEmpty()) throw new DFSException(logger, "Sources not found for union command");
    logger.debug("Number of sources=" + sources.size());
    // A value for extras in the context takes precedence over the environment variable.
    String extras = (String) ctx.get("extras");
    if (extras == null) extras = System.getenv("EXTRAS");
    ucmd.setExtras(extras);
    logger.debug("Extras = " + extras);

    if (ucmd.custom()) return _custom_transform(ctx, dd, ucmd);

    // spark based union if not custom
    return _transform(ctx, dd, ucmd);
  }

  @Override
  public String name() {
    return "UnionTransformer";
  }
}
