/*
 * Rewrites a command tree by inserting JobPartitionerCommand nodes where one execution phase hands
 * off to the next. visit wraps the root in a no-op parent. executeNode then recurses down the
 * single-source chain to the generating leaf and runs the state machine on each node on the way
 * back up, so the lowest non-streaming command is split first. currentJobStatus is the only
 * mutable state: it moves from UNDEFINED_STATE or GENERATING_STATE to DFS_STATE, and on to its
 * last state when a command the DFS processors cannot run is met. Union and join branches are
 * partitioned by separate visitor instances so their states do not mix.
 */
package com.splunk.df.visitors;

import com.google.common.collect.ImmutableList;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.commands.AddInfoCommand;
import com.splunk.commons.ast.nodes.commands.DedupCommand;
import com.splunk.commons.ast.nodes.commands.FromCommand;
import com.splunk.commons.ast.nodes.commands.HeadCommand;
import com.splunk.commons.ast.nodes.commands.JobPartitionerCommand;
import com.splunk.commons.ast.nodes.commands.JoinCommand;
import com.splunk.commons.ast.nodes.commands.NoOpCommand;
import com.splunk.commons.ast.nodes.commands.RestCommand;
import com.splunk.commons.ast.nodes.commands.StatsCommand;
import com.splunk.commons.ast.nodes.commands.TStatsCommand;
import com.splunk.commons.ast.nodes.commands.UnionCommand;
import com.splunk.commons.ast.nodes.search.IGroupBy;
import com.splunk.commons.util.VisitorUtil;
import com.splunk.commons.visitors.CommandRebuilder;
import com.splunk.df.search.DFSSupportedProcessors;
import com.splunk.df.util.DFSVisitorUtil;
import com.splunk.df.util.DFSVisitorUtil.JobStatus;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/*
 * Splits a logical query tree into execution phases by inserting
 * JobPartitionerCommand nodes at the phase boundaries.
 */

public class JobPartitionerVisitor extends CommandRebuilder {

    static final Logger logger = Logger.getLogger(JobPartitionerVisitor.class);

    private static final JobStatus DEFAULT_JOB_STATUS = JobStatus.UNDEFINED_STATE;

    /**
     * Shared by every step of one traversal and never reset, so an instance serves a single query;
     * union and join branches each get a new visitor that starts in UNDEFINED_STATE.
     */
    private JobStatus currentJobStatus = DEFAULT_JOB_STATUS;

    /*
     * The method uses the State design pattern for phase generation.
     */
    @Override
    public CommandNode visit(final CommandNode node) {

        // The no-op wrapper gives the real root a parent, so executeNode can always rebuild
        // results through parent.setSource, even for the top node.
        NoOpCommand noop = new NoOpCommand(node);
        CommandNode partitionedQuery = executeNode(noop, noop.getSource());

        // getSource strips the no-op wrapper again before a query that stayed fully streaming gets
        // its closing partition.
        CommandNode streamingQuery = phaseForStreaming(partitionedQuery.getSource());

        return streamingQuery;
    }

    /**
     * Returns parent with its source replaced by the processed child. Recursion descends first and
     * the state machine runs on the way back. For noop → stats → E → L, with E and L
     * single-sourced streaming, L sets GENERATING_STATE and L and E pass unchanged. stats is then
     * dispatched, becoming stats → jobpartition → prestats → E → L (plus addinfo when toAdd
     * holds), and the state turns to DFS_STATE.
     */
    private CommandNode executeNode(final CommandNode parent, final CommandNode child) {

        // A jobpartition child means this subtree is already partitioned, so the walk stops here
        // and the state is left untouched.
        if (child.getCommandName().equalsIgnoreCase("jobpartition")) {

            logger.debug("PhaseGenerationVisitor found the " + child.getSource().getCommandName());

            return parent;
        }

        CommandNode passThroughNode = child;

        List<CommandNode> currentNode = child.getSources();

        if (!child.isSourceEmpty()) {

            if (child.isMultiSourced()) {

                logger.debug("Number of sources:" + currentNode.size() + " " + child.getCommandName());
                // Prestats pushdown applies only to a union directly under a stats whose every
                // branch is a linear streaming chain. The union's sources are not walked here,
                // because dispatch partitions each branch itself.
                boolean canStatsPrecomputed = child instanceof UnionCommand && isStatsOfCursoredUnion(parent, currentNode);
                CommandNode multiSourcedNode = executeStateMachineForNode(child, parent, canStatsPrecomputed);
                CommandNode updatedParent = parent.setSource(DFSVisitorUtil.rebuild(multiSourcedNode));

                // When pushdown was applied, the parent stats is rebuilt with its precomputed flag
                // set.
                return upatePrecomputedInfoForStats(updatedParent, canStatsPrecomputed);

            }
            // Visit the child node first
            passThroughNode = executeNode(child, currentNode.get(0));
        } else {

            // A node without sources is the generating command at the bottom, so the walk up
            // starts in GENERATING_STATE.
            currentJobStatus = JobStatus.GENERATING_STATE;
        }

        // Runs only after the recursive call has processed everything below, so the state it reads
        // reflects the commands underneath.
        CommandNode updatedChild = executeStateMachineForNode(passThroughNode, parent, false);
        CommandNode updatedParent = parent.setSource(DFSVisitorUtil.rebuild(updatedChild));

        return updatedParent;
    }

