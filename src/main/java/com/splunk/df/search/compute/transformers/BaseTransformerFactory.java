/*
 * Lazily created singleton that holds named base transformers and delegates transform, getMetaInfo
 * and explode to the one named by the context's externalSource entry. canExecuteExternal walks the
 * command chain upstream to decide whether a listed command precedes a given command;
 * DedupTransformer and EvalTransformer negate it to choose between this factory and the source
 * command's own transformer. getActualSpl renders a command back into SPL text through
 * DfsSplFormatter.
 */
package com.splunk.df.search.compute.transformers;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.DedupCommand;
import com.splunk.commons.ast.nodes.commands.EvalCommand;
import com.splunk.commons.ast.nodes.commands.FieldsCommand;
import com.splunk.commons.ast.nodes.commands.HeadCommand;
import com.splunk.commons.ast.nodes.commands.JoinCommand;
import com.splunk.commons.ast.nodes.commands.MvexpandCommand;
import com.splunk.commons.ast.nodes.commands.NoOpCommand;
import com.splunk.commons.ast.nodes.commands.RenameCommand;
import com.splunk.commons.ast.nodes.commands.RestCommand;
import com.splunk.commons.ast.nodes.commands.ReverseCommand;
import com.splunk.commons.ast.nodes.commands.SearchCommand;
import com.splunk.commons.ast.nodes.commands.SortCommand;
import com.splunk.commons.ast.nodes.commands.StatsCommand;
import com.splunk.commons.ast.nodes.commands.TableCommand;
import com.splunk.commons.ast.nodes.commands.TailCommand;
import com.splunk.commons.ast.nodes.commands.UnionCommand;
import com.splunk.commons.ast.nodes.commands.UnknownCommand;
import com.splunk.commons.ast.nodes.commands.WhereCommand;
import com.splunk.df.search.compute.BaseTransformer;
import com.splunk.df.search.compute.ComputeEngineConstants;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.visitors.DfsSplFormatter;

