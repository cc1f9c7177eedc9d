/*
 * Splits one parsed search into execution phases and keeps the results for callers. A constructor
 * stores the query tree, either parsed from JSON or given directly, and init resets all derived
 * state. generatePhases then validates the arguments and partitions the tree. An extraction
 * visitor fills the remote jobs, rdin jobs, the DFS job and an optional search-head job, and later
 * visitors refine or check those jobs in a fixed order. The getters, the rdout listener update and
 * the scaled-FSH JSON builder all read the fields that generatePhases fills, so they are meant to
 * be called after it; in the FEDERATED_ONLY state there are no remote jobs and internalJobs stays
 * null.
 */
package com.splunk.df.search;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandOrderInfo;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.Expression;
import com.splunk.commons.ast.nodes.ISelection;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.DedupCommand;
import com.splunk.commons.ast.nodes.commands.JobPartitionerCommand;
import com.splunk.commons.ast.nodes.commands.JoinCommand;
import com.splunk.commons.ast.nodes.commands.NoOpCommand;
import com.splunk.commons.ast.nodes.commands.RdOutCommand;
import com.splunk.commons.ast.nodes.commands.ReverseCommand;
import com.splunk.commons.ast.nodes.commands.StatsCommand;
import com.splunk.commons.ast.nodes.commands.TailCommand;
import com.splunk.commons.ast.nodes.commands.UnionCommand;
import com.splunk.commons.ast.nodes.expressions.AggregateFunction;
import com.splunk.commons.search.HostPort;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.ValidationVisitor;
import com.splunk.df.ast.AggregateNode;
import com.splunk.df.ast.DfsJsonParser;
import com.splunk.df.search.compute.ComputeEngineConstants;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.util.DFSException;
import com.splunk.df.util.DFSVisitorUtil.JobStatus;
import com.splunk.df.util.SidMetaInfoUtil;
import com.splunk.df.util.Utils;
import com.splunk.df.visitors.ColumnOrderVisitor;
import com.splunk.df.visitors.CommandArgumentVisitor;
import com.splunk.df.visitors.DFSSearchValidationVisitor;
import com.splunk.df.visitors.DfsSplFormatter;
import com.splunk.df.visitors.FieldListAdditionVisitor;
import com.splunk.df.visitors.FieldsMapVisitor;
import com.splunk.df.visitors.FunctionValidationVisitor;
import com.splunk.df.visitors.JobPartitionerVisitor;
import com.splunk.df.visitors.OrderInfoVisitor;
import com.splunk.df.visitors.PartitionExtractionVisitor;
import com.splunk.df.visitors.RequiredFieldsOrderVisitor;
import com.splunk.df.visitors.ScaleFederationUpdateVisitor;
import com.splunk.df.visitors.SortFieldsValidationVisitor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instances carry both the input query and every phase derived from it, so one facilitator
 * corresponds to one search.
 */
public class DFSPhaseFacilitator implements Serializable {
	
    static final Logger logger = Logger.getLogger(DFSPhaseFacilitator.class);
    /**
     * Full unpartitioned query; generatePhases partitions it, and getResponseForScaledFSH formats
     * it as original_search.
     */
    private CommandNode searchQuery;
    /**
     * One formatter is shared by every method that renders a node to a search string.
     */
    private DfsSplFormatter formatter;
	/**
	 * Search-head phase; it stays null when extraction produces none, which isSHSearchPhasePresent
	 * reports.
	 */
	private CommandNode splunkSHJob;
	private CommandNode dfsJob;
	/**
	 * Kept in step with internalJobs by index: the required fields found for the i-th rdin job are
	 * added to the i-th remote job.
	 */
	private ArrayList<CommandNode> rdinJobs; 
	/**
	 * Remote jobs, stays null in the FEDERATED_ONLY state; several methods replace this list with
	 * a new one rather than editing it in place.
	 */
	private ArrayList<CommandNode> internalJobs;
	private ArrayList<CommandOrderInfo> orderInfo;
    private ArrayList<String> columnOrder;
    /**
     * Holds the sid lists behind the sid getters; it is built once in init and handed to the
     * extraction visitor.
     */
    private DFSSidGenerator dfsSidGenerator;
	/**
	 * Both flags are copied from the validation visitor run on the first remote job, and they stay
	 * false for FEDERATED_ONLY searches.
	 */
	private boolean shouldShortCircuit;
    private boolean startPaused;
    /**
     * Starts true and is cleared by the low-latency validator; nothing sets it back to true.
     */
    private boolean canExecuteInLowLatencyMode = true;
	/**
	 * One name is added per blocking command reached, so a repeated command appears more than
	 * once.
	 */
	private ArrayList<String> unsupportedCmdsInLowLatencyMode = new ArrayList<>();
	private boolean boostPartitions = false;

	private boolean errorState = false;
	private String errorMessage;

