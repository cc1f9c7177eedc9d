package com.splunk.df.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.DedupCommand;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.df.search.DFSSupportedProcessors;

/*
This Visitor visits the AST query and identifies whether the query is supported by DFS/FSH
 */
public class RemoteFederatedQueryVisitor extends NodeVisitor<Object>
{
    // current visiting node position
    private int depth = 0;

    // indicate query whether is supported by DFS/FSH
    private Boolean isDFSSupport = null;
    // indicate position of command supported by DFS
    private Integer earliestDFSPosition = null;
    // indicate position of command not supported by DFS
    private Integer earliestNonDFSPosition = null;
    // indicate query only contains streaming not-supported command
    private Boolean allStreamingNonDFS = null;
    // indicate visiting nodes are in a branch or not
    private Boolean inBranch = null;

    // constructor without argument
    public RemoteFederatedQueryVisitor() {
    }

    // constructor with argument
    // true --> nodes are in a branch
    // false --> nodes are in main flow
    public RemoteFederatedQueryVisitor(boolean inBranch) {
        this.inBranch = inBranch;
    }

    // check query support status after visitor handle all nodes
    public boolean isQuerySupported() {
        // Throws NullPointerException on unboxing if called before any command node is visited.
        return this.isDFSSupport;
    }

    @Override
    public Object visit(Node node) {
        return null;
    }

    // below are types of queries not supported by FSH
    // 1) query only contains streaming not-supported command, for example "streaming_not_supported_command main |top 2"
    // 2) top 2 streaming_only_command main --> query with streaming command but not supported by DFS
    // 3) main streaming_only_command top 2 --> query with streaming command but not supported by DFS
    // 4) eval new_field=1 |streaming_only_command -->query with streaming command in branch
    @Override
    public Object visit(CommandNode node) {
        // supported and unsupported positions must never coincide
        if ((this.earliestDFSPosition != null || this.earliestNonDFSPosition != null)
                && (this.earliestNonDFSPosition == this.earliestDFSPosition))
            assert(false);
        // Once a verdict is set, any further visits return at once.
        if (this.isDFSSupport != null) return null;
        this.depth++;
        if (DFSSupportedProcessors.getInstance().isProcessorSupported(node.getCommandName())) {
            // dedup consecutive false is OK, while running DFS/FSH it still remove consecutive duplicates

            if (this.earliestNonDFSPosition != null && this.earliestNonDFSPosition < this.depth) {
                this.isDFSSupport = false;
                return null;
            }
            this.earliestDFSPosition = this.depth;
            // if query with dedup consecutive true, treat dedup like un-supported command like below
            // 5)dedup consecutive flag=true
            if ("dedup".equals(node.getCommandName())) {
                DedupCommand dedupCommand = (DedupCommand)node;
                if (dedupCommand.isConsecutive()) {
                    // Consecutive dedup counts as both supported and unsupported at this depth.
                    this.earliestNonDFSPosition = this.depth;
                }
            }
        } else {
            // in dfs unsupported list
            this.earliestNonDFSPosition = this.depth;
            // Unsupported streaming or event commands do not settle the result yet; other types
            // fail at once.
            if (node.getCommandType() != CommandType.SP_STREAM &&
                    node.getCommandType() != CommandType.SP_EVENTS) {
                this.isDFSSupport = false;
                this.allStreamingNonDFS = false;
            }
        }
        if (node.isSingleSourced()) {
            node.getSource().accept(this);
        } else if (node.isMultiSourced()) {
            // each source of a multi-sourced node is checked as a branch
            if (this.earliestDFSPosition != null && this.depth == this.earliestDFSPosition) {
                for (CommandNode commandNode : node.getSources()) {
                    RemoteFederatedQueryVisitor federatedQueryVisitor = new RemoteFederatedQueryVisitor(true);
                    commandNode.accept(federatedQueryVisitor);
                    if (!federatedQueryVisitor.isQuerySupported())
                        this.isDFSSupport = false;
                }
            } else {
                this.isDFSSupport = false;
            }
        }

        // A verdict set while visiting sources stands; the rules below apply only when none is
        // set.
        if (this.isDFSSupport != null) return null;
        if ((this.earliestDFSPosition != null)
                && this.earliestNonDFSPosition == null)
            this.isDFSSupport = true;
        else if (this.earliestNonDFSPosition != null
                && this.earliestDFSPosition == null) {
            // only a source-empty streaming not supported command inside a branch is accepted
            // 4) eval new_field=1 |streaming_only_command -->query with streaming command in branch
            // 6) |streaming_not_supported_command main |top 2 -->query with streaming command only which is unsupported by DFS
            if (node.isSourceEmpty() &&
                    this.allStreamingNonDFS == null &&
                    Boolean.TRUE.equals(this.inBranch))
                this.isDFSSupport = true;
            else
                this.isDFSSupport = false;
        } else
            this.isDFSSupport = true;
        return null;
    }
}