import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class BaseTransformerFactory implements ComputeEngineConstants {
    static final Logger logger = Logger.getLogger(BaseTransformerFactory.class);

    /**
     * Keyed by the names that the context's externalSource value must match; three are registered
     * at construction and addTransformer can add more.
     */
    private HashMap<String, BaseTransformer> transformers = new HashMap<String, BaseTransformer>();
    private static BaseTransformerFactory singleton;

    private BaseTransformerFactory() {
        transformers.put("RdinTransformer", new RdInTransformer());
        transformers.put("NSPTransformer", new NativeSearchParallelizer());
        transformers.put("SplunkRestTransformer", new SplunkRestSearcher());
    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards, so
     * transformers added through addTransformer persist across callers.
     */
    public static BaseTransformerFactory getInstance() {
        if (singleton == null) {
            singleton = new BaseTransformerFactory();
        }
        return singleton;
    }

    /**
     * Returns true when parentCmd, or an ancestor reached through first sources, is one of the
     * listed command types; returns false when the walk reaches a command with no sources first.
     * Example: an eval whose source is a search whose first source is stats yields true on the
     * second step, while a search with no sources yields false. The result depends only on the
     * parentCmd chain; cmd is only null-checked and passed along.
     */
    public boolean canExecuteExternal(CommandNode cmd, CommandNode parentCmd) {
        if ((cmd == null) || (parentCmd == null)) {
            throw new IllegalArgumentException("Command node cannot be null");
        }

        if ((parentCmd instanceof HeadCommand) ||
                (parentCmd instanceof JoinCommand) ||
                (parentCmd instanceof ReverseCommand) ||
                (parentCmd instanceof SortCommand) ||
                (parentCmd instanceof StatsCommand) ||
                (parentCmd instanceof TailCommand) ||
                (parentCmd instanceof UnionCommand) ||
                (parentCmd instanceof FieldsCommand) ||
                (parentCmd instanceof RenameCommand) ||
                (parentCmd instanceof UnknownCommand) ||
                (parentCmd instanceof DedupCommand) ||
                (parentCmd instanceof NoOpCommand) ||
                (parentCmd instanceof WhereCommand) ||
                (parentCmd instanceof MvexpandCommand)) {
            return true;
        } else {
            List<CommandNode> sources = parentCmd.getSources();
            if ((sources == null) || (sources.isEmpty())) {
                return false;
            }

            // only the first source is followed upstream
            parentCmd = sources.get(0);
            return canExecuteExternal(cmd, parentCmd);
        }
    }

    /**
     * Casts to the concrete type so the matching DfsSplFormatter visit overload runs, with a fresh
     * formatter per call; command types not listed, such as JoinCommand or MvexpandCommand, throw
     * IllegalStateException.
     */
    public static String getActualSpl(CommandNode cmd) {
        DfsSplFormatter fmt = new DfsSplFormatter();

        if (cmd instanceof EvalCommand) {
            return fmt.visit((EvalCommand)cmd);
        } else if (cmd instanceof FieldsCommand) {
            return fmt.visit((FieldsCommand)cmd);
        } else if (cmd instanceof HeadCommand) {
            return fmt.visit((HeadCommand)cmd);
        } else if (cmd instanceof ReverseCommand) {
            return fmt.visit((ReverseCommand)cmd);
        } else if (cmd instanceof StatsCommand) {
            return fmt.visit((StatsCommand)cmd);
        } else if (cmd instanceof SearchCommand) {
            return fmt.visit((SearchCommand)cmd);
        } else if (cmd instanceof SortCommand) {
            return fmt.visit((SortCommand)cmd);
        } else if (cmd instanceof TableCommand) {
            return fmt.visit((TableCommand)cmd);
        } else if (cmd instanceof TailCommand) {
            return fmt.visit((TailCommand)cmd);
        } else if (cmd instanceof UnionCommand) {
            return fmt.visit((UnionCommand)cmd);
        } else if (cmd instanceof DedupCommand) {
            return fmt.visit((DedupCommand)cmd);
        } else if (cmd instanceof RenameCommand) {
            return fmt.visit((RenameCommand)cmd);
        } else if (cmd instanceof RestCommand) {
            return fmt.visit((RestCommand)cmd);
        } else if (cmd instanceof WhereCommand) {
            return fmt.visit((WhereCommand)cmd);
        } else if (cmd instanceof NoOpCommand) {
            return fmt.visit((NoOpCommand)cmd);
        } else {
            throw new IllegalStateException("Unsupported search command: " + cmd);
        }
    }

    /**
     * Looks up the transformer named by the context's externalSource value; an unregistered or
     * absent name returns null, so the delegating methods below then fail with
     * NullPointerException.
     */
    private BaseTransformer getDefaultTransformer(ComputeEngineContext ctx) {
        String defaultExternal = (String)ctx.get("externalSource");
        logger.debug(String.format("Default external : %s", defaultExternal));
        return transformers.get(defaultExternal);
    }

    /**
     * Always calls the chosen transformer with streaming set to false.
     */
    public DistributedDataset transform(DistributedDataset dd, CommandNode cmd, ComputeEngineContext ctx) {
        return getDefaultTransformer(ctx).transform(dd, cmd, false, ctx);
    }

    public boolean isPreStaged(ComputeEngineContext ctx) {
        // Requires externalSource to be set, since equals is called on it; only NSPTransformer
        // counts as pre-staged.
        if (ctx.get("externalSource").equals("NSPTransformer")) {
            return true;
        }
        return false;
    }

    /**
     * Registers only new names: an existing entry is kept and false is returned.
     */
    public boolean addTransformer(String name, BaseTransformer transformer) {
        if (transformers.containsKey(name)) {
            return false;
        }
        transformers.put(name, transformer);
        return true;
    }

    public List<SearchResult> getMetaInfo(DistributedDataset dd, CommandNode cmd, ComputeEngineContext ctx) {
        return getDefaultTransformer(ctx).getMetaInfo(dd, cmd, ctx);
    }

    public DistributedDataset explode(DistributedDataset dd, CommandNode cmd, ComputeEngineContext ctx,
            List<SearchResult> metainfo) {
        return getDefaultTransformer(ctx).explode(dd, cmd, ctx, metainfo);
    }
}