	/**
	 * Largest required-field count reported for any rdin job, or 0 when there are none.
	 */
	private int numberOfRequiredFields;

	private DFSExecutionState currentDFSExecutionState;

    /**
     * Set only by the two constructors that take it; when null, no FSH column-order map is built.
     */
    private HashMap<Integer, FederatedDataSetInfo> datasetInfoMap;
	/**
	 * When true, validateDFSSearch skips its transforming-search check.
	 */
	private boolean headN;
	
	/**
	 * Any parser failure is logged with its message and rethrown as UnsupportedOperationException,
	 * so the cause is not passed on to the caller.
	 */
	public DFSPhaseFacilitator(JSONObject astJsonObj) {
        try {
            this.searchQuery = (CommandNode) new DfsJsonParser(false, false).parse(astJsonObj);
        } catch (Exception e) {
            logger.error("Search parser failed in library: " + e.getMessage());
            throw new UnsupportedOperationException("DFS search failed because it is not supported by the search parser.");
        }

        this.init();
	}

	public boolean canExecuteInLowLatencyMode() {
		return canExecuteInLowLatencyMode;
	}

    /**
     * Takes an already parsed tree, so no parse error can occur here; datasetInfoMap stays null.
     */
    public DFSPhaseFacilitator(CommandNode query) {
        this.searchQuery = query;
        this.init();
    }

    /**
     * datasetInfoMap is assigned before init, and init does not reset it.
     */
    public DFSPhaseFacilitator(CommandNode query, HashMap<Integer, FederatedDataSetInfo> datasetInfoMap) {
        this.searchQuery = query;
        this.datasetInfoMap = datasetInfoMap;
        this.init();  
    }
	
	public DFSPhaseFacilitator(JSONObject astJsonObj, HashMap<Integer, FederatedDataSetInfo> datasetInfoMap) {
        try {
            this.searchQuery = (CommandNode) new DfsJsonParser(false, false).parse(astJsonObj);
        } catch (Exception e) {
            logger.error("Search parser failed in library: " + e.getMessage());
            throw new UnsupportedOperationException("DFS search failed because it is not supported by the search parser.");
        }
        this.datasetInfoMap = datasetInfoMap;
        this.init();
	}

    /**
     * Resets only the derived state; searchQuery, datasetInfoMap and rdinJobs are left as they
     * are.
     */
    private void init() {
        this.formatter = new DfsSplFormatter();
        this.splunkSHJob = null;
        this.dfsJob = null;
        this.internalJobs = null;
        this.orderInfo = new ArrayList<CommandOrderInfo>();
        this.columnOrder = new ArrayList<String>(); // empty column order
        this.currentDFSExecutionState = DFSExecutionState.UNKNOWN;
        // The three sid inputs come from the shared SidMetaInfoUtil instance at construction time,
        // not when phases are generated.
        this.dfsSidGenerator = new DFSSidGenerator(SidMetaInfoUtil.getInstance().getShSignature(), SidMetaInfoUtil.getInstance().getSid(), SidMetaInfoUtil.getInstance().getSidOffSet());
        this.headN = false;
        this.numberOfRequiredFields = 0;
    }

	public int getNumberOfRequiredFields() {
		return numberOfRequiredFields;
	}

    public DFSExecutionState getCurrentDFSExecutionState() {
        return this.currentDFSExecutionState;
    }

	/**
	 * Returns the field itself, and generatePhases replaces it with the visitor's list.
	 */
	public ArrayList<CommandOrderInfo> getOrderForSearchPhases() {
		return orderInfo;
	}
	
	public ArrayList<String> getColumnOrder() {
		return columnOrder;
	}


	public void setHeadN(boolean headn) {
		this.headN = headn;
	}
	

	public boolean isInErrorState(){
		return this.errorState;
	}
	
	public String getErrorMessage(){
		return this.errorMessage;
	}

	/**
	 * Returns null for FEDERATED_ONLY; otherwise returns the current internal list, which later
	 * calls such as updateRDoutWithListeners may clear and replace.
	 */
	public ArrayList<CommandNode> getRemoteSearchCommandNode() {
        if (this.currentDFSExecutionState == DFSExecutionState.FEDERATED_ONLY) {
			assert this.internalJobs == null;
			return null;
		}

		assert false == this.internalJobs.isEmpty();
		return internalJobs;
	}
	
	/**
	 * Entry i of the result is the formatted text of remote job i, so it lines up with the sid and
	 * restriction arrays built from the same list.
	 */
	public String[] getRemoteSearchJobs(){
        if (this.currentDFSExecutionState == DFSExecutionState.FEDERATED_ONLY) {
            assert this.internalJobs == null ;
	    return null;
        }

		assert false == this.internalJobs.isEmpty();
		String[] remoteSearches = new String[internalJobs.size()];
		int index = 0;
		for(CommandNode cn : internalJobs) {
			remoteSearches[index] = (String)cn.accept(this.formatter);
            // Formats the node a second time only to log it.
            logger.debug(String.format("command node: %s, remote search: %s", cn.getCommandName(), (String)cn.accept(this.formatter)));
			++index;
		}

		return remoteSearches;
	}

