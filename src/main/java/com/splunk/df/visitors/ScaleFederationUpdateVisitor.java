package com.splunk.df.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.NoOpCommand;
import com.splunk.commons.visitors.CommandRebuilder;
import com.splunk.df.search.DFSPhaseFacilitator;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Visitor for updating scaled queries. It holds a map of the currently in-flight scaled DFS queries
 * and returns the incoming search wrapped in a NoOpCommand.
 */
public class ScaleFederationUpdateVisitor extends CommandRebuilder {
    static final Logger logger = Logger.getLogger(ScaleFederationUpdateVisitor.class);
    private HashMap<String, DFSPhaseFacilitator> inFlightScaledQueryMap = null;

    public ScaleFederationUpdateVisitor(HashMap<String, DFSPhaseFacilitator> scaledQueryMap) {
        this.inFlightScaledQueryMap = scaledQueryMap;
    }

    /**
     * The incoming tree is not rewritten: it is logged as SPL, then wrapped in a new NoOpCommand
     * whose source is the original node.
     */
    @Override
    public CommandNode visit(CommandNode node) {
        DfsSplFormatter splFormatter = new DfsSplFormatter();
        logger.debug("Input string to ScaleFederationUpdateVisitor :" +(String) node.accept(splFormatter));
        NoOpCommand noop = new NoOpCommand(node);
        CommandNode updatedDFS = executeNode(noop, noop.getSource());
        return updatedDFS;
    }

    /**
     * Returns the parent unchanged and never looks at the child.
     */
    private CommandNode executeNode(NoOpCommand parent, CommandNode child) {


        return parent;
    }

}
