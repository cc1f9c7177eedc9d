package com.splunk.df.visitors;

import com.google.common.collect.ImmutableSet;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.RestCommand;
import com.splunk.commons.ast.nodes.commands.TStatsCommand;
import com.splunk.commons.visitors.NodeVisitor;

import java.util.Set;

/**
 * Marks the search as invalid if a command contains unsupported arguments that have not been whitelisted.
 *
 */

public class CommandArgumentVisitor extends NodeVisitor<Object> {
    /**
     * Endpoints are matched on their last two path segments, e.g. "/services/server/info" is
     * checked as "/server/info".
     */
    private static Set<String> restEndpointWhitelist = ImmutableSet.of("/licenser/licenses"
            , "/licenser/usage"
            , "/search/jobs"
            , "/server/status"
            , "/server/info"
            , "/server/sysinfo"
    );

    boolean isValid = true;
    String detailedError = null;

    public boolean isValid() { return isValid; }
    public String getError() { return detailedError; }

    @Override
    public Object visit(Node node) { return null; }

    @Override
    public Object visit(CommandNode node) {
        for(CommandNode sourceNode : node.getSources()){
            sourceNode.accept(this);
        }
        return null;
    }

    public Object visit(RestCommand node){
        // check the endpoint against the whitelist
        String endpoint = node.getEndpoint();
        int lastNodeIdx = endpoint.lastIndexOf('/');
        // An endpoint with at most one leading slash, such as "/info" or "info", yields -1 and is
        // rejected.
        int prevNodeIdx = (lastNodeIdx <= 0) ?
                -1 :
                endpoint.lastIndexOf('/', lastNodeIdx-1);

        // only the last two path segments are checked against the whitelist
        if(prevNodeIdx < 0 || !restEndpointWhitelist.contains(endpoint.substring(prevNodeIdx, endpoint.length()))) {
            // Once set invalid, later commands never clear it; the last failing command's message
            // is kept.
            isValid = false;
            detailedError = "Unsupported rest endpoint: " + endpoint;
        }
        // otherwise, run the default visitor on source node(s)
        return visit((CommandNode)node);
    }

    public Object visit(TStatsCommand node){
        // Only local=true is rejected; other tstats options pass.
        if(node.getOptions().isLocal()){
            isValid = false;
            detailedError = "Unsupported option: local=" + node.getOptions().isLocal();
        }
        return visit((CommandNode)node);
    }

    // for unit test only
    static Set<String> testGetRestWhitelist(){ return restEndpointWhitelist; }
}