	/**
	 * For each remote job, follows getSource down to the first generating command and reports 1 if
	 * that command needs single-threaded indexer execution, otherwise 0; for example rdout <-
	 * stats <- search is read at search.
	 */
	public int[] getRemoteSearchParallelismRestrictions() {
		if (this.currentDFSExecutionState == DFSExecutionState.FEDERATED_ONLY) {
			assert this.internalJobs == null;
			return null;
		}

		assert false == this.internalJobs.isEmpty();
		int[] restrictions = new int[internalJobs.size()];
		int index = 0;
		for(CommandNode cn : internalJobs) {
			while (false == cn.isGenerating()) {
				cn = cn.getSource();
			}
			restrictions[index++] = cn.isSingleThreadedIndexerExecution() ? 1 : 0;
		}

		return restrictions;
	}

	public int getNumberOfRemoteSearches() {
		if (this.currentDFSExecutionState == DFSExecutionState.FEDERATED_ONLY) {
			assert this.internalJobs == null;
			return 0;
		}

		return internalJobs.size();
	}
	
	/**
	 * Needs splunkSHJob to be set, so check isSHSearchPhasePresent first.
	 */
	public String getSHSearchPhase() {
		String searchstr = (String)splunkSHJob.accept(formatter);
		return searchstr;
	}
	
	public boolean isSHSearchPhasePresent() {	
		return (splunkSHJob != null) ? true : false; 
	}
	
	public CommandNode getDFSPhase() {
		assert dfsJob != null;
		return dfsJob;
	}

	
	public boolean isSearchStartPaused() {
		return startPaused;
	}

	public boolean isShortCircuit() {
		return shouldShortCircuit;
	}

	public String getFSHBaseTriggerSid() {
		return dfsSidGenerator.getFshBaseSid();
	}

	public ArrayList<String> getToSendSidList() {
		return dfsSidGenerator.getToSendSidList();
	}
	
	public ArrayList<String> getRemoteSidList() {
		return dfsSidGenerator.getRemoteSidList();
	}
	/**
	 * Returns a new list with the FSH remote sids first, followed by the scaled FSH sids.
	 */
	public ArrayList<String> getFSHRemoteSidList() {
		ArrayList<String> toReturn = new ArrayList<>();
		toReturn.addAll(dfsSidGenerator.getFSHRemoteSidList());
		toReturn.addAll(dfsSidGenerator.getScaledFSHSidList());
		return toReturn;
	}
	
	public ArrayList<String> getFSHScaledToSendRemoteSidList() {
		return dfsSidGenerator.getScaledFSHToSendSidList();
	}
	
	public ArrayList<String> getFSHScaledSidList() {
		return dfsSidGenerator.getScaledFSHSidList();
	}
	
	/**
	 * Scaled generation passes the in-flight map and always uses false for fshSidGeneration, so
	 * errors are rethrown.
	 */
	public void generatePhasesForScaledExecution(FSHJobsMapInfo fshJobsMapInfo , HashMap<String, DFSPhaseFacilitator> inFlightScaledPhaseGenerationMap) {
		generatePhases(fshJobsMapInfo, inFlightScaledPhaseGenerationMap, false);
	}
	
	public void generatePhases(FSHJobsMapInfo fshJobsMapInfo, boolean fshSidGeneration) {
		generatePhases(fshJobsMapInfo , null , fshSidGeneration);
	}
	
