/*
 * Filters a where command's input, keeping only the records whose predicate evaluates to true. The
 * input is produced the same way as in the other transformers here: the base factory transforms
 * the whole command, or the registered transformer runs the source command. The predicate is
 * prepared once, and each record is then evaluated against a row built from its fields.
 */
package com.splunk.df.search.compute.transformers;

import com.splunk.commons.Row;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.WhereCommand;
import com.splunk.commons.visitors.ExpressionEvaluator;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.Filter;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.Transformer;
import com.splunk.df.search.compute.TransformerRegistry;
import com.splunk.df.util.Utils;

import org.apache.log4j.Logger;

public class WhereTransformer implements Transformer {
  static final Logger logger = Logger.getLogger(WhereTransformer.class);

  @Override
  public DistributedDataset transform(
      DistributedDataset dd,
      CommandNode qcmd,
      boolean streaming,
      final ComputeEngineContext ctx) {
    return WhereTransformer._transform(ctx, dd, (WhereCommand) qcmd, streaming);
  }

  private static DistributedDataset _transform(
      final ComputeEngineContext ctx,
      DistributedDataset dd,
      WhereCommand whereCmd,
      boolean streaming) {
    DistributedDataset outputdd = dd;
    CommandNode srcCmd = whereCmd.getSource();
    boolean executeExternal =
        !BaseTransformerFactory.getInstance().canExecuteExternal(whereCmd, srcCmd);
    if (executeExternal) {
      logger.debug("Will use base transformer to create input dataset");
      outputdd = BaseTransformerFactory.getInstance().transform(outputdd, whereCmd, ctx);
    } else {
      Transformer t =
          ((TransformerRegistry) ctx.get("dfs.dataset.transformer.registry"))
              .getTransformer(srcCmd);
      outputdd = t.transform(outputdd, srcCmd, streaming, ctx);
    }
    final ExpressionEvaluator ee = new ExpressionEvaluator();
    // The predicate is prepared once here, outside the filter, so each record only has to evaluate
    // the prepared node.
    final Node predNode = ee.prepare(whereCmd.getPredicate().getNode());
    // When the prepared predicate prints as an empty string, the input is returned unfiltered and
    // every record passes.
    if (predNode.toString().isEmpty()) return outputdd;
    outputdd =
        outputdd.transform(
            new Filter() {
              private static final long serialVersionUID = 1L;

              @Override
              public FieldExtractor.ExtractionHint fieldExtractionHint() {
                return FieldExtractor.ExtractionHint.NOT_PRECOMPUTED;
              }

              @Override
              public boolean accept(SearchResult sr) {
                Object eval;
                // The row is built from the record's converted data map, and multivalue fields
                // stored as strings are turned into arrays in that row before the predicate is
                // evaluated.
                Row row = new Row(SearchResultFactory.convert(sr.getDataMap()));
                Utils.convertMultivalueFromStringToArray(sr, row);
                try {
                  // Any exception drops the record: an evaluator error, a null result failing to
                  // unbox, and a non-boolean result failing the cast all log at debug level and
                  // return false.
                  eval = ee.evaluate(predNode, row);
                  return (boolean) eval;
                } catch (Exception e) {
                  logger.debug(e.getMessage());
                  return false;
                }
              }

              @Override
              public String desc() {
                return "whereTransformerFilter";
              }
            });
    return outputdd;
  }

  @Override
  public String name() {
    return "WhereTransformer";
  }
}
