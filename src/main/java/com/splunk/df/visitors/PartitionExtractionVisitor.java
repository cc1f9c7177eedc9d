/*
 * Walks a command tree bottom-up and, at each jobpartition marker, splits the query into separate
 * jobs. Generating markers become rdout commands over virtual or hash partitions, and FSH markers
 * only raise a flag. DFS and search-head markers have the subtree below them cut at the next inner
 * marker, which is replaced by an rdin command or by a prepared scaled phase. Join and union
 * inputs on the way are split by fresh visitors that share the sid generator and in-flight map but
 * get their own FSH job maps, merged back afterwards. Callers read the collected jobs, flags and
 * FSH map through the getters after the visit.
 */
package com.splunk.df.visitors;

import com.google.common.collect.ImmutableList;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.FromCommand;
import com.splunk.commons.ast.nodes.commands.JobPartitionerCommand;
import com.splunk.commons.ast.nodes.commands.JoinCommand;
import com.splunk.commons.ast.nodes.commands.RdInCommand;
import com.splunk.commons.ast.nodes.commands.RdOutCommand;
import com.splunk.commons.ast.nodes.commands.UnionCommand;
import com.splunk.commons.ast.nodes.search.IGroupBy;
import com.splunk.commons.datasets.DatasetReference;
import com.splunk.commons.search.HostPort;
import com.splunk.commons.util.RDPartition;
import com.splunk.commons.visitors.CommandRebuilder;
import com.splunk.df.search.DFSExecutionState;
import com.splunk.df.search.DFSPhaseFacilitator;
import com.splunk.df.search.DFSSidGenerator;
import com.splunk.df.search.FSHJobsMapInfo;
import com.splunk.df.util.DFSVisitorUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class PartitionExtractionVisitor extends CommandRebuilder {

    static final Logger logger     = Logger.getLogger(PartitionExtractionVisitor.class);
    /**
     * Overwritten by each SPLUNK_SH_STATE marker processed, so the last one in post-order, the one
     * nearest the root, wins; null until such a marker is seen.
     */
    private CommandNode  splunkSHJob;
    /**
     * Set the same way from DFS_STATE markers; join and union read it from their branch visitors
     * as each branch's new source.
     */
    private CommandNode  dfsJob;
    /**
     * Holds the first DFS job when no FSH marker has been seen, plus any rdin jobs merged up from
     * branch visitors.
     */
    private ArrayList<CommandNode> rdinJobs;
    /**
     * Holds the rdout commands built for GENERATING_STATE markers, returned by
     * getSplunkRemoteJobs.
     */
    private ArrayList<CommandNode> internalJobs;
    private DFSSidGenerator dfsSidGenerator;
    /**
     * Both flags only ever go from false to true, set by markers in this tree or merged up from
     * branch visitors.
     */
    private boolean inFSHState;
    private boolean inLocalState;
    /**
     * Keyed by dataset name. It may be null, and then every FSH dataset takes the non-scaled path.
     */
    private HashMap<String, DFSPhaseFacilitator> inFlightScaledPhaseGenerationMap = null;
    private DFSExecutionState currentExecutionState;
    /**
     * Branch visitors get fresh maps, which are merged in only when that branch saw FSH execution.
     */
    private FSHJobsMapInfo fshJobsMapInfo;
    /**
     * Passed unchanged to getNextSid for every DFS_STATE sid.
     */
    private final boolean fshSidGeneration;

    public PartitionExtractionVisitor(DFSSidGenerator dfsSidGenerator, HashMap<String, DFSPhaseFacilitator> inFlightScaledPhaseGenerationMap, FSHJobsMapInfo fshJobsMapInfo, boolean fshSidGeneration) {
        super();
        this.dfsSidGenerator = dfsSidGenerator;
        this.rdinJobs = new ArrayList<CommandNode>();
        this.internalJobs = new ArrayList<CommandNode>();
        this.inFSHState = false;
        this.inLocalState = false;
        this.currentExecutionState = DFSExecutionState.UNKNOWN;
        this.inFlightScaledPhaseGenerationMap = inFlightScaledPhaseGenerationMap;
        this.fshJobsMapInfo = fshJobsMapInfo;
        this.fshSidGeneration = fshSidGeneration;
    }

    public ArrayList<CommandNode> getSplunkRemoteJobs() {
        return internalJobs;
    }

    public FSHJobsMapInfo getFshJobsMapInfo() {
        return fshJobsMapInfo;
    }

    public ArrayList<CommandNode> getRdinJobs() {
        return rdinJobs;
    }

    public CommandNode getDFSJob() {
        return dfsJob;
    }

    public CommandNode getSplunkSHJob() {
        return splunkSHJob;
    }

    public boolean isLocalExecution() {
        return inLocalState;
    }

    public boolean isFSHExecution() {
        return inFSHState;
    }

    /**
     * Derives the state from the two flags: both set gives MIXED_MODE, FSH only gives
     * FEDERATED_ONLY, local only gives LOCAL_ONLY. With neither set it returns the stored value,
     * which is UNKNOWN from the constructor. For example, a tree with one GENERATING_STATE marker
     * and no FSH marker gives LOCAL_ONLY.
     */
    public DFSExecutionState getCurrentDFSExecutionState() {
        if (inLocalState && inFSHState) {
            currentExecutionState = DFSExecutionState.MIXED_MODE;
        }

        if (!inLocalState && inFSHState) {
            currentExecutionState = DFSExecutionState.FEDERATED_ONLY;
        }

        if (inLocalState && !inFSHState) {
            currentExecutionState = DFSExecutionState.LOCAL_ONLY;
        }

        return currentExecutionState;
    }



    /*
        Post-order traversal of the CommandNode tree
     */
    @Override
    public CommandNode visit(CommandNode node) {

        DfsSplFormatter splFormatter = new DfsSplFormatter();
        logger.debug("Input string to JobPartitionVisitor :" + node.accept(splFormatter));

        // Sources are visited first by direct recursion, so every inner marker is processed before
        // an enclosing one. This lets a FSH or generating marker set its flag before the DFS_STATE
        // marker above it is extracted. The recursive return values are discarded; only the state
        // changes matter.
        for (CommandNode sourceNode : node.getSources()) {
            visit(sourceNode);
        }
        CommandNode processedNode = processNode(node);

        return processedNode;

    }

    /**
     * Acts only on nodes named jobpartition, in any case, and returns the node it was given; all
     * effects go into the visitor's fields.
     */
    private CommandNode processNode(CommandNode node) {

        if (node.getCommandName().equalsIgnoreCase("jobpartition")) {
            // The marker's partition name must match a JobStatus constant exactly, or valueOf
            // throws IllegalArgumentException.
            DFSVisitorUtil.JobStatus jobState = DFSVisitorUtil.JobStatus.valueOf(((JobPartitionerCommand)node).getJobPartitionName());
            if (jobState.equals(DFSVisitorUtil.JobStatus.GENERATING_STATE)) {
            	// rdout(VP)
                List<HostPort> hostPorts = ImmutableList.of(new HostPort("127.0.0.1", 8080));
                List<IGroupBy> byFields = ((JobPartitionerCommand)node).getByFields();
                // With no by-fields, rows go out under virtual partitioning; with by-fields, rdout
                // hash-partitions on them instead. Both variants read the marker's source rather
                // than the marker itself, and both get the same single fixed host and port.
                if (byFields.isEmpty()) {
                	RdOutCommand rdout = new RdOutCommand(node.getSource(), hostPorts, RDPartition.VirtualPartitioning);
                    internalJobs.add(rdout);
                } else {
                	System.out.println("do have byfields.");
                	//rdout(Hash)
            		RdOutCommand rdout = new RdOutCommand(node.getSource(), hostPorts, byFields, RDPartition.Hash);
                    internalJobs.add(rdout);
                }
                inLocalState = true;
            } else if (jobState.equals(DFSVisitorUtil.JobStatus.FSH_STATE)) {
                logger.debug("Caught the FSH State also node ->" + node.getSource().getCommandName());
                inFSHState = true;
            } else if (jobState.equals(DFSVisitorUtil.JobStatus.DFS_STATE) ){
                // extractJob returns the marker with its source rewritten, and taking getSource
                // drops the marker itself.
                dfsJob = extractJob(node, node.getSource(), DFSVisitorUtil.JobStatus.DFS_STATE).getSource();
                // Only the first DFS job is kept as an rdin job, and only when no FSH marker has
                // been seen. In post-order, any FSH marker inside this subtree has already set the
                // flag by now.
                if (rdinJobs.isEmpty() && !inFSHState)    rdinJobs.add(dfsJob);
            } else if (jobState.equals(DFSVisitorUtil.JobStatus.SPLUNK_SH_STATE)) {
                // Same extraction as the DFS case, but the cut point gets the generator's base sid
                // instead of a new one.
                splunkSHJob = extractJob(node,node.getSource(), DFSVisitorUtil.JobStatus.SPLUNK_SH_STATE).getSource();
            }
        }
        logger.debug("Returning from processNode");
        return node;
    }


	/**
	 * Descends from parent through single-source nodes until it reaches the next jobpartition
	 * marker. That marker is replaced with an rdin command or, for a known scaled FSH dataset,
	 * with the facilitator's DFS phase. On the way back up, each parent gets the rebuilt result as
	 * its source. Multi-source nodes on the path go to dispatchMultiSourcedCommand instead. The
	 * hint must be SPLUNK_SH_STATE or DFS_STATE.
	 */
	private CommandNode extractJob(CommandNode parent, CommandNode child, DFSVisitorUtil.JobStatus hint) {

        logger.debug("=======================================================================================");
        logger.debug("####### Inside extractJob parent -->" + parent.getCommandName() + " child ====>"+child.getCommandName() + " hint ==>" + hint.toString());
        if (parent.getCommandName().equalsIgnoreCase("jobpartition")) {
            logger.debug("parent is jobpartition with state" + ((JobPartitionerCommand)parent).getJobPartitionName());
            logger.debug("The child's parent command===>" + child.getSources().get(0).getCommandName() + " number of source" + child.getSources().size());
        }
        if (child.getCommandName().equalsIgnoreCase("jobpartition")) {
            logger.debug("child is jobpartition with state" + ((JobPartitionerCommand)child).getJobPartitionName());
        }
        logger.debug("=======================================================================================");

		/**
		 * In the scaled workflow, the first jobpartition command shall be replaced
		 * with rdin*. All scaled phases arising from the same source should have the
		 * same rdin* id.
		 */
        if (child.getCommandName().equalsIgnoreCase("jobpartition")) {
            logger.debug("Found jobpartition command with type" + ((JobPartitionerCommand)child).getJobPartitionName());
            // Stays empty only for a hint outside the listed cases, and the assert below then
            // fires when assertions are enabled.
            String sid = "";

		    switch (hint) {
		        case SPLUNK_SH_STATE:
                    sid = dfsSidGenerator.getBaseSid();
                    break;
		        case DFS_STATE:
                    // Drawn from the generator shared with branch visitors, once for every DFS
                    // cut, in the order the cuts are reached.
                    sid = dfsSidGenerator.getNextSid(fshSidGeneration);
                    logger.debug("PartitionExecutor --> IN DFS_STATE Value of SID -->"+sid);
                    break;
		        case GENERATING_STATE:
		        case FSH_STATE:
		        case UNDEFINED_STATE:
                    // This is not supposed to happen.
                    sid = "shouldneverhappen:)";
                    assert(false);
                    break;
                default:
                    break;
		    }

            assert(!sid.equalsIgnoreCase(""));
            // This is the default replacement; the non-scaled FSH path below swaps it for one
            // carrying the updated sid.
            RdInCommand rd = new RdInCommand(sid, true);

		    if (hint == DFSVisitorUtil.JobStatus.DFS_STATE && inFSHState) {
		        // lookup the job partitioner to determine if we need to create a new rdin* and create that
		        // command

                FromCommand tempFrom = (FromCommand)(child.getSource());
                String dataSet = ((DatasetReference) tempFrom.getDataset()).getName();
                ArrayList<String> sidList = null;

                logger.info(String.format("Dataset Name=%s",dataSet));
                // A null map is only logged, and the non-scaled branch below is then taken.
                if (inFlightScaledPhaseGenerationMap == null) {
                    logger.error("The inFlightScaledPhaseGenerationMap is null.");
                }
                // Log the datasets known to the map.
                if (inFlightScaledPhaseGenerationMap != null) {
                    for(Map.Entry<String, DFSPhaseFacilitator> myentry : inFlightScaledPhaseGenerationMap.entrySet()) {
                        logger.info("in the map --> dataset -->" + myentry.getKey());
                    }
                }

                // Always put everything in the top level map, as the fshJobsMapInfo is shared across all the recursions.
                // A new sid is generated if inFlightScaledPhaseGenerationMap doesn't have the dataset in it.
                if (inFlightScaledPhaseGenerationMap != null && inFlightScaledPhaseGenerationMap.containsKey(dataSet)) {
                    if (!inFlightScaledPhaseGenerationMap.containsKey(dataSet)) {
                        throw new IllegalArgumentException(String.format("Dataset %s does not exist", dataSet));
                    }
                    // We can just take the whole command node from the facilitator.
                    DFSPhaseFacilitator targetFacilitator = inFlightScaledPhaseGenerationMap.get(dataSet);

                    ArrayList<CommandNode> fshSearches = new ArrayList<CommandNode>();

                    // Copies the remote search nodes into a new list, which is what the FSH map
                    // entry receives.
                    for(int i = 0; i < targetFacilitator.getRemoteSearchCommandNode().size(); i++) {
                        fshSearches.add(targetFacilitator.getRemoteSearchCommandNode().get(i));
                    }

                    ArrayList<String> scaledFshSidToSendList = targetFacilitator.getFSHScaledToSendRemoteSidList();
                    ArrayList<String> remoteSearchInfoSidList = targetFacilitator.getFSHRemoteSidList();
                    ArrayList<String> scaledFshSidist = targetFacilitator.getFSHScaledSidList();
                    String triggerBaseSid = targetFacilitator.getFSHBaseTriggerSid();



                    dfsSidGenerator.syncFSHSidList(sid, scaledFshSidToSendList, scaledFshSidist);

                    fshJobsMapInfo.addToFSHJobsMap(dataSet, triggerBaseSid, scaledFshSidToSendList, remoteSearchInfoSidList, fshSearches);

                    CommandNode toAdd = targetFacilitator.getDFSPhase();
                    CommandNode updatedNode = parent.setSource(toAdd);
                    // Returns early, skipping the rdin rebuild at the end of the block.
                    return updatedNode;

                } else {
                    // Non-scaled case.
                    sid = dfsSidGenerator.addUpdateFSHSid(sid);
                    // Non-scaled case: the sid has passed through addUpdateFSHSid, and the rdin is
                    // rebuilt with the result so the rdin and the FSH map entry carry the same
                    // sid.
                    rd = new RdInCommand(sid, true);
                    fshJobsMapInfo.addToFSHJobsMap(dataSet, sid, child.getSource());
                }
            } // end of (hint == DFS_STATE && inFSHState)
			// Every non-scaled cut ends here, with the rebuilt rdin becoming the parent's only
			// source.
			return parent.setSource(DFSVisitorUtil.rebuild(rd));
		}

        CommandNode passThroughNode = child;
		// we only deal with single and multi source nodes.
		if (child.isMultiSourced()) {
			CommandNode updatedChild = dispatchMultiSourcedCommand(child);
			return parent.setSource(DFSVisitorUtil.rebuild(updatedChild));
		}
		// Single-source node: recurse one level down with the same hint. The recursion returns
		// child with its source rewritten.
		passThroughNode = extractJob(child, child.getSource(), hint);
		return parent.setSource(DFSVisitorUtil.rebuild(passThroughNode));
	}


    /**
     * Dispatches on the exact, case-sensitive command name; any multi-source command other than
     * join or union throws IllegalArgumentException.
     */
    private CommandNode dispatchMultiSourcedCommand(CommandNode child) {
	    CommandNode updatedNode = null;
		switch (child.getCommandName()) {
		case "join":
			updatedNode = extractJoin((JoinCommand) child);
            break;
		case "union":
			updatedNode = extractUnion((UnionCommand) child);
            break;
		default:
			throw new IllegalArgumentException(
					"Unsupported command" + child.getCommandName());
		}
		return updatedNode;
	}

	/**
	 * Uses the first two sources, so at least two must be present. Each side is wrapped in a fresh
	 * DFS_STATE marker and run through its own visitor, left first, so the left side draws its
	 * sids from the shared generator before the right. Flags and rdin jobs are merged only from
	 * sides that report them. Each side's FSH map is merged only if that side saw FSH execution.
	 */
	private CommandNode extractJoin(JoinCommand child) {

		CommandNode lhs = child.getSources().get(0);
		CommandNode rhs = child.getSources().get(1);

		// we need to write a jobpartition here.
		JobPartitionerCommand jpc_lhs = new JobPartitionerCommand(lhs, "DFS_STATE");
		JobPartitionerCommand jpc_rhs = new JobPartitionerCommand(rhs, "DFS_STATE");

        if (inFlightScaledPhaseGenerationMap == null) {
		}

		FSHJobsMapInfo lhsFhsJobsMapInfo =  new FSHJobsMapInfo();
		PartitionExtractionVisitor leftVisitor = new PartitionExtractionVisitor(dfsSidGenerator, inFlightScaledPhaseGenerationMap, lhsFhsJobsMapInfo, fshSidGeneration);
		jpc_lhs.accept(leftVisitor);

        FSHJobsMapInfo rhsFhsJobsMapInfo =  new FSHJobsMapInfo();
		PartitionExtractionVisitor rightVisitor = new PartitionExtractionVisitor(dfsSidGenerator, inFlightScaledPhaseGenerationMap, rhsFhsJobsMapInfo, fshSidGeneration);
		jpc_rhs.accept(rightVisitor);

		if (leftVisitor.isFSHExecution()) {
			inFSHState = true;
			fshJobsMapInfo.mergeToMap(lhsFhsJobsMapInfo);
		}
		if (leftVisitor.isLocalExecution()) {
			inLocalState = true;
			rdinJobs.addAll(leftVisitor.getRdinJobs());
		}
		if (rightVisitor.isFSHExecution()) {
            inFSHState = true;
            fshJobsMapInfo.mergeToMap(rhsFhsJobsMapInfo);

        }
		if (rightVisitor.isLocalExecution()) {
			inLocalState = true;
			rdinJobs.addAll(rightVisitor.getRdinJobs());
		}

		// The wrapping DFS_STATE marker makes each side visitor set its DFS job, which becomes
		// that side's new source.
		return child.setSources(ImmutableList.of(leftVisitor.getDFSJob(),
				rightVisitor.getDFSJob()));
	}


	/**
	 * Same scheme as extractJoin, but for any number of sources. All branch visitors run first, in
	 * source order, and their results are collected afterwards. Unlike extractJoin, every branch's
	 * rdin jobs are appended whatever its flags. For example, three sources give three markers,
	 * three visitors and three FSH maps, and the union's sources become the three DFS jobs in the
	 * same order.
	 */
	private CommandNode extractUnion(UnionCommand child) {

		List<CommandNode> children = child.getSources();
		JobPartitionerCommand[] jpcs = new JobPartitionerCommand[children.size()];
		PartitionExtractionVisitor[] partitionVisitors = new PartitionExtractionVisitor[children
				.size()];

		FSHJobsMapInfo fshJobsMapInfos[] = new FSHJobsMapInfo[children.size()];
		
		for (int i = 0; i < children.size(); i++) {
			jpcs[i] = new JobPartitionerCommand(children.get(i), "DFS_STATE");
			fshJobsMapInfos[i] = new FSHJobsMapInfo();
			partitionVisitors[i] = new PartitionExtractionVisitor(
					dfsSidGenerator, inFlightScaledPhaseGenerationMap, fshJobsMapInfos[i], fshSidGeneration);
			jpcs[i].accept(partitionVisitors[i]);
		}
		List<CommandNode> updatedChildren = new ArrayList<>();

		for (int i = 0; i < children.size(); i++) {
			updatedChildren.add(partitionVisitors[i].getDFSJob());

			rdinJobs.addAll(partitionVisitors[i].getRdinJobs());

			if (partitionVisitors[i].isLocalExecution()) {
				inLocalState = true;
			}
			if (partitionVisitors[i].isFSHExecution()) {
				inFSHState = true;
				fshJobsMapInfo.mergeToMap(fshJobsMapInfos[i]);
			}
		}
		
		return child.setSources(updatedChildren);
	}
}
