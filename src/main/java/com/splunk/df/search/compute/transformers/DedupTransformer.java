/*
 * Runs a dedup command over a dataset. It first produces the input, either by handing the dedup
 * command to the base transformer factory when no listed command lies upstream, or by running the
 * source command's registered transformer. Then, if the dedup names any fields, it applies
 * DistributedDataset.dedup, telling it which input path was taken.
 */
package com.splunk.df.search.compute.transformers;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.DedupCommand;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.Transformer;
import com.splunk.df.search.compute.TransformerRegistry;

import java.util.List;

import org.apache.log4j.Logger;

public class DedupTransformer implements Transformer {
    static final Logger logger = Logger.getLogger(DedupTransformer.class);

    @Override
    public DistributedDataset transform(DistributedDataset dd, CommandNode cmd, boolean streaming, ComputeEngineContext ctx) {
        DistributedDataset outputdd = dd;
        boolean isPreDedup = false;
        DedupCommand dedupCmd = (DedupCommand)cmd;
        CommandNode srcCommand = cmd.getSource();
        if (srcCommand == null) {
            logger.error("Source for dedup command not present in the AST");
            throw new RuntimeException("Source for dedup command not present in the AST");
        }

        BaseTransformerFactory transformerFactory = BaseTransformerFactory.getInstance();
        // Negated, so true means no listed command was found upstream and the base transformer
        // must read the initial data.
        boolean executeExternal = !transformerFactory.canExecuteExternal(cmd, srcCommand);
        if (executeExternal) {
            logger.info(String.format("Looks like no reporting command is present in upstream command list: %s, hence triggering " +
                    "base transformer to read the initial srs", srcCommand.getCommandName()));
            CommandNode o = dedupCmd;
            // A pre-staged source (NSPTransformer) receives the pre-dedup form built from the
            // source command instead of the dedup command itself.
            if (transformerFactory.isPreStaged(ctx)) {
                isPreDedup = true;
                o = dedupCmd.convertToPreDedup(srcCommand);
            }
            outputdd = transformerFactory.transform(outputdd, o, ctx);
        } else {
            logger.info(String.format("will invoke the source transformer since it appears reporting: %s",
                    srcCommand.getCommandName()));
            String cmdName = srcCommand.getCommandName();
            // The registry is read from the context under dfs.dataset.transformer.registry; a
            // missing transformer for the source is a hard failure.
            Transformer t = ((TransformerRegistry) ctx.get("dfs.dataset.transformer.registry"))
                    .getTransformer(srcCommand);
            if (t == null) {
                logger.error("Source transformer not found for command " + cmdName);
                throw new RuntimeException("Source transformer not found for command " + cmdName);
            }
            outputdd = t.transform(dd, srcCommand, streaming, ctx);
        }

        List<FieldNode> fields = dedupCmd.getFields();
        // With no fields the upstream dataset is returned unchanged; the executeExternal flag is
        // passed through so dedup knows whether its input came from the base transformer.
        if (!fields.isEmpty()) {
            logger.debug(String.format("will execute dedup operation since found: " + "%d" + " fields", fields.size()));
            outputdd = outputdd.dedup(dedupCmd, executeExternal);
        } else {
            logger.debug(String.format("no fields found inside dedup command hence not executing dedup operation"));
        }

        return outputdd;
    }

    @Override
    public String name() {
        return "DedupTransformer";
    }
}