	public void generatePhases(FSHJobsMapInfo fshJobsMapInfo) {
		generatePhases(fshJobsMapInfo,null, false);
	}
	
	
	/**
	 * Steps run in a fixed order: arguments are checked on the whole query, the partitioning is
	 * closed off, extraction fills the job fields, and only then can the visitors that read dfsJob
	 * or internalJobs run. Required fields are added before field addition, so field addition sees
	 * the jobs already rebuilt with those fields.
	 */
	public void generatePhases(FSHJobsMapInfo fshJobsMapInfo, HashMap<String, DFSPhaseFacilitator> inFlightScaledPhaseGenerationMap, boolean fshSidGeneration) {
		try {
			// JobPartitionerVisitor walks the complete tree and gives partition of the query
			this.validateArguments(searchQuery);
			JobPartitionerVisitor partitionerVisitor = new JobPartitionerVisitor();
			CommandNode partitionedQuery = (CommandNode) searchQuery.accept(partitionerVisitor);
			logger.debug("After Job Partitioning="+partitionedQuery.accept(formatter));

			// Fix the last partition.
			JobStatus lastStatus = getLastPartitionStatus(partitionedQuery);
			switch (lastStatus) {
				case GENERATING_STATE:
					partitionedQuery = appendJobPartition(partitionedQuery, JobStatus.DFS_STATE);
					break;
				case DFS_STATE:
					partitionedQuery = appendJobPartition(partitionedQuery, JobStatus.SPLUNK_SH_STATE);
					break;
				case FSH_STATE:
					partitionedQuery = appendJobPartition(partitionedQuery, JobStatus.DFS_STATE);
					break;
				case SPLUNK_SH_STATE:
					break;
				default:
					throw new IllegalStateException("Job Partitioner for the search query is in Illegal state:" + JobStatus.UNDEFINED_STATE.toString());
			}

			logger.debug("Query being sent for partitionVisitor= "+ partitionedQuery.accept(formatter));


			// PartitionExtractionVisitor walk the partitioned query tree and prepares individual Json model for each respective search command to be executed
			// PartitionExtractionVisitor extracts rdin jobs into seperate list rdinJobs 
			runExtractionPartitionVisitor(partitionedQuery, dfsSidGenerator, fshJobsMapInfo, inFlightScaledPhaseGenerationMap,  fshSidGeneration);

			// Must run after extraction because it reads dfsJob.
			validateDFSSearch(fshSidGeneration);
			// The column order comes from the DFS job and, for FSH sids, from the dataset infos.
			runColumnVisitor(fshJobsMapInfo);

			// OrderVisitor is to run on JSON Model of DFSJob and will have order information of each processor stored in orderInfo variable
			runOrderInfoVisitor();

			// RequiredFields Visitor updates the internalJobs with correct search string and also rdinFields with correct fields for respective rdin searches 
			runReqFieldOrderVisitor();

			runFieldAddtionVisitor();
			
			// ValidationVisitor makes sure each processor in the pipeline has an upstream processor 
			runValidationVisitor();

			// Run sort fields validation on the DFS job
			runSortFieldsValidationVisitor();
			
			runFunctionValidationVisitor();

			// Low-latency and boost detection only set flags; they run last, on the DFS job as
			// left by the sort-fields visitor.
			runLowLatencyModeValidator();

			runPartitionBoostDetector();

			logger.info("Phase generation completed at this point");
		} catch (Exception e) {
			// The message is e.toString(), that is, the exception class name followed by its
			// message.
			this.errorState = true;
			this.errorMessage = String.format("%s", e.toString());

			// Returning here leaves whatever fields were filled before the failure, so callers
			// must check isInErrorState.
			if (fshSidGeneration) {
				// The error state is recorded instead of thrown when generating FSH sids.
				return;
			}

			throw e;
		}
	}

	/**
	 * Rebuilds every remote job through a new FieldListAdditionVisitor, keeping the list order,
	 * and does nothing when there are no remote jobs.
	 */
	private void runFieldAddtionVisitor() {
		if(internalJobs == null) {
			return;
		}
		// Create New Jobs and replace older jobs in loop
		ArrayList<CommandNode> tempJob = new ArrayList<CommandNode>(internalJobs.size());
		for (CommandNode remoteSearch : internalJobs) {
			logger.debug("Remote Search= " + remoteSearch.toString());
			FieldListAdditionVisitor fieldListAdditionVisitor = new FieldListAdditionVisitor();
			tempJob.add((CommandNode) remoteSearch.accept(fieldListAdditionVisitor));
		}
		// Clearing the old list also empties it for any caller still holding it from
		// getRemoteSearchCommandNode.
		internalJobs.clear();
		internalJobs = tempJob;
	}
	
	/**
	 * Sets boostPartitions when a StatsCommand the visitor reaches has an aggregate for which
	 * Utils.requireDownProcessing is true. It stops scanning that command at the first match, and
	 * every aggregate is expected to be an AggregateNode.
	 */
	private void runPartitionBoostDetector() {
		dfsJob.accept(new NodeVisitor<Object>() {
			@Override
			public Object visit(Node cmd) {
				return null;
			}
			public Object visit(StatsCommand cmd) {
				for(ISelection s : cmd.getAggregates()) {
					AggregateNode aggregateNode = (AggregateNode)s;
					AggregateFunction aggrFunc = aggregateNode.getFunction();
					if (Utils.requireDownProcessing(aggrFunc)) {
						boostPartitions = true;
						logger.info(String.format("query contains stats command with sub-operations which require partition count boost for handling pre-stats record expansion"));
						break;
					}
				}
				return null;
			}
		});
	}

	public boolean shouldBoostPartition() {
		return boostPartitions;
	}

	public List<String> getUnsupportedCmdsInLowLatencyMode() {
		return unsupportedCmdsInLowLatencyMode;
	}