    private CommandNode executeStateMachineForNode(final CommandNode node,
                                                   final CommandNode parent,
                                                   boolean canStatsPrecomputed) {

        logger.debug("Entering executeStateMachineForNode=" + node.toString() + " currentJobStatus ==> " + currentJobStatus.toString());

        CommandNode finalnode;

        // Each case returns the node to place under parent; transitions happen only in the
        // DFS_STATE case and the UNDEFINED or GENERATING case.
        switch (currentJobStatus) {

            case SPLUNK_SH_STATE:
                // Once the DFS phase has ended, every command above is left as it is.
                return node;
            case DFS_STATE:

                // a command not supported by DFS processors ends the DFS phase
                if (!DFSSupportedProcessors.getInstance().isProcessorSupported(node.getCommandName())) {

                    // The new partition sits between the unsupported command and its source and is
                    // labelled DFS_STATE, the phase that ends there.
                    JobPartitionerCommand phaseCommand = new JobPartitionerCommand(node.getSource(), currentJobStatus.toString());
                    finalnode = node.setSource(DFSVisitorUtil.rebuild(phaseCommand));
                    // Following change state to SHState.
                    currentJobStatus = JobStatus.SPLUNK_SH_STATE;
                    return finalnode;
                }

                return node;

            // Falls through, so both states treat the node alike.
            case UNDEFINED_STATE:

            case GENERATING_STATE:

                // skip streaming processors
                if (!node.isMultiSourced() &&
                        (node.getCommandType().equals(CommandType.SP_STREAM) || node.getCommandType().equals(CommandType.INTERNAL))) {

                    // Single-sourced streaming and internal commands stay in the phase below them
                    // without a partition.
                    return node;
                } else {

                    // Any other node, including every multi-sourced one, is split by its command
                    // handler, and the phase then becomes DFS_STATE.
                    CommandNode currentNode = dispatchToCommand(node, parent, canStatsPrecomputed);
                    // Following change state to DFSState.
                    currentJobStatus = JobStatus.DFS_STATE;
                    return currentNode;
                }
            default:
                return node;
        }
    }

    private CommandNode dispatchToCommand(final CommandNode node,
                                          final CommandNode parent,
                                          boolean canStatsPrecomputed) {

        // Relies on the declaration order of CommandType: any type declared after SP_EVENTS gets
        // an addinfo inserted under its partition.
        boolean toAdd = node.getCommandType().ordinal() > CommandType.SP_EVENTS.ordinal();
        boolean isMultiSourced = false;

        CommandNode currentNode = null;

        // Lowercased so that matching ignores case in the command name.
        switch (node.getCommandName().toLowerCase()) {
            case "stats":
                currentNode = phaseForStats((StatsCommand) node);
                break;
            case "tstats":
                currentNode = phaseForTStats((TStatsCommand) node);
                break;
            case "union":
                // True only when parent was checked to be a StatsCommand, which makes the cast
                // below hold.
                if (canStatsPrecomputed) {
                    currentNode = phaseForUnionWithPrestats((UnionCommand) node, (StatsCommand) parent);
                } else {
                    currentNode = phaseForUnion((UnionCommand) node);
                }
                isMultiSourced = true;
                break;
            case "join":
                currentNode = phaseForJoin((JoinCommand) node);
                isMultiSourced = true;
                break;
            case "head":
                currentNode = phaseForHead((HeadCommand) node);
                break;
            case "dedup":
                currentNode = phaseForDedup((DedupCommand) (Object) node);
                break;
            case "from":
                currentNode = phaseForFrom((FromCommand) node);
                break;
            case "rest":
                currentNode = phaseForRest((RestCommand) node);
                break;
            // Passed through unchanged, yet the caller still moves the state to DFS_STATE.
            case "rename":
            case "where":
                currentNode = node;
                break;
            case "mvexpand":
            case "tail":
            case "sort":
            case "reverse":
                currentNode = phaseForDefaultOperator(node);
                break;
            default:
                // Any non-streaming or multi-sourced command not listed above stops partitioning
                // with this exception.
                throw new UnsupportedOperationException("Command " + node.getCommandName() + " not supported currently.");
        }

        // Multi-sourced results and tstats are skipped. For the rest, injectAddInfoCommand expects
        // currentNode's source to be a jobpartition node and throws otherwise.
        if (toAdd && !isMultiSourced && currentNode != null && !"tstats".equals(currentNode.getCommandName())) {
            return injectAddInfoCommand(currentNode, currentNode.getSource());
        } else {
            return currentNode;
        }
    }

