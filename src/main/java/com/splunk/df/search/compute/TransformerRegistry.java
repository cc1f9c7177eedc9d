/*
 * Maps command names to transformers. Lookup resolves a parsed command node to its registered
 * transformer and routes unrecognized commands to the entry under "unknown".
 */
package com.splunk.df.search.compute;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.UnknownCommand;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class TransformerRegistry implements ComputeEngineConstants {
	static final Logger logger = Logger.getLogger(TransformerRegistry.class);
	
	private HashMap<String, Transformer> registry;
	
	public TransformerRegistry() {
		registry = new HashMap<String, Transformer>();
	}
	
	public void registerTransformer(String cmdName, Transformer transformer) {
		// A second registration under the same name replaces the first one.
		registry.put(cmdName, transformer);
	}

	public Transformer getTransformer(CommandNode cmdn) {

		Transformer t = null;
		// An unknown command is logged as an error even when an "unknown" transformer handles it.
		if (cmdn instanceof UnknownCommand) {
			t = registry.get("unknown");
			if (t != null)
				logger.error(String.format("Transformer associated with unknown command node: %s, command name: %s", t.name(), cmdn.getCommandName()));
		}
		else 
			t = registry.get(cmdn.getCommandName());
		
		// A lookup with no match is logged and then thrown, so callers never receive null.
		if (t == null) {
			String message = String.format("Transformer not found for command node: %s, class %s", cmdn.getCommandName(), cmdn.getClass().getName());
			logger.error(message);
			throw new RuntimeException(message);
		}
		
		return t;
	}

}