	/**
	 * Each join, union, tail, reverse or dedup command the visitor reaches clears the low-latency
	 * flag and records its command name; any other node is ignored.
	 */
	private void runLowLatencyModeValidator() {
		dfsJob.accept(new NodeVisitor<Object>() {
			@Override
			public Object visit(Node cmd) {
				return null;
			}
			public Object visit(JoinCommand cmd) {
				canExecuteInLowLatencyMode = false;
				unsupportedCmdsInLowLatencyMode.add(cmd.getCommandName());
				return null;
			}
			public Object visit(UnionCommand cmd) {
				canExecuteInLowLatencyMode = false;
				unsupportedCmdsInLowLatencyMode.add(cmd.getCommandName());
				return null;
			}
			public Object visit(TailCommand cmd) {
				canExecuteInLowLatencyMode = false;
				unsupportedCmdsInLowLatencyMode.add(cmd.getCommandName());
				return null;
			}
			public Object visit(ReverseCommand cmd) {
				canExecuteInLowLatencyMode = false;
				unsupportedCmdsInLowLatencyMode.add(cmd.getCommandName());
				return null;
			}
			public Object visit(DedupCommand cmd) {
				canExecuteInLowLatencyMode = false;
				unsupportedCmdsInLowLatencyMode.add(cmd.getCommandName());
				return null;
			}
		});
	}

	/**
	 * The value the visitor returns is ignored, so unlike the sort-fields step it never replaces
	 * dfsJob.
	 */
	private void runFunctionValidationVisitor() {
		CommandNode dfsSearchToRun = dfsJob;
		FunctionValidationVisitor functionValidationVisitor = new FunctionValidationVisitor();
		dfsSearchToRun.accept(functionValidationVisitor);
	}

	/**
	 * Runs on the full query before partitioning, and turns the visitor's error text into a
	 * DFSException.
	 */
	private void validateArguments(CommandNode searchQuery) {
		CommandArgumentVisitor visitor = new CommandArgumentVisitor();
		searchQuery.accept(visitor);
		if(!visitor.isValid()) {
			throw new DFSException(logger, visitor.getError());
		}
	}

	/**
	 * The map passed to the visitor is null when no dataset info map was given.
	 */
	private void runColumnVisitor(FSHJobsMapInfo fshJobsMapInfo) {
		CommandNode dfsSearchToRun = dfsJob;
		HashMap<String, ArrayList<String>> fshRemoteSidToColumnOrderMap = getFshRemoteSidToColumnOrderMap(fshJobsMapInfo);
		ColumnOrderVisitor columnOrderVisitor = new ColumnOrderVisitor(fshRemoteSidToColumnOrderMap);
		dfsSearchToRun.accept(columnOrderVisitor);
		this.columnOrder = columnOrderVisitor.getColumnOrder();
	}

	/**
	 * Maps each FSH remote sid to a column order. The outer entries pair a dataset name with that
	 * dataset's sid-to-nodes map; for each sid not mapped yet, the first dataset info with a
	 * matching name is looked up again by its id and its column order is used. A sid listed under
	 * two datasets keeps the first one found, and a failed id lookup leaves the sid out.
	 */
	private HashMap<String, ArrayList<String>> getFshRemoteSidToColumnOrderMap(FSHJobsMapInfo fshJobsMapInfo) {
		if(datasetInfoMap == null) {
			return null;
		}

		HashMap<String, ArrayList<String>> fshRemoteSidToColumnOrderMap = new HashMap<String, ArrayList<String>>();

		Iterator fshIterator = fshJobsMapInfo.getIterator();
		while(fshIterator.hasNext()) {
			Map.Entry<String, HashMap<String, ArrayList<CommandNode>> > fshMap = (Map.Entry) fshIterator.next();
			
			for(Map.Entry<String, ArrayList<CommandNode>> entry : fshMap.getValue().entrySet()) {
				if (!fshRemoteSidToColumnOrderMap.containsKey(entry.getKey())) {
					String dataSetName = fshMap.getKey();
					for(FederatedDataSetInfo dataSetInfo : datasetInfoMap.values()) {
						if(dataSetInfo.getDatasetName().equals(dataSetName)) {
							FederatedDataSetInfo fshInfo = datasetInfoMap.get(dataSetInfo.getId());
							if(fshInfo != null) {
								fshRemoteSidToColumnOrderMap.put(entry.getKey(), fshInfo.getColumnOrder());
							}
							
							break;
						}
					}
				}
			}
		}

		return fshRemoteSidToColumnOrderMap;
	}

	/**
	 * Replaces orderInfo with the pipeline order collected from the DFS job.
	 */
	private void runOrderInfoVisitor() {
		CommandNode dfsSearchToRun = dfsJob;
		OrderInfoVisitor orderInfoVisitor = new OrderInfoVisitor();
		// Collect the order information of each search command
		dfsSearchToRun.accept(orderInfoVisitor);
		logger.debug("ORDERINFO ===>"+(String)dfsSearchToRun.accept(new DfsSplFormatter()));

		orderInfo = orderInfoVisitor.getPipelineOrderInfo(); 
	}

