/*
 * Decides whether a command tree can run as a remote FSH search. Any blacklisted command, a
 * redistribute command with the argument dfs=true, or a source-less command outside the root
 * whitelist marks it unsupported. The result is read from isFSHSupported after the visit; the flag
 * only goes from true to false and is never reset.
 */
package com.splunk.df.visitors;

import com.google.common.collect.ImmutableSet;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.UnknownCommand;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.df.search.DFCParams;

import java.util.Set;

import org.json.JSONObject;

public class RemoteSearchSupportVisitor extends NodeVisitor<Object> {

    private static Set<String> defaultRootSourceCommandWhiteList =
            ImmutableSet.of("search");
    private static Set<String> defaultCommandSetBlackList =
            ImmutableSet.of("map", "multikv", "makemv", "makeresults", "untable",
                    "dfsjob", "outputcsv", "sistats");


    private final DFCParams dfcParams;
    private final Set<String> commandSetBlackList;
    private final Set<String> rootSourceCommandWhiteList;

    private boolean isFSHSupported = true;

    public RemoteSearchSupportVisitor(DFCParams dfcParams) {
        this.dfcParams = dfcParams;
		ImmutableSet.Builder<String> setBuilder =
            ImmutableSet.<String>builder().addAll( defaultRootSourceCommandWhiteList );
        // modify white list basing on REST command switch
        JSONObject json = new JSONObject(dfcParams.getSplunkConf());
        // The whitelist gains rest only when the splunk conf JSON has
        // dfs_settings.dfs_rest_command_enabled set to true. getSplunkConf must return valid JSON,
        // or the JSONObject constructor throws.
        if (json.has("dfs_settings")) {
            JSONObject dfsSettingsJson = json.getJSONObject("dfs_settings");
            if (dfsSettingsJson.has("dfs_rest_command_enabled") && 
                    dfsSettingsJson.getBoolean("dfs_rest_command_enabled") == true) {
                setBuilder.add("rest");
            }
        }
        this.rootSourceCommandWhiteList = setBuilder.build();

        this.commandSetBlackList = defaultCommandSetBlackList; // commands un-supported for DFS by now
    }

    public boolean isFSHSupported() { return isFSHSupported; }

    @Override
    public Object visit(Node node) {
        return null;
    }

    @Override
    public Object visit(CommandNode node) {
        // A blacklisted command stops the walk at that node, so its sources are not visited.
        if( commandSetBlackList.contains( node.getCommandName() ) ) {
            isFSHSupported = false;
            return null;
        }
        if( node instanceof UnknownCommand ) {
            if(node.getCommandName().equals("redistribute")) {
                UnknownCommand unknownCmd = (UnknownCommand)node;
                // Arguments are split on = and each part is trimmed. So "dfs = true" matches,
                // while "dfs=true=x" gives three parts and does not.
                String[] cmdSplit = unknownCmd.getArguments().trim().split("=");
                if(cmdSplit.length == 2) {
                    if (cmdSplit[0].trim().equals("dfs") && cmdSplit[1].trim().equals("true")) {
                        isFSHSupported = false;
                        return null;
                    }
                }
            }
        }
        // anything not in black list is ok, sources are checked as well
		for(CommandNode source : node.getSources() )
			source.accept(this);
        // Checked after the sources, so only commands with no sources, such as search, must be
        // whitelisted.
        if( node.isSourceEmpty() && !rootSourceCommandWhiteList.contains(node.getCommandName()) ) {
            isFSHSupported = false;
        }
        return null;
    }

}