    /**
     * The state is still GENERATING_STATE only when no command reached dispatch; the whole query
     * then goes under one partition labelled GENERATING_STATE. A query whose root was already a
     * jobpartition leaves the state at UNDEFINED_STATE and is returned as is.
     */
    private CommandNode phaseForStreaming(CommandNode node) {

        if (currentJobStatus != JobStatus.GENERATING_STATE) {
            return node;
        }

        JobPartitionerCommand jpc = new JobPartitionerCommand(node, JobStatus.GENERATING_STATE.toString());
        currentJobStatus = JobStatus.DFS_STATE;

        return VisitorUtil.rebuild(jpc);
    }

    /**
     * Only federated datasets are accepted, and the from node itself goes under a partition
     * labelled FSH_STATE; any other dataset kind throws.
     */
    private CommandNode phaseForFrom(FromCommand node) {

        if (node.getDataset().getKind().equalsIgnoreCase("federated")) {

            JobPartitionerCommand jpc = new JobPartitionerCommand(node, JobStatus.FSH_STATE.toString());
            currentJobStatus = JobStatus.DFS_STATE;

            return VisitorUtil.rebuild(jpc);
        } else {
            throw new UnsupportedOperationException("DFS does not support datatype" + node.getDataset().getKind());
        }
    }

    /*
     * Each union source is partitioned by its own visitor.
     */
    private CommandNode phaseForUnion(UnionCommand node) {

        // Branches are partitioned independently; the caller sets this visitor's own state to
        // DFS_STATE afterwards.
        List<CommandNode> children = new ArrayList<>();

        for (CommandNode sourceNode : node.getSources()) {
            children.add(sourceNode.accept(new JobPartitionerVisitor()));
        }

        return node.setSources(children);
    }

    /*
     * Converts every union source to prestats form under the parent stats,
     * partitions it and injects addinfo into it.
     */
    private CommandNode phaseForUnionWithPrestats(UnionCommand node, StatsCommand parent) {

        List<CommandNode> children = new ArrayList<>();

        for (CommandNode sourceNode : node.getSources()) {

            // Each branch is wrapped in the prestats form of the parent stats before it is
            // partitioned.
            CommandNode prestatsNode = parent.convertToPrestats(sourceNode);

            CommandNode tmp = VisitorUtil.rebuild(prestatsNode).accept(new JobPartitionerVisitor());

            // With a null reduce node, injectAddInfoCommand returns the branch itself with addinfo
            // inserted. The branch top must be a jobpartition node, or it throws.
            children.add(injectAddInfoCommand(null, tmp));
        }

        currentJobStatus = JobStatus.DFS_STATE;

        return node.setSources(children);
    }

