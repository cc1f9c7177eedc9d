/*
 * Builds the input dataset for a reverse command, then returns it in reversed order. The input
 * comes from the base transformer factory, given the whole command, or from the source command's
 * registered transformer. The negated factory check chooses between the two.
 */
package com.splunk.df.search.compute.transformers;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.Transformer;
import com.splunk.df.search.compute.TransformerRegistry;

import org.apache.log4j.Logger;

public class ReverseTransformer implements Transformer {
    final static Logger logger = Logger.getLogger(ReverseTransformer.class);
    private ComputeEngineContext ctx;

    @Override
    public String name() {
        return "ReverseTransformer";
    }

    @Override
    public DistributedDataset transform(DistributedDataset dd, CommandNode cmd, boolean streaming, ComputeEngineContext ctx) {
        DistributedDataset outputdd = dd;
        CommandNode source = cmd.getSource();
        // A missing source command, or a source with no registered transformer, raises a
        // RuntimeException rather than returning the input unchanged.
        if(source == null){
            logger.debug("source for reverse command not present!");
            throw new RuntimeException("source not found for reverse command");
        }
        boolean executeExternal = !BaseTransformerFactory.getInstance().canExecuteExternal(cmd, source);

        if( executeExternal ) {
            outputdd = BaseTransformerFactory.getInstance().transform(outputdd, cmd, ctx);
            // Only the factory-built dataset is cached to disk before reversing; the source
            // transformer's output is reversed directly.
            outputdd = outputdd.cacheDisk();
            logger.debug("Will execute base transformer to input create dataset");
        }else {
            String cmdName = source.getCommandName();
            Transformer t = ((TransformerRegistry) ctx.get("dfs.dataset.transformer.registry")).getTransformer(source);
            if(t == null){
                logger.debug("transformer not found for command: "+cmdName);
                throw new RuntimeException("transformer not found for command: "+cmdName);
            }
            logger.debug(String.format("Using source transformer - %s",cmdName));
            outputdd = t.transform(outputdd, source, streaming, ctx);
        }
        outputdd = outputdd.reverse();
        return outputdd;
    }
}
