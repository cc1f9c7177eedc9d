/*
 * Decides whether a pipeline can run as a DFS job by checking a node's sources first and then the
 * node, storing the answer in dfsCompatible. A single source is visited with this same visitor, so
 * the flag flows up the chain and a false result stops the walk. Multiple sources each get a child
 * visitor marked inBranch. Every path of visit returns null, and misuse of dfsjob raises a
 * DFSException.
 */
package com.splunk.df.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.FromCommand;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.df.search.DFSSupportedProcessors;
import com.splunk.df.util.DFSException;

import java.util.List;

/**
 * Traverses an AST and checks whether the search can run as a DFS job.
 */
public class DFSJobExtractorVisitor extends NodeVisitor<Object> {

    /**
     * True only for child visitors created for the sources of a multi-source command.
     */
    private boolean inBranch;
    /**
     * Starts false, and every early return in visit leaves it false, so only the final assignment
     * can make it true.
     */
    private boolean dfsCompatible;
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private Object requiredFieldsAndProperties;

    DFSJobExtractorVisitor(boolean inBranch) {
        this.inBranch = inBranch;
    }

    DFSJobExtractorVisitor() {
    }

    public boolean isDFSCompatible() {
        return dfsCompatible;
    }

    @Override
    public Object visit(Node node) {
        return null;
    }

    @Override
    public Object visit(CommandNode node) {
        String commandName = node.getCommandName();
        List<CommandNode> sources = node.getSources();
        for (CommandNode sourceNode : sources) {
            // With more than one source, a dfsjob command is rejected before any source is
            // visited.
            if (sources.size() > 1 && commandName == "dfsjob") {
                throw new DFSException("Unsupported usage: 'dfsjob' cannot be used as a subsearch");
            } else if (sources.size() > 1 && commandName != "dfsjob") {
                DFSJobExtractorVisitor visitor = new DFSJobExtractorVisitor(true);
                sourceNode.accept(visitor);
                if (!visitor.isDFSCompatible()) {
                    return null;
                } // keep recursing to check if sub-searches are valid dfs searches
            } else {
                sourceNode.accept(this);
                // The field now holds the source's result; for a dfsjob node a false result is an
                // error, for other nodes the walk just stops.
                if (!dfsCompatible) {
                    if (node.getCommandName() == "dfsjob") {
                        throw new DFSException("Unsupported usage: 'dfsjob' cannot be used as a subsearch");
                    } else {
                        return null;
                    }
                }
            }
        }

	    dfsCompatible = isDFSCompatible(node);
	    if (inBranch) {
		    return null; // dfs searches are not allowed in branches
	    } else {
		    if (node.isGenerating()) {
			    return null;
		    } else {
			    return null;
		    }
	    }
    }

    /**
     * Gives true only for SP_STREAM or SP_EVENTS commands not flagged by the supported-processor
     * and from-dataset check; a from command whose dataset kind compares as federated yields
     * false.
     */
    private boolean isDFSCompatible(CommandNode node) {
        boolean foundDFSSupportedCommand = false;
	    if (DFSSupportedProcessors.getInstance().isProcessorSupported(node.getCommandName())) {
		    if (node.getCommandName() == "dedup") {
		    }
		    if (node instanceof FromCommand) {
			    FromCommand fromCommand = (FromCommand) node;
			    foundDFSSupportedCommand = fromCommand.getDataset().getKind() == "federated";
		    }
	    }
        if (foundDFSSupportedCommand) {
            return false;
        } else if (node.getCommandType() == CommandType.SP_STREAM || node.getCommandType() == CommandType.SP_EVENTS) {
            return true;
        } else {
            return false;
        }
    }
}