	/**
	 * Unlike the other validation steps, this one replaces dfsJob with the node the visitor
	 * returns.
	 */
	private void runSortFieldsValidationVisitor() {
		CommandNode dfsSearchToRun = dfsJob;
		SortFieldsValidationVisitor sortFieldsValidationVisitor = new SortFieldsValidationVisitor();
		dfsJob =(CommandNode) dfsSearchToRun.accept(sortFieldsValidationVisitor);
	}

	/**
	 * Each rdin job yields a set of required fields, and pipelines whose type ordinal is at or
	 * below SP_EVENTS also get the default Splunk fields and "*". Each remote job then receives
	 * its own required fields first, followed by those of the rdin job at the same index. For
	 * example, own fields [a] plus rdin fields [b, a] give [a, b], because the LinkedHashSet keeps
	 * the first position of a duplicate.
	 */
	private void runReqFieldOrderVisitor() {
		// Federated-only searches have no remote jobs to update
		if(this.currentDFSExecutionState == DFSExecutionState.FEDERATED_ONLY) {
			return;
		}
		// RequiredFieldsOrderVisitor updates the internalJobs with correct search string and also rdinFields with correct fields for respective rdin searches 
		// Find required fields for each rdin processor in rdinJobs
		ArrayList<LinkedHashSet<String>> dfsJobReqFieldsList = new ArrayList<LinkedHashSet<String>>(internalJobs.size());
		for(CommandNode rdinSearch : rdinJobs) {
			logger.debug("rdinSearch : "+rdinSearch.toString());
			LinkedHashSet<String> toAddReqFields = new LinkedHashSet<String>();
			RequiredFieldsOrderVisitor reqFieldsOrderVisitor = new RequiredFieldsOrderVisitor();
			rdinSearch.accept(reqFieldsOrderVisitor);
			toAddReqFields = reqFieldsOrderVisitor.getRequiredFields();

			// Raw event pipelines also need the default Splunk fields
			if (rdinSearch.getPipeline().ordinal() <= CommandType.SP_EVENTS.ordinal()) {
				toAddReqFields.addAll(new ArrayList<String>(Arrays.asList(new String[] { "source", "sourcetype", "host", "index",
								"_bkt", "_cd", "_si", "splunk_server", "_linecount", "*"})));

			}
			// Keeps the maximum count across rdin jobs rather than a total.
			if (numberOfRequiredFields < reqFieldsOrderVisitor.getNumberOfRequiredFields()) {
				numberOfRequiredFields = reqFieldsOrderVisitor.getNumberOfRequiredFields();
			}

			logger.debug("Req fields="+Arrays.toString(toAddReqFields.toArray()));
			
			dfsJobReqFieldsList.add(toAddReqFields);
		}

		// Create New Jobs and replace older jobs in loop
		ArrayList<CommandNode> tempJob = new ArrayList<CommandNode>(internalJobs.size());
		for (CommandNode remoteSearch : internalJobs) {
			logger.debug("Remote Search= "+remoteSearch.toString());
			RequiredFieldsOrderVisitor reqFieldsOrderVisitor = new RequiredFieldsOrderVisitor(false);
			remoteSearch.accept(reqFieldsOrderVisitor);
			LinkedHashSet<String> toAddReqFields = new LinkedHashSet<String>();
			toAddReqFields.addAll(reqFieldsOrderVisitor.getRequiredFields());
			// tempJob.size() equals the current loop index, so this pairs remote job i with rdin
			// job i; there must be at least as many rdin entries as remote jobs.
			toAddReqFields.addAll(dfsJobReqFieldsList.get(tempJob.size()));

			logger.debug("Req fields="+Arrays.toString(toAddReqFields.toArray()));
			tempJob.add(updateRemoteSearchWithRequiredFields(remoteSearch, toAddReqFields));
			logger.debug("Added "+tempJob.get(tempJob.size() - 1));
		}
		internalJobs.clear();
		internalJobs = tempJob;
	}

	/**
	 * Wraps each field name with Expression::field in its set order and returns the node that
	 * FieldsMapVisitor produces.
	 */
	private CommandNode updateRemoteSearchWithRequiredFields(CommandNode remoteSearch,
							LinkedHashSet<String> toAddReqFields) {
		return (CommandNode)remoteSearch.accept(new FieldsMapVisitor(toAddReqFields.stream().map(Expression::field).collect(Collectors.toList())));
	}


