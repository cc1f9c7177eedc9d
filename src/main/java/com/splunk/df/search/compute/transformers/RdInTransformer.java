/*
 * Supplies the dataset read back for an rdin command from a base input dataset stored in the
 * context. For sids starting with fsh, it records a field count in the context and sets the
 * dataset's extraction hint to not precomputed. With fewer than two remote searches, the base
 * dataset is returned whole. Otherwise a filter keeps only the records whose sid equals the
 * command's remote sid.
 */
package com.splunk.df.search.compute.transformers;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.RdInCommand;
import com.splunk.df.search.compute.BaseTransformer;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.Filter;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.sdk.Pair;

import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class RdInTransformer extends BaseTransformer {
    final static Logger logger = Logger.getLogger(RdInTransformer.class);
    RdInTransformer() {
        super();
    }

    @Override
    public List<SearchResult> getMetaInfo(DistributedDataset dd, CommandNode qcmd, ComputeEngineContext ctx) {
        // Returns null; transform builds its dataset without calling this hook.
        assert(false); //should not be getting called
        return null;
    }
    @Override
    public DistributedDataset explode(DistributedDataset dd, CommandNode cmd, ComputeEngineContext ctx, List<SearchResult> metadata) {
        assert (false);
        return null;
    }

    @Override
    public DistributedDataset transform(DistributedDataset dd, CommandNode qcmd, boolean streaming, ComputeEngineContext ctx) {
        return _transform(ctx, dd, qcmd);
    }

    private static DistributedDataset _transform(ComputeEngineContext ctx, DistributedDataset dd, CommandNode qcmd) {
        // The given node may sit above the rdin command; getRdInCommand walks down through first
        // sources until it finds one.
        final RdInCommand rdInCommand = getRdInCommand(qcmd);
        final String sid = rdInCommand.getRemoteSid();
        boolean fshRdin = false;
        if(sid.startsWith("fsh")){
          // Field counts are keyed by sid. A missing map or a missing sid keeps the default of 2,
          // and the chosen count is stored under numfields.
          final HashMap<String,Integer> logicalToFieldNum = (HashMap<String,Integer>)ctx.get("fshRemoteFieldNumMap");
          int numFields = 2; //default field count
          if(logicalToFieldNum != null){
            numFields = logicalToFieldNum.getOrDefault(sid,numFields);
          }
          ctx.addContext("numfields",numFields);
          fshRdin = true;
        }

        // The context must hold a pair under baseInputDD whose first element is the shared input
        // dataset.
        final Pair<DistributedDataset, Long> baseDDInfo = ctx.get("baseInputDD");
        DistributedDataset baseDD = baseDDInfo.first();
        logger.info(String.format("base dd object: %s",baseDD));
        if(fshRdin){
          baseDD = baseDD.setExtractionHint(FieldExtractor.ExtractionHint.NOT_PRECOMPUTED);
          logger.debug(String.format("changing the extraction hint to pre-computed but not pre-staged since fsh execution: %s",sid));
        }
        int numRemoteSearches = ctx.get("numRemoteSearches");
        // Below two remote searches the base dataset is returned unfiltered, with the context
        // attached.
        if(numRemoteSearches < 2){
          baseDD.setContext(ctx);
          logger.debug(String.format("using based dd since this is a single sourced search: %s",sid));
          return baseDD;
        }
        // The sid's hash is computed once so the filter can reject most records with an int
        // comparison before calling equals.
        final int sidHC = sid.hashCode();
        logger.debug(String.format("sid to be used to filter out the rdin records: %s, by fields: %s", sid,rdInCommand.getAvailableFields().toString()));
        DistributedDataset srDD = baseDD.transform(new Filter() {
          private static final long serialVersionUID = 1L;

          @Override
          public FieldExtractor.ExtractionHint fieldExtractionHint() {
              return FieldExtractor.ExtractionHint.UNKNOWN;
          }

          @Override
          public boolean accept(SearchResult sr) {
              String lsid = sr.sid();
              // Every record must carry a sid; a null sid raises a RuntimeException instead of the
              // record being skipped.
              if(lsid == null){
                  throw new RuntimeException(String.format("sid has to be set on all search results"));
              }
              int lhc = lsid.hashCode();
              if (sidHC != lhc)
                  return false;
              return lsid.equals(sid);
          }

          @Override
          public String desc() {
              return "rdinTransformerFilterBasedOnSid";
          }
      });
      srDD.setContext(ctx);
      logger.info(String.format("number of partitions of rdin dataset: %d",srDD.partitions()));
      return srDD;
    }

    @Override
    public String name() {
        return "RdinTransformer";
    }

    private static RdInCommand getRdInCommand(CommandNode cmd) {
        if (cmd == null)
            throw new IllegalArgumentException("Command is null");
        if (cmd instanceof RdInCommand)
            return (RdInCommand)cmd;
        // Only the first source is followed at each level, recursing until an RdInCommand is
        // reached. A null first source raises IllegalStateException.
        CommandNode parent = (CommandNode)cmd.getSources().get(0);
        if (parent == null)
            throw new IllegalStateException("Search command not found for " + cmd);
        return getRdInCommand(parent);
    }

}
