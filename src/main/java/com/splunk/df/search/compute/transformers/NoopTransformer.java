/*
 * Builds the dataset for a command and returns it unchanged. When the negated factory check
 * selects it, the base transformer factory builds the dataset for the command itself. Otherwise
 * the source command's registered transformer runs, and its output is returned as it is.
 */
package com.splunk.df.search.compute.transformers;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.Transformer;
import com.splunk.df.search.compute.TransformerRegistry;

import org.apache.log4j.Logger;

/**
 * This transformer acts as a no-op and returns the output of its source unchanged.
 */
public class NoopTransformer implements Transformer {
    final static Logger logger = Logger.getLogger(NoopTransformer.class);

    @Override
    public DistributedDataset transform(DistributedDataset dd, CommandNode cmd, boolean streaming, ComputeEngineContext ctx) {
        DistributedDataset outputdd = dd;
        CommandNode srcCmd = cmd.getSource();
        boolean executeExternal = !BaseTransformerFactory.getInstance().canExecuteExternal(cmd, srcCmd);
        if( executeExternal ) {
            logger.debug("Will execute base transformer to input create dataset");
            outputdd = BaseTransformerFactory.getInstance().transform(outputdd, cmd, ctx);
        }else {
            // The registry is read from the context under a fixed key, so it must be present
            // before transform runs; the source transformer gets the same streaming flag.
            Transformer t = ((TransformerRegistry) ctx.get("dfs.dataset.transformer.registry")).getTransformer(srcCmd);
            outputdd = t.transform(outputdd, srcCmd, streaming, ctx);
        }

        return outputdd;
    }

    @Override
    public String name() {
        return "NoopTransformer";
    }
}
