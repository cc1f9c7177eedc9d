/*
 * Abstract base for transformers whose output is the dataset built for their input; subclasses
 * only supply name(). That dataset comes either from the base transformer factory, given the whole
 * command, or from the source command's registered transformer. The negated factory check chooses
 * between the two.
 */
package com.splunk.df.search.compute.transformers;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.Transformer;
import com.splunk.df.search.compute.TransformerRegistry;

import org.apache.log4j.Logger;

/**
 * Produces the input dataset as output.
 */
public abstract class PassThroughTransformer implements Transformer {
    final static Logger logger = Logger.getLogger(PassThroughTransformer.class);
    @Override
    public DistributedDataset transform(DistributedDataset dd, CommandNode qcmd, boolean streaming, ComputeEngineContext ctx) {
        return _transform(ctx, dd, qcmd, streaming);
    }

    private static DistributedDataset _transform(ComputeEngineContext ctx, DistributedDataset dd, CommandNode cmd, boolean streaming) {
        CommandNode srcCmd = cmd.getSource();
        boolean executeExternal = !BaseTransformerFactory.getInstance().canExecuteExternal(cmd, srcCmd);
        DistributedDataset outputdd;
        if( executeExternal ){
            logger.debug("Will use base transformer to create input dataset");
            outputdd = BaseTransformerFactory.getInstance().transform(dd, cmd, ctx);
        }else{
            // The registry must be in the context under this key before transform runs, or the
            // lookup has nothing to use; the source transformer receives the same streaming flag
            // this call got.
            Transformer t = ((TransformerRegistry) ctx.get("dfs.dataset.transformer.registry")).getTransformer(srcCmd);
            outputdd = t.transform(dd,srcCmd, streaming, ctx);
        }
        return outputdd;
    }
}
