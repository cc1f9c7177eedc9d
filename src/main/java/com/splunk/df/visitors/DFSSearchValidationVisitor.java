package com.splunk.df.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.visitors.NodeVisitor;

/**
 * Visits a pipeline and confirms that the search does not contain a mixture of streaming
 * and stats patterns. A search must either be all streaming or all reporting.
 */
public class DFSSearchValidationVisitor extends NodeVisitor<Object> {

    private boolean parentIsReporting = false;

    public boolean isValid() {
        // True only when the top of the checked chain ended on a reporting type after all branches
        // were visited.
        return parentIsReporting;
    }


    @Override
    public Object visit(Node node) {
        return null;
    }


    @Override
    public CommandNode visit(CommandNode node) {
        if (node.getSources().isEmpty()) {
            // An rdin source leaves the flag as set by its parent instead of clearing it.
            if (node.getCommandName() != "rdin") {
	            // sources is empty, we encounter terminal candidate
	            parentIsReporting = false;
            }
        } else {
	        parentIsReporting = node.getCommandType() == CommandType.SP_STREAMREPORT || node.getCommandType() == CommandType.SP_REPORT;
            if (node.isSingleSourced()) {
                node.getSource().accept(this);
            } else { // join and union
                for (CommandNode sourceNode : node.getSources()) {
	                // Any non-reporting branch makes the whole result false and stops further
	                // branches.
	                DFSSearchValidationVisitor visitor = new DFSSearchValidationVisitor();
                    sourceNode.accept(visitor);
                    if (!visitor.isValid()) {
	                    parentIsReporting = false;
                        return null;
                    }
	                parentIsReporting = true;
                }
            }
        }
        return null;
    }
}