    /*
     * reduceNode can be null
     */
    private CommandNode injectAddInfoCommand(final CommandNode reduceNode, final CommandNode jpcNode) {

        // Example: for jpcNode jobpartition → prestats → search, the result is jobpartition →
        // prestats → addinfo → search, placed under reduceNode when one is given.
        boolean isPartitionCommand = (jpcNode != null) && jpcNode.getCommandName().equalsIgnoreCase("jobpartition");
        boolean parentHasSource = (jpcNode != null) && (jpcNode.getSource() != null);

        if (isPartitionCommand && parentHasSource) {

            CommandNode itr = jpcNode.getSource();

            // If the node directly under the partition is a leaf, there is nothing to insert below
            // it, and reduceNode comes back unchanged, null included.
            if (itr.isSourceEmpty()) {
                return reduceNode;
            }

            // Insert addinfo below the node under the job partition,
            // rebuilding each level on the way up.
            AddInfoCommand addInfoCommand = new AddInfoCommand(itr.getSource());
            itr = jpcNode.getSource();
            CommandNode newNode = itr.setSource(VisitorUtil.rebuild(addInfoCommand));
            itr = jpcNode;
            // Each level is rebuilt after its source changes, working from the innermost level
            // upward.
            newNode = itr.setSource(VisitorUtil.rebuild(newNode));

            if (reduceNode == null) {
                return VisitorUtil.rebuild(newNode);
            }

            return reduceNode.setSource(VisitorUtil.rebuild(newNode));
        }

        // Reached for a null node, a node that is not a partition, or a partition without a
        // source.
        throw new UnsupportedOperationException("Cannot add info to " + (jpcNode == null ? " null. " : jpcNode.toString()));
    }

    private CommandNode phaseForHead(final HeadCommand node) {

        // Result: head → jobpartition → prehead → original source. The partition label is the
        // current state, which inside dispatch is UNDEFINED_STATE or GENERATING_STATE.
        CommandNode preHeadNode = node.convertToPreHead(node.getSource());
        // Update topnodes with preheadnode
        CommandNode updatedWithPreStreaming = node.setSource(VisitorUtil.rebuild(preHeadNode));

        JobPartitionerCommand jpc = new JobPartitionerCommand(updatedWithPreStreaming.getSource(), currentJobStatus.toString());
        CommandNode finalnode = updatedWithPreStreaming.setSource(VisitorUtil.rebuild(jpc));
        return finalnode;
    }

    private CommandNode phaseForDefaultOperator(final CommandNode node) {

        // Puts a plain partition directly under the operator, for example sort → jobpartition →
        // source.
        JobPartitionerCommand jpc = new JobPartitionerCommand(node.getSource(), currentJobStatus.toString());
        CommandNode finalNode = node.setSource(VisitorUtil.rebuild(jpc));

        return finalNode;
    }

    private CommandNode phaseForJoin(final JoinCommand node) {

        // Needs at least two sources, since get(1) throws otherwise. The rebuilt join holds only
        // the first two, each partitioned by its own visitor.
        CommandNode updatedLHS = node.getSources().get(0).accept(new JobPartitionerVisitor());
        CommandNode updatedRHS = node.getSources().get(1).accept(new JobPartitionerVisitor());
        CommandNode updatedJoin = node.setSources(ImmutableList.of(updatedLHS, updatedRHS));

        return updatedJoin;
    }

    private CommandNode phaseForStats(final StatsCommand node) {

        // The cast requires StatsExpanderVisitor to return a StatsCommand for a stats input;
        // otherwise a ClassCastException follows.
        StatsCommand expandedStatsNode = (StatsCommand) node.accept(new StatsExpanderVisitor());

        // Injecting pre-stats command above jpc
        CommandNode prestatsNode = expandedStatsNode.convertToPrestats(expandedStatsNode.getSource());

        CommandNode alteredPrestatsNode = prestatsNode.accept(new PrestatsVisitor());

        // Update topnodes with preprestatsnode
        CommandNode updatedWithPreStreaming = expandedStatsNode.setSource(VisitorUtil.rebuild(alteredPrestatsNode));

        // The by fields are copied, so the partition gets its own list rather than the stats
        // node's.
        List<IGroupBy> groupByList = ((StatsCommand) updatedWithPreStreaming).getByFields();
        List<IGroupBy> byFields = new ArrayList<>(groupByList);
        JobPartitionerCommand phaseCommand =
                new JobPartitionerCommand(updatedWithPreStreaming.getSource(), currentJobStatus.toString(), byFields);

        // Result: stats → jobpartition(by fields) → altered prestats → original source.
        CommandNode finalnode = updatedWithPreStreaming.setSource(VisitorUtil.rebuild(phaseCommand));

        return finalnode;

    }

