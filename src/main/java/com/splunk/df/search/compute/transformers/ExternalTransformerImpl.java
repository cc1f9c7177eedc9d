/*
 * Runs a query command whose logic is loaded from outside the engine. The registered transformer
 * for the command's source builds the input dataset first, and that dataset is then handed to an
 * external transformer. The external transformer comes from the SoftContainerService stored in the
 * context, using metadata looked up by command name in the metadata registry that is also stored
 * in the context. The dataset is wrapped in ExternalDistributedDatasetImpl before the external
 * call and unwrapped afterwards, so the external code works only with the SDK's dataset and
 * parameter types.
 */
package com.splunk.df.search.compute.transformers;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.UnknownCommand;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.Transformer;
import com.splunk.df.search.compute.TransformerRegistry;
import com.splunk.df.search.compute.container.SoftContainerService;
import com.splunk.df.search.compute.sdk.ExternalConstants;
import com.splunk.df.search.compute.sdk.ExternalDistributedDataset;
import com.splunk.df.search.compute.sdk.ExternalOperatorParams;
import com.splunk.df.search.compute.sdk.ExternalTransformer;
import com.splunk.df.search.compute.transformers.external.ExternalDistributedDatasetImpl;
import com.splunk.df.search.compute.transformers.external.ExternalOperatorParamsImpl;

import org.apache.log4j.Logger;

/** Apply an external command
 */
public class ExternalTransformerImpl implements Transformer, ExternalConstants { 
    static final Logger logger = Logger.getLogger(ExternalTransformerImpl.class); 
    
    /**
     * The source pipeline always runs before the external step, so the external transformer
     * receives the fully built upstream dataset. The streaming flag reaches only the source
     * transformer, because _transform takes no such argument.
     */
    @Override
    public DistributedDataset transform(DistributedDataset dd, CommandNode qcmd, boolean streaming, ComputeEngineContext ctx) {
        // Get the external command metadata from the context
        ExternalCommandMetadataRegistry ecmr = (ExternalCommandMetadataRegistry) ctx.get("externalCommandMetdataRegistry");
        // Metadata is keyed by the command's name, and the same metadata object later selects and
        // wraps the external transformer.
        ExternalCommandMetadataRegistry.ExternalCommandMetadata metadata = ecmr.getMetdata(qcmd.getCommandName());
        logger.debug(String.format("Found external metadata for command: %s, %s", qcmd.getCommandName(), metadata.toString()));
        
        // Transform the dataset using source
        DistributedDataset ret = dd;
        CommandNode srcCmd = qcmd.getSource();
        // The source's transformer is looked up in the registry held in the context under
        // "dfs.dataset.transformer.registry", the same key the other transformers use.
        Transformer t = ((TransformerRegistry) ctx.get("dfs.dataset.transformer.registry")).getTransformer(srcCmd);
        logger.debug(String.format("Delegating to source transformer - %s", srcCmd.getCommandName()));
        ret = t.transform(ret, srcCmd, streaming, ctx);

        // Then apply this external transformer
        ret = _transform(ctx, ret, metadata, (UnknownCommand) (Object) qcmd); 
        logger.debug(String.format("Applied transformation using: %s external transformer", metadata.getCommandName()));
        return ret;
    }
    
    /**
     * The result of et.transform is cast back to ExternalDistributedDatasetImpl to recover the
     * engine dataset. Any other ExternalDistributedDataset implementation returned by the external
     * code raises ClassCastException. The caller passes qcmd through Object before casting, so it
     * compiles for any CommandNode, but it still fails at runtime unless qcmd is an
     * UnknownCommand.
     */
    private static DistributedDataset _transform(ComputeEngineContext ctx, DistributedDataset inputdd, ExternalCommandMetadataRegistry.ExternalCommandMetadata metadata, UnknownCommand cmd) {
        SoftContainerService scs = (SoftContainerService) ctx.get("softContainerService"); 
        // A transformer instance is requested from the container service on every call, using this
        // command's metadata.
        ExternalTransformer et = scs.getTransformer(metadata, false);
        logger.debug(String.format("Loaded class: %s, id: %s", et.getClass().getName(), et.getName()));
        
        // Create wrapper for dataset
        ExternalDistributedDatasetImpl edd = new ExternalDistributedDatasetImpl(metadata, inputdd);
        
        // Update static parameters 
        ExternalOperatorParamsImpl params = new ExternalOperatorParamsImpl();
        // A fresh empty params object and the raw command arguments go to the external code. The
        // object it returns, not the fresh one, is what the transform call receives.
        ExternalOperatorParams ep = et.params(params, cmd.getArguments());
        
        // Execute the transform function
        ExternalDistributedDataset ret = et.transform(edd, ep);
        
        // Translate out
        edd = (ExternalDistributedDatasetImpl) ret;

        // Return
        return edd.getDistributedDataset();
    }

    @Override
    public String name() {
        return "ExternalTransformer";
    }

}
