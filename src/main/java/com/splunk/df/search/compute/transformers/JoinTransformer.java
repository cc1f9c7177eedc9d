/*
 * Builds a join. The left and right sub-pipelines each run on the same incoming dataset, and the
 * left result is then joined with the right one. Each side goes through BaseTransformerFactory
 * when canExecuteExternal is false for it, which also flags that side for repartitioning;
 * otherwise it goes through the registry's transformer for that side. The "numfields" context
 * value left after each side is summed and stored, along with the join command under
 * "command.node", before the join runs.
 */
package com.splunk.df.search.compute.transformers;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.JoinCommand;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.Transformer;
import com.splunk.df.search.compute.TransformerRegistry;

import org.apache.log4j.Logger;

public class JoinTransformer implements Transformer {
    static final Logger logger = Logger.getLogger(JoinTransformer.class); 
    
    @Override
    public DistributedDataset transform(DistributedDataset dd, CommandNode qcmd, boolean streaming, ComputeEngineContext ctx) {
        return _transform(ctx, dd, (JoinCommand)qcmd, streaming);
    }
    
    private static DistributedDataset _transform(ComputeEngineContext ctx, DistributedDataset outputdd, JoinCommand cmd, boolean streaming) {
    	// The max value is only logged here; this method does not change it on the command.
    	if (cmd.getMax() != 0) {
    		logger.info(String.format("DFS does not support non zero max value: %d, defaulting it to 0", cmd.getMax()));
    	}
    	if (cmd.isUsetime() || cmd.isEarlier() || cmd.isOverwrite()) {
    		logger.info("DFS does not support usetime, earlier or overwrite options hence ignoring them");
    	}
    	
    	// Essentially at this point the datastream is the left hand side

    	CommandNode lhs = cmd.getLhs(); 
    	// If the command has no left pipeline, the incoming dataset itself is the left side.
    	DistributedDataset lhsdd = outputdd;
    	// A flag becomes true only when the base factory built that side, and both flags are
    	// passed to join.
    	boolean lhsRepartition = false;
    	boolean rhsRepartition = false;
    	// First apply the lhs pipeline if not existing
        if (lhs != null) {
            boolean executeExternal = !BaseTransformerFactory.getInstance().canExecuteExternal(cmd, lhs);
            if (executeExternal) { 
                // The base factory receives the side's own node here, whereas FieldsTransformer
                // passes it the whole command.
                lhsdd = BaseTransformerFactory.getInstance().transform(lhsdd, lhs, ctx);
                logger.debug("Base transformer used to create lhs dataset");
                lhsRepartition = true;
            } else {
                Transformer t = ((TransformerRegistry) ctx.get("dfs.dataset.transformer.registry")).getTransformer(lhs);
                lhsdd = t.transform(lhsdd, lhs, streaming, ctx);
            }
        }        
        // The default of 2 applies when nothing has stored "numfields" in the context.
        int numFieldsLhs = 2;
        if (ctx.hasContext("numfields")) {
        	numFieldsLhs =  (Integer) ctx.get("numfields");
        }
        
        // Apply rhs pipeline if existing 
        CommandNode rhs = cmd.getRhs(); 
        // The right side also starts from the incoming dataset, not from the left result, so both
        // sides read the same input.
        DistributedDataset rhsdd = outputdd; // Starting point for input for rhs base pipeline is the data frame
        if (rhs != null) {
            boolean executeExternal = !BaseTransformerFactory.getInstance().canExecuteExternal(cmd, rhs);
            if (executeExternal) {
                rhsdd = BaseTransformerFactory.getInstance().transform(rhsdd, rhs, ctx);
                logger.debug("Base transformer used to create rhs dataset");
                rhsRepartition = true;
            } else {
                Transformer t = ((TransformerRegistry) ctx.get("dfs.dataset.transformer.registry")).getTransformer(rhs);
                rhsdd = t.transform(rhsdd, rhs, streaming, ctx);
            }
        }
        int numFieldsRhs = 2;
        if (ctx.hasContext("numfields")) {
        	numFieldsRhs =  (Integer) ctx.get("numfields");
        }

        // For example, a left fields command listing 3 names and a right one listing 4 store 7.
        int numFields = numFieldsRhs + numFieldsLhs;
        // The join command and the combined field count are published in the context before join
        // is called.
        ctx.addContext("command.node", cmd);
        ctx.addContext("numfields", numFields);
        
        // After executing both the stages perform merge
        logger.debug(String.format("join: lhs pars: %d, rhs pars: %d", lhsdd.partitions(), rhsdd.partitions()));
        // The repartition flags are true only for sides built by the base factory.
        outputdd = lhsdd.join(rhsdd, cmd, lhsRepartition, rhsRepartition);
        
        return outputdd;
    }

    @Override
    public String name() {
        // This returns the fully qualified class name, while FieldsTransformer and
        // ExternalTransformerImpl return short labels.
        return "com.splunk.df.search.compute.transformers.JoinTransformer";
    }

}