    private CommandNode phaseForTStats(final TStatsCommand node) {

        // Each formatter call runs even when debug logging is off, because the message string is
        // built before logger.debug is called.
        logger.debug("DEBUG (node): " + node.accept(new DfsSplFormatter()));
        // build a tstats command which runs on remote side
        TStatsCommand remoteCommandNode = TStatsCommand.convertToRemoteCommand(node);
        logger.debug("DEBUG (remoteCommandNode): " + remoteCommandNode.accept(new DfsSplFormatter()));

        // The partition gets this copy as it stands, while the new stats gets the normalized by
        // fields.
        List<IGroupBy> byFields = new ArrayList<>(node.getByFields());
        // build a 'stats' command over the remote tstats command
        StatsCommand updatedNodeWithPreStreaming =
                new StatsCommand(
                        remoteCommandNode,
                        node.getAggregates(),
                        TStatsCommand.normalizeByFields(byFields));

        logger.debug("DEBUG (updatedNodeWithPreStreaming): " + updatedNodeWithPreStreaming.accept(new DfsSplFormatter()));

        JobPartitionerCommand jobPartitionerCommand =
                new JobPartitionerCommand(updatedNodeWithPreStreaming.getSource(), currentJobStatus.toString(), byFields);

        logger.debug("DEBUG (jobPartitionerCommand): " + jobPartitionerCommand.accept(new DfsSplFormatter()));

        // Result: stats → jobpartition(by fields) → remote tstats. The node returned to dispatch
        // is the new StatsCommand.
        CommandNode finalNode = updatedNodeWithPreStreaming.setSource(VisitorUtil.rebuild(jobPartitionerCommand));

        logger.debug("DEBUG (finalNode): " + finalNode.accept(new DfsSplFormatter()));

        return finalNode;
    }

    private CommandNode phaseForDedup(final DedupCommand node) {

        // Same shape as head: dedup → jobpartition → prededup → original source, with the dedup
        // fields as the partition's by fields.
        CommandNode preDedupNode = node.convertToPreDedup(node.getSource());
        // Update topnodes with prededupnode
        CommandNode updatedWithPreStreaming = node.setSource(VisitorUtil.rebuild(preDedupNode));
        List<IGroupBy> byFields = new ArrayList<>(((DedupCommand) (Object) updatedWithPreStreaming).getFields());

        JobPartitionerCommand jpc = new JobPartitionerCommand(updatedWithPreStreaming.getSource(), currentJobStatus.toString(), byFields);
        CommandNode finalnode = updatedWithPreStreaming.setSource(VisitorUtil.rebuild(jpc));

        return finalnode;
    }

    private CommandNode phaseForRest(final RestCommand node) {

        // Result: rest → jobpartition → prerest.
        CommandNode preRestNode = node.convertToPreRest();
        // Update topnodes with prerestnode
        CommandNode updatedWithPreStreaming = node.setSource(VisitorUtil.rebuild(preRestNode));

        JobPartitionerCommand jpc = new JobPartitionerCommand(updatedWithPreStreaming.getSource(), currentJobStatus.toString());
        CommandNode finalnode = updatedWithPreStreaming.setSource(VisitorUtil.rebuild(jpc));

        return finalnode;
    }

    private CommandNode upatePrecomputedInfoForStats(final CommandNode command, boolean canStatsPrecomputed) {
        if (!canStatsPrecomputed) {
            // Do nothing if this command is not statsCommand
            // or can not be prestats applied.
            return command;
        }
        // canStatsPrecomputed is true only when the command is the stats parent, so the cast
        // holds. All properties are copied, and only the last argument is set to true.
        StatsCommand node = (StatsCommand) command;
        return new StatsCommand(
                node.getSource(),
                node.getAggregates(),
                node.getByFields(),
                node.getPartitions(),
                node.getAllnum(),
                node.getDelim(),
                node.isPrestatsMode(),
                node.getFieldProperties(),
                true);
    }

    /*
     * True when the parent is a stats command and each branch is a linear
     * chain of streaming commands.
     */
    private boolean isStatsOfCursoredUnion(final CommandNode parent, final List<CommandNode> children) {

        // Called only from the multi-sourced path of executeNode; an empty children list would
        // give true.
        if (!(parent instanceof StatsCommand)) {
            return false;
        }

        for (CommandNode child : children) {
            if (!isLinearStreams(child)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Walks single sources downward while each node is SP_STREAM. Example: stream → stream (no
     * source) gives true. A chain reaching a non-stream node, a multi-sourced stream node, or a
     * chain whose first node is not SP_STREAM gives false.
     */
    private boolean isLinearStreams(final CommandNode node) {
        CommandNode t = node;
        while (CommandType.SP_STREAM.equals(t.getCommandType())) {
            if (t.isSourceEmpty()) {
                return true;
            }
            if (t.isMultiSourced()) {
                return false;
            }
            t = t.getSource();
        }
        return false;
    }

}