	/**
	 * Copies the extraction results into the fields. internalJobs is assigned only outside
	 * FEDERATED_ONLY, so it stays null in that state.
	 */
	private void runExtractionPartitionVisitor(CommandNode partitionedQuery, DFSSidGenerator dfsSidGenerator, FSHJobsMapInfo fshJobsMapInfo,  HashMap<String, DFSPhaseFacilitator> inFlightScaledPhaseGenerationMap, boolean  fshSidGeneration) {
		PartitionExtractionVisitor partitioner = new PartitionExtractionVisitor(dfsSidGenerator, inFlightScaledPhaseGenerationMap, fshJobsMapInfo, fshSidGeneration);
		partitionedQuery.accept(partitioner);
		// Populate Phases of DFS search
		this.currentDFSExecutionState = partitioner.getCurrentDFSExecutionState();

		if(this.currentDFSExecutionState != DFSExecutionState.FEDERATED_ONLY) {
			this.internalJobs = partitioner.getSplunkRemoteJobs();
		}
		
		this.rdinJobs = partitioner.getRdinJobs();

		this.dfsJob = partitioner.getDFSJob();
		// An rdin DFS job with no source is wrapped in a NoOpCommand, so later visitors get that
		// node as the root.
		if ((this.dfsJob.getCommandName().equalsIgnoreCase("rdin")) && (this.dfsJob.isSourceEmpty())) {
			NoOpCommand noop = new NoOpCommand(this.dfsJob);
			this.dfsJob = noop;
		}

		this.splunkSHJob = partitioner.getSplunkSHJob();
	}

	
	
	/*
	 * ValidationVisitor takes json tree of query of individual phases/jobs and 
	 * makes sure search command of phase/job has a upstream search/rdin to feed in the data   
	 */
	private void runValidationVisitor() {
		// The constructor argument true is passed as given.
		ValidationVisitor vv = new ValidationVisitor(true);
		
		// UNKNOWN means extraction never set a state, so phase generation fails here.
		if(this.currentDFSExecutionState == DFSExecutionState.UNKNOWN) {
			throw new IllegalStateException("DFS Execution state unknown , query building failed.");
		}
		if(this.currentDFSExecutionState == DFSExecutionState.FEDERATED_ONLY) {
			return;
		}
		assert(this.internalJobs.size() > 0);
		// Only the first remote job is validated, and the short-circuit and start-paused flags
		// come from it alone.
		this.internalJobs.get(0).accept(vv);
		this.shouldShortCircuit = vv.getShouldShortCircuit();
		this.startPaused = vv.isStartPaused();
	}
	
	
	/*
	 * It add splunk job partition command to partitionQuery root 
	 */
	private CommandNode appendJobPartition(CommandNode partitionedQuery, JobStatus toState) {
		logger.debug("Desired State="+toState.toString());
		if(JobStatus.SPLUNK_SH_STATE == toState) {
			throw new DFSException(logger, "This search cannot run because it contains unsupported command.");
		}

		JobPartitionerCommand jobPartitionerCommand = new JobPartitionerCommand(partitionedQuery, toState.toString());
		logger.debug("After append="+jobPartitionerCommand.accept(formatter));
		return jobPartitionerCommand;
	}

	/*
	 * Find last JobPartition attribute to a given query.
	 * We need to find last jobstatus of a jobPartition.
	 * If it is Generating/SHSearch then we need to append a jobPartition dfs/splunk 
	 */
	JobStatus getLastPartitionStatus(CommandNode partitionedQuery) {
		CommandNode itrNode = partitionedQuery;
		JobStatus jobStatus = JobStatus.UNDEFINED_STATE;
		if(itrNode.getCommandName().equalsIgnoreCase("jobpartition")) {
			// JobStatus.valueOf throws IllegalArgumentException if the stored name is not an enum
			// constant.
			return JobStatus.valueOf(((JobPartitionerCommand)itrNode).getJobPartitionName());
		}
		while(itrNode != null) {
			List<CommandNode> sourceNodes = itrNode.getSources();
			if(sourceNodes.size() >= 1) {
				itrNode = sourceNodes.get(0);
				if(itrNode.getCommandName().equalsIgnoreCase("jobpartition")) {
					return JobStatus.valueOf(((JobPartitionerCommand)itrNode).getJobPartitionName());
				}
			} else {
				itrNode = null;
			}
		}
		return jobStatus;
	}

	/**
	 * Every remote job must have an RdOutCommand at its root, and each one is rebuilt with the
	 * given host and port list. Because the replacement happens only after the loop, a failing job
	 * leaves internalJobs unchanged. This needs non-null internalJobs, so it does not apply to
	 * FEDERATED_ONLY searches.
	 */
	public void updateRDoutWithListeners(List<HostPort> remoteSearchHPList) {
		// ArrayList to hold the modifed rdout command nodes for each internal job
		ArrayList<CommandNode> tempList = new ArrayList<CommandNode>();

		for(int i = 0; i < internalJobs.size(); i++) {
			CommandNode itr = internalJobs.get(i);
			RdOutCommand currentRdout = null;
			if(itr instanceof RdOutCommand) {
				currentRdout = (RdOutCommand)itr;
			} else {
				throw new IllegalStateException("Remote search should start a rdout processor, actual state:"+itr.accept(new DfsSplFormatter()));
			}
			logger.debug("Updating search="+itr.accept(new DfsSplFormatter()));
			// The node returned by setSource is kept, rather than assuming the rdout was changed
			// in place.
			CommandNode updatedRdout = currentRdout.setSource(currentRdout.getSource(), remoteSearchHPList);
			// Add new rdout command nodes to arraylist
			tempList.add(updatedRdout);
		}

		// Replace the internal jobs with the updated rdout command nodes
		internalJobs.clear();
		internalJobs = tempList;
	}
	
