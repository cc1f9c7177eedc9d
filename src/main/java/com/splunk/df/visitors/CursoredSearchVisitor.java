/*
 * Walks from the last command toward the sources and records whether some branch reaches a command
 * with no sources without first meeting a reporting command; the answer is read from isCursored
 * after accept.
 */
package com.splunk.df.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.visitors.NodeVisitor;

/**
 * Recurse down the branches of the search pipeline; a pipeline is considered
 * "cursored" if some branch reaches its source without passing a reporting command.
 * Join and union are not treated as reporting commands.
 */
public class CursoredSearchVisitor extends NodeVisitor<Object> {

    private boolean isCursored = false;
    /**
     * Only ever set to true, so every node upstream of a reporting command is visited with it set.
     */
    private boolean encounteredReportingCommand = false;

    public boolean isCursored() {
        return isCursored;
    }

    @Override
    public Object visit(Node node) {
        return null;
    }

    @Override
    public Object visit(CommandNode node) {
        // Type UNKNOWN always counts as reporting; other types except SP_STREAM and SP_EVENTS
        // count too, subject to the name tests against union and join.
        if ((node.getCommandType() != CommandType.SP_STREAM && node.getCommandType() != CommandType.SP_EVENTS
                && node.getCommandName() != "union" && node.getCommandName() != "join")
            || node.getCommandType() == CommandType.UNKNOWN) {
            encounteredReportingCommand = true;
        }

        if (node.isSourceEmpty()) {
            if (!this.encounteredReportingCommand) {
                this.isCursored = true;
            }
        } else if (node.isSingleSourced()) {
            node.getSource().accept(this);
        } else {
            for (CommandNode sourceNode : node.getSources()) {
                // Each branch gets its own visitor seeded with the flag so far, so one branch's
                // reporting commands do not affect its siblings; the first cursored branch ends
                // the loop.
                CursoredSearchVisitor visitor = new CursoredSearchVisitor();
                visitor.encounteredReportingCommand = this.encounteredReportingCommand;
                sourceNode.accept(visitor);
                if (visitor.isCursored()) {
                    this.isCursored = true;
                    return null;
                }
            }
        }

        return null;
    }
}
