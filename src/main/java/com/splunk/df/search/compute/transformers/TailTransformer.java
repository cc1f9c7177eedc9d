/*
 * Keeps only the last limit records of a tail command's input. The source command must exist, and
 * it is run either by the base transformer factory, whose output is then cached to disk, or by its
 * registered transformer. The resulting dataset is then cut with last(limit).
 */
package com.splunk.df.search.compute.transformers;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.TailCommand;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.Transformer;
import com.splunk.df.search.compute.TransformerRegistry;

import org.apache.log4j.Logger;

public class TailTransformer implements Transformer {
  static final Logger logger = Logger.getLogger(TailTransformer.class);
  private ComputeEngineContext ctx;

  public ComputeEngineContext getContext() {
    return ctx;
  }

  @Override
  public String name() {
    return "TailTransformer";
  }

  @Override
  public DistributedDataset transform(
      DistributedDataset dd,
      CommandNode cmd,
      boolean streaming,
      final ComputeEngineContext ctx) {
    DistributedDataset outputdd = dd;

    CommandNode source = cmd.getSource();
    // Without a source there is no input to take the tail of, so the command fails at once.
    if (source == null) {
      logger.debug("source for tail command not present!");
      throw new RuntimeException("source not found for tail command");
    }
    boolean executeExternal = !BaseTransformerFactory.getInstance().canExecuteExternal(cmd, source);
    if (executeExternal) {
      // internal execution
      outputdd = BaseTransformerFactory.getInstance().transform(outputdd, cmd, ctx);
      // Only the factory path caches its output on disk before last is applied.
      outputdd = outputdd.cacheDisk();
      logger.debug("Will execute base transformer to input create dataset");
    } else {
      String cmdName = source.getCommandName();
      Transformer t =
          ((TransformerRegistry) ctx.get("dfs.dataset.transformer.registry"))
              .getTransformer(source);

      // A source with no registered transformer is treated as an error; the code does not fall
      // back to the factory.
      if (t == null) {
        logger.debug("transformer not found for command: " + cmdName);
        throw new RuntimeException("transformer not found for command: " + cmdName);

      } else {
        logger.debug(String.format("using source transformer - %s", cmdName));
        outputdd = t.transform(outputdd, source, streaming, ctx);
      }
    }
    TailCommand tailCommand = (TailCommand) cmd;
    long limit = tailCommand.getLimit();

    // The limit from the tail command, such as 10, is passed unchanged to last on the source's
    // output.
    outputdd = outputdd.last(limit);
    if (logger.isDebugEnabled()) {
      logger.debug(String.format("Limit set on dataset: %d", limit));
    }
    return outputdd;
  }
}