	/**
	 * Indexes the current remote job list, in the same order as getRemoteSearchJobs.
	 */
	public CommandNode getRdOutCommand(int idx) {
		return internalJobs.get(idx);
	}

	/**
	 * Builds {"fshScaledInfo": {...}}. The remote sids, remote searches and parallelism
	 * restrictions come from the arguments, while column order, order info and the original search
	 * come from this object. The meta flags are constants, and sample ratio and start and end
	 * times come from the cached search result, with "0" as the default time.
	 */
	public JSONObject getResponseForScaledFSH(SearchResult cachedSRI , JSONArray remoteSearchList, JSONArray fshSidList,
			JSONArray remoteSearchParallelismRestrictions, int maxFSHRemotePipeline, long maxFSHSriCntr) {
		JSONObject obj = new JSONObject();
		JSONObject dfsObject = new JSONObject();
		
		JSONArray sidList = new JSONArray();
		for(String sid : dfsSidGenerator.getFSHRemoteSidList()) {
			sidList.put(sid);
		}

		dfsObject.put("remoteSID", fshSidList);

		JSONArray columnOrder = new JSONArray();
		for(String coOrder: getColumnOrder()) {
			columnOrder.put(coOrder);
		}

		dfsObject.put("columnOrder", columnOrder);
		dfsObject.put("original_search", searchQuery.accept(formatter));
		dfsObject.put("remoteSearches", remoteSearchList);
		dfsObject.put("scaled_fsh_max_remote_pipeline", maxFSHRemotePipeline);
		dfsObject.put("scaled_fsh_max_sri_cntr", maxFSHSriCntr);
		
		// Each order entry becomes an object holding its field and its ascending flag.
		JSONArray orderArray = new JSONArray();
		for(CommandOrderInfo coInfo : getOrderForSearchPhases()) {
			JSONObject object6 = new JSONObject();
		
			object6.put("field", coInfo.getOrderField());
			object6.put("ASC", coInfo.getAscending());
			
			orderArray.put(object6);

		}
		
		dfsObject.put("orderInfo", orderArray);
		
		JSONObject meta = new JSONObject();
		
		meta.put("isStartPaused", false);
		meta.put("allowRemoteTimeLine", false);
		meta.put("shouldShortCircuit", false);
		meta.put("isPrevPhaseOrdered", true);
		meta.put("remoteLogDownloadMode", true);
		meta.put("timeCursored", false);
		
		meta.put("sampleRatio", cachedSRI.getDataMap().get("sample_ratio"));
		
		meta.put("remoteParallelismRestrictions", remoteSearchParallelismRestrictions);
		meta.put("startTime", Utils.getFSHTimeStamp(cachedSRI, ComputeEngineConstants.SRI_START_TIME, "0"));
		meta.put("endTime", Utils.getFSHTimeStamp(cachedSRI, ComputeEngineConstants.SRI_END_TIME, "0"));
		
		dfsObject.put("metaInfo", meta);
		
		obj.put("fshScaledInfo", dfsObject);
		
		return obj;
	}

	/**
	 * Replaces dfsJob with the node produced by ScaleFederationUpdateVisitor, using the in-flight
	 * map of scaled facilitators.
	 */
	public void updateWithScaledExecutions(HashMap<String, DFSPhaseFacilitator> inFlightScaledPhaseGenerationMap) {
		CommandNode dfsSearchToRun = dfsJob;
		ScaleFederationUpdateVisitor scaleFederationUpdateVisitor  = new  ScaleFederationUpdateVisitor(inFlightScaledPhaseGenerationMap);
		dfsJob = (CommandNode)dfsSearchToRun.accept(scaleFederationUpdateVisitor);
	}
	

	/**
	 * Reads dfsJob, so it must run after extraction. The check runs only during FSH sid generation
	 * for searches that are not head N, and throws UnsupportedOperationException when the visitor
	 * reports the DFS job as invalid.
	 */
	public void validateDFSSearch(boolean fshSidGeneration) {
		// Only validated during FSH sid generation when the search is not a head N search
		if(fshSidGeneration && !headN) {
			DFSSearchValidationVisitor visitor = new DFSSearchValidationVisitor();
			dfsJob.accept(visitor);
			
			if(!visitor.isValid()) {
				throw new UnsupportedOperationException("DFS currently supports only transforming searches.");
			}
		}
	}
}
