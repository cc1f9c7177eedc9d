/*
 * Gives Transformer implementations defaults: getMetaInfo returns null to signal no meta info, and
 * explode also returns null. Subclasses override only what they need.
 */
package com.splunk.df.search.compute;

import com.splunk.commons.ast.nodes.CommandNode;

import java.util.List;

public abstract class BaseTransformer implements Transformer
{
	/** default implementation provides no meta info */
	public List<SearchResult> getMetaInfo(DistributedDataset dd, CommandNode qcmd, ComputeEngineContext ctx)
	{
		return null;
	}
	
	public DistributedDataset explode(DistributedDataset dd, CommandNode cmd, ComputeEngineContext ctx, List<SearchResult> metadata)
	{
		return null;
	}
}
