/*
 * Builds the input for a sort command from either the base transformer factory or the source
 * command's registered transformer. It then sorts that input using the SortCommand and any limit
 * stored in the context under headImposedLimit.
 */
package com.splunk.df.search.compute.transformers;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.SortCommand;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.Transformer;
import com.splunk.df.search.compute.TransformerRegistry;

import org.apache.log4j.Logger;

/**
 * Sorts the output of the source command.
 */
public class SortTransformer implements Transformer {
    final static Logger logger = Logger.getLogger(SortTransformer.class);

    @Override
    public DistributedDataset transform(DistributedDataset dd, CommandNode qcmd, boolean streaming, ComputeEngineContext ctx) {

        // When the context has no headImposedLimit entry, -1 is passed to sort.
        int headImposedLimit = -1;
        if (ctx.hasContext("headImposedLimit")) {
            headImposedLimit = ctx.get("headImposedLimit");
            logger.info(String.format("head imposed limit set to: %d", headImposedLimit));
        }
        CommandNode source = qcmd.getSource();
        if(source == null){
            logger.debug("source for sort command not present!");
            throw new RuntimeException("source not found for sort command");
        }
        boolean executeExternal = !BaseTransformerFactory.getInstance().canExecuteExternal(qcmd, source);
        if( executeExternal ){
            dd = BaseTransformerFactory.getInstance().transform(dd,qcmd,ctx);
        }else{
            Transformer t = ((TransformerRegistry) ctx.get("dfs.dataset.transformer.registry")).getTransformer(source);
            // The source transformer always runs with streaming set to false, whatever flag this
            // call received.
            dd = t.transform(dd, source, false,ctx);
        }
        // The sort command node is stored in the context under command.node before sort is called.
        ctx.addContext("command.node", qcmd);
        return dd.sort((SortCommand) qcmd, headImposedLimit);
    }

    @Override
    public String name() {
        return "SortTransformer";
    }
}
