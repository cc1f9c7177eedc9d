/*
 * Prepares federated (FSH) datasets for execution by contacting each remote deployment once, as
 * one record per deployment. Three transforms run in order on a distributed dataset. The first
 * opens a connection. The second checks the remote version and expands each dataset's search to an
 * AST. The third asks the remote side for event-count estimates. Between the second and third, the
 * driver analyses each deployment's ASTs on a separate thread. That analysis validates the search,
 * picks an estimator and chooses scaled or regular execution. Its results are written into the
 * caller's maps, and the third transform reads them from a shared deployment-to-datasets map.
 */
package com.splunk.df.search;

import com.splunk.commons.ast.JsonParser;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.RdOutCommand;
import com.splunk.df.ast.DfsJsonParser;
import com.splunk.df.search.compute.ComputeEngineConstants;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.Mapper;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.SplunkSearchEndpoint;
import com.splunk.df.search.compute.transformers.FieldExtractor;
import com.splunk.df.util.DFSException;
import com.splunk.df.util.DFSLogger;
import com.splunk.df.util.Utils;
import com.splunk.df.visitors.ColumnOrderVisitor;
import com.splunk.df.visitors.CursoredSearchVisitor;
import com.splunk.df.visitors.DfsSplFormatter;
import com.splunk.df.visitors.GeneratingSearchVisitor;
import com.splunk.df.visitors.HeadNVisitor;
import com.splunk.df.visitors.RemoteSearchSupportVisitor;
import com.splunk.df.visitors.RequiredFieldsOrderVisitor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Serializable because the anonymous mappers and runnables created inside it may capture this
 * instance when the compute engine ships them.
 */
public class FSHMetaPhaseExecutor implements Serializable, DFSSearchConstants {

  static final Logger logger = DFSLogger.getLogger(FSHMetaPhaseExecutor.class);

  /**
   * Set to true from a worker thread when any dataset takes the scaled path; read through
   * checkIfScaledExecution once executeDistributedMetaPhase has returned.
   */
  private boolean hasScaledExecution = false;
  
  /**
   * Constant estimate used for datasets whose generating commands carry no predicates, and for
   * every dataset when the summed estimate is zero.
   */
  private static final long GENERATING_CMD_CONST_ESTIMATE = 1000L;	

  public FSHMetaPhaseExecutor(){
	  this.hasScaledExecution = false;
  }

	/**
	 * Reflects only the most recent executeDistributedMetaPhase run on this instance, since
	 * nothing resets the flag after construction.
	 */
	public boolean checkIfScaledExecution() {
		return hasScaledExecution;
	}

	/**
	 * Mutates datasetInfoMap, deploymentInfoMap and inFlightScaledPhaseGenerationMap in place with
	 * versions, expanded searches, estimators, field counts and column orders. Returns the cached
	 * connection dataset, with one record per deployment holding the deployment, its search
	 * endpoint and its connection id. Throws DFSException for an unsupported dataset, or a wrapped
	 * RuntimeException when a remote call fails.
	 */
	public DistributedDataset executeDistributedMetaPhase(DistributedDataset root,
			HashMap<Integer, FederatedDataSetInfo> datasetInfoMap,
			HashMap<String, FederatedDeploymentInfo> deploymentInfoMap,
			HashMap<String, DFSPhaseFacilitator> inFlightScaledPhaseGenerationMap,
			long fshMetaPhaseExecTimeout,
			DFCParams dfcParams) throws Exception {
		
		List<SearchResult> metaPlaceHolders = getMetaPlaceHolders(deploymentInfoMap);
		// One placeholder record per deployment, and as many partitions as records, so each
		// deployment is handled by its own mapper call.
		DistributedDataset metaPhaseExecutorDD = root.resetSearchResults(metaPlaceHolders, metaPlaceHolders.size());
		
		metaPhaseExecutorDD = metaPhaseExecutorDD.transform(
				new Mapper() {

					@Override
					public SearchResult map(SearchResult sr) {
						// The deployment object was placed in the record by getMetaPlaceHolders.
						FederatedDeploymentInfo dInfo = (FederatedDeploymentInfo) sr.getFieldValue(ComputeEngineConstants.FSH_DEPLOYMENT);
						SplunkSearchEndpoint sse = new SplunkSearchEndpoint(dInfo.getIP(), (int) dInfo.getPort(),
								dInfo.getServiceAccount(), dInfo.getPassword(), dInfo.getApp());
						// The returned id is what later mappers pass to FSHSplunkConnectionHandler
						// for version, AST and estimate calls.
						String connectionId = FSHSplunkConnectionHandler.getNewConnection(sse, fshMetaPhaseExecTimeout);
					
						SearchResult.FieldMeta[] fields = {ComputeEngineConstants.FSH_DEPLOYMENT,
								ComputeEngineConstants.SPLUNK_SEARCH_HEAD, ComputeEngineConstants.FSH_CONNECTION_ID};
						Object[] vals = {dInfo, sse, connectionId};
								
						SearchResult updatedSR = SearchResultFactory.getInstance().createSearchResult(fields, vals);
						return updatedSR;
					}

					@Override
					public boolean repartition() {
						return false;
					}

					@Override
					public FieldExtractor.ExtractionHint fieldExtractionHint() {
						return null;
					}

					@Override
					public String desc() {
						return "fshMetaPhaseExecutorProcessing";
					}
	    	
				});
		
		// Cached because the version/AST transform, the estimation transform and the caller all
		// build on these records and their connection ids.
		metaPhaseExecutorDD = metaPhaseExecutorDD.cacheMem();
		
		DistributedDataset metaPhaseVersionASTExecutorDD = metaPhaseExecutorDD.transform(
				new Mapper() {

					@Override
					public SearchResult map(SearchResult sr) {
						// Reads the deployment and connection id written by the first mapper; the
						// connection is reused, not reopened.
						FederatedDeploymentInfo dInfo = (FederatedDeploymentInfo) sr.getFieldValue(ComputeEngineConstants.FSH_DEPLOYMENT);
						String connectionId = (String) sr.getFieldValue(ComputeEngineConstants.FSH_CONNECTION_ID);
						ArrayList<FederatedDataSetInfo> updatedDatasetInfo = new ArrayList<FederatedDataSetInfo>();

						try {
							SplunkReleaseVersion currentSplunkVersion = new SplunkReleaseVersion(
									FSHSplunkConnectionHandler.getVersion(connectionId));
							logger.info(String.format("Deployment %s has Splunk Version: %s",
									dInfo.getDeploymentName(), currentSplunkVersion.toString()));
							// FSH requires at least the IVORY release on the
							// remote deployment.
							if (currentSplunkVersion.compareTo(SplunkReleaseVersion.IVORY) < 0) {
								// Thrown as IllegalArgumentException so the catch below rethrows
								// it unchanged rather than wrapping it as a generic failure.
								throw new IllegalArgumentException(String.format(
										"DFS FSH does not support Splunk version=%s for the remote deployment",
										currentSplunkVersion.toString()));
							}
							dInfo.setDeploymentVersion(currentSplunkVersion);

							// Deployment names are compared case-insensitively, so a dataset
							// tagged "Prod" belongs to deployment "prod".
							for (FederatedDataSetInfo dataSetInfo : datasetInfoMap.values()) {
								if (!dataSetInfo.getDeploymentName().equalsIgnoreCase(dInfo.getDeploymentName()))
									continue;

								// The remote search head expands the dataset's search and returns
								// it as an AST JSON string, which the driver threads parse later.
								String searchAstString = FSHSplunkConnectionHandler.getAST(connectionId,
										dataSetInfo.getSearch());
								logger.info("The expanded search ==>" + searchAstString);
								dataSetInfo.setSearchExpanedToAST(searchAstString);
								logger.info("In workers datasetInfo -->" + dataSetInfo.toString());
								updatedDatasetInfo.add(dataSetInfo);

							}
						} catch (IllegalArgumentException e) {
							throw e;
						} catch (Throwable t) {
							// Any other failure, checked or not, is wrapped so Mapper.map can
							// throw it without declaring it.
							throw new RuntimeException(String.format(
									"Failure during FSH metaphase execution (AST expansion stage), details=%s",
									t.toString()));
						}

						// The output record keeps the connection id beside the per-deployment
						// dataset list.
						SearchResult.FieldMeta[] fields = { ComputeEngineConstants.FSH_DEPLOYMENT,
								ComputeEngineConstants.FSH_DATASET_LIST, ComputeEngineConstants.FSH_CONNECTION_ID };
						FederatedDataSetInfoList fdInfoList = new FederatedDataSetInfoList(updatedDatasetInfo);
						Object[] vals = { dInfo, fdInfoList, connectionId };

						SearchResult updatedSR = SearchResultFactory.getInstance().createSearchResult(fields, vals);
						return updatedSR;
					}

					@Override
					public boolean repartition() {
						return false;
					}

					@Override
					public FieldExtractor.ExtractionHint fieldExtractionHint() {
						return null;
					}

					@Override
					public String desc() {
						return "fshMetaPhaseExecutorProcessing";
					}

				});

		Iterator<SearchResult> versionASTResultsItr = metaPhaseVersionASTExecutorDD.retrieve();
		
		ArrayList<Thread> metaPhaseExecutorThreadList = new ArrayList<Thread>();
		final HashMap<String,ArrayList<FederatedDataSetInfo>> deploymentTodataSet = new HashMap<String ,ArrayList<FederatedDataSetInfo>>();
		while(versionASTResultsItr.hasNext()){
			final SearchResult sr = versionASTResultsItr.next();
			final FederatedDeploymentInfo dInfo = (FederatedDeploymentInfo) sr.getFieldValue(ComputeEngineConstants.FSH_DEPLOYMENT);
			// Writes the detected version onto the caller's deploymentInfoMap entry; a deployment
			// name missing from that map would throw NullPointerException here.
			deploymentInfoMap.get(dInfo.getDeploymentName()).setDeploymentVersion(dInfo.getDeploymentVersion());
			
    	 	FederatedDataSetInfoList federatedDataSetInfoList = (FederatedDataSetInfoList)sr.getDataMap().get(ComputeEngineConstants.FSH_DATASET_LIST);
    	 	final ArrayList<FederatedDataSetInfo> dataSetInfoArrayList = federatedDataSetInfoList.getDataSetInfoArrayList();
    		// One-element array so the anonymous runnable can write to it; the empty string means
    		// no error, and the first failure ends that deployment's loop.
    		final String[] error = { "" };
    	 	
			// One analysis thread per deployment record, covering every dataset of that deployment
			// in order.
			Thread metaPhaseParallelizer = new Thread(new DFCRunnable(){
				@Override
    	 		protected void runInternal() throws Exception{
					try {
					for(int i=0;i<dataSetInfoArrayList.size();i++){
					
					logger.info(String.format("The dataset Info=%s", dataSetInfoArrayList.get(i).toString()));
		
					JSONObject jsonObject = new JSONObject(dataSetInfoArrayList.get(i).getSearchExpandToAST());
					logger.info(String.format("The expanded search in AST is %s.", jsonObject.toString()));
					// The cast keeps the generic JsonParser type for the parse call below.
					JsonParser jsonParser = (JsonParser) new DfsJsonParser(true, false);
					CommandNode fshCommandNode;
					try {
						// An AST the DFS parser cannot handle marks the dataset unsupported and
						// stops this deployment's analysis.
						fshCommandNode = (CommandNode) jsonParser.parse(jsonObject);
					} catch (Exception e) {
						/*
						 * We are not supporting this scenario
						 */
						error[0] = String.format(
    							"FSH remote dataset='%s' with search=%s is not supported in federated execution of DFS.",
    							dataSetInfoArrayList.get(i).getDatasetName(),
    							dataSetInfoArrayList.get(i).getSearch());
						return;
					}
					
					RemoteSearchSupportVisitor remoteSearchSupportVisitor = new RemoteSearchSupportVisitor(dfcParams);
			        fshCommandNode.accept(remoteSearchSupportVisitor);
			        // The visitor decides from the AST and dfcParams whether the remote search can
			        // run federated; if not, the rest of the datasets are skipped.
			        if (!remoteSearchSupportVisitor.isFSHSupported()){
			        	error[0] = String.format(
    							"FSH remote dataset='%s' with search=%s is not supported in federated execution of DFS.",
    							dataSetInfoArrayList.get(i).getDatasetName(),
    							dataSetInfoArrayList.get(i).getSearch());
			        	return;
			        }
			        
			        DfsSplFormatter splFormatter = new DfsSplFormatter();
			        dataSetInfoArrayList.get(i).setExpandedSearch((String) fshCommandNode.accept(splFormatter));
			        // The same expanded SPL goes on both the list entry and the caller's
			        // datasetInfoMap entry, looked up by dataset id.
			        datasetInfoMap.get(dataSetInfoArrayList.get(i).getId()).setExpandedSearch((String) fshCommandNode.accept(splFormatter));
			        SplunkReleaseVersion deploymentVersion = dInfo.getDeploymentVersion();
			        
			        int headN = dataSetInfoArrayList.get(i).getHeadN();
			        // With a head limit the AST is rewritten to fetch only the first headN events,
			        // and the estimate is that constant. For example, headN 100 gives an estimate
			        // of 100, and the transforming-search and predicate checks are skipped.
			        if (headN > 0 ){
			        	HeadNVisitor samplingVisitor = new HeadNVisitor(headN);
			        	CommandNode newfshCommandNode = (CommandNode) fshCommandNode.accept(samplingVisitor);
			        	fshCommandNode = newfshCommandNode;
			        	dataSetInfoArrayList.get(i).setEstimateCounter(EstimateCountFactory.constEstimate(headN));
			        	dataSetInfoArrayList.get(i).setHeadNSearch((String) fshCommandNode.accept(splFormatter));
			        	datasetInfoMap.get(dataSetInfoArrayList.get(i).getId()).setHeadNSearch((String) fshCommandNode.accept(splFormatter));
			        }
			        else {
						// Only transforming searches are supported for remote deployments.
						CursoredSearchVisitor cursoredSearchVisitor = new CursoredSearchVisitor();
						fshCommandNode.accept(cursoredSearchVisitor);
						// A cursored (non-transforming) search is rejected when no head limit
						// applies.
						if (cursoredSearchVisitor.isCursored()) {
							error[0] = String.format(
									"FSH remote search='%s' is not a transforming search. DFS only supports transforming searches currently for remote deployments.",
									fshCommandNode.accept(splFormatter));
							return; 
						}

						/*
						 * We go to DFS for querying the event count. If a
						 * query is not making into DFS world that does not
						 * have a index and a predicate generating command we
						 * bail out. If any dataset doesn't have a index and
						 * predicate generate command in them, the
						 * use of "tstats" becomes invalid.
						 */
						GeneratingSearchVisitor detectIndexForEstimation = new GeneratingSearchVisitor();
						fshCommandNode.accept(detectIndexForEstimation);
						StringBuilder estimationQueryBuilder = new StringBuilder();
						int numberOfPredicates = detectIndexForEstimation.getPredicates().size();
						// An estimate needs either predicates for tstats or generating commands
						// without predicates; with neither, the dataset fails.
						if(numberOfPredicates == 0 && !detectIndexForEstimation.hasNonPredicateGeneratingCommands()){
							error[0] = String.format("FSH dataset =%s failed to generate the estimation query",
                                dataSetInfoArrayList.get(i).getDatasetName());
							return;
						}
						EstimateCounter estimateCounter;
						if( numberOfPredicates > 0){
							// from IVORY up to (not including) KIMONO only a single predicate is supported.
							if (deploymentVersion.compareTo(SplunkReleaseVersion.IVORY) >= 0 &&
									deploymentVersion.compareTo(SplunkReleaseVersion.KIMONO) < 0		){
								// For example, a deployment between IVORY and KIMONO with two
								// predicates fails, while KIMONO or later accepts both.
								if (numberOfPredicates > 1){
									error[0] = String.format("FSH dataset=%s is not supported for Splunk version=%s.",
											dataSetInfoArrayList.get(i).getDatasetName(), dInfo.getDeploymentVersion().toString());
									return;
								}
							}
							estimateCounter = EstimateCountFactory.tstatsEstimate(
											detectIndexForEstimation.getPredicates(), deploymentVersion);
						}
						else{
							// With no predicates, the check above guarantees non-predicate
							// generating commands exist, so the fixed constant of 1000 is used.
							assert detectIndexForEstimation.hasNonPredicateGeneratingCommands();
							// cannot make any assumptions.
							estimateCounter = EstimateCountFactory.constEstimate(GENERATING_CMD_CONST_ESTIMATE);
						}
						// Only the estimator is stored here; the actual count is fetched remotely
						// in the estimation transform.
						dataSetInfoArrayList.get(i).setEstimateCounter(estimateCounter);
						datasetInfoMap.get(dataSetInfoArrayList.get(i).getId()).setEstimateCounter(estimateCounter);
						logger.info(String.format("For Dataset %s the estimation search %s",
									dataSetInfoArrayList.get(i).getDatasetName(), estimateCounter.toString()));
			        }
			                
			        // The scaled path needs at least QUAKE and an execution type other than SH;
			        // otherwise the regular path runs.
			        if (deploymentVersion.compareTo(SplunkReleaseVersion.QUAKE) >= 0 &&
			        		!dInfo.getExecutionType().equals(FSHSplunkExecutionType.SH)){
			        // execute meta phase.
			        logger.info("Scaled FSH execution query building in progress.");
			        DFSPhaseFacilitator fshPhaseFacilitator = new DFSPhaseFacilitator(fshCommandNode);
					fshPhaseFacilitator.setHeadN(headN > 0);
					FSHJobsMapInfo fshJobsMapInfo = new FSHJobsMapInfo(); // this may
															// not be needed but
															// we do it anyways.
					fshPhaseFacilitator.generatePhases(fshJobsMapInfo, true);
					
					if ( fshPhaseFacilitator.isInErrorState() ){
						error[0] = String.format("FSH Dataset=%s failed=%s",dataSetInfoArrayList.get(i).getDatasetName(), fshPhaseFacilitator.getErrorMessage() );
						return ;
					}
					
					assert ( fshJobsMapInfo.isEmpty() ); // FSH does not produce jobs map info in this case.
					// Keyed by dataset name, so two datasets with the same name replace each
					// other's facilitator.
					inFlightScaledPhaseGenerationMap.put(dataSetInfoArrayList.get(i).getDatasetName(), fshPhaseFacilitator);
					int numberOfRemoteSearches = fshPhaseFacilitator.getNumberOfRemoteSearches();
					
					int numFields = 0;
					
					logger.info(String.format("The number of remote searches=%d for dataset=%s" , numberOfRemoteSearches, dataSetInfoArrayList.get(i).getDatasetName()));
					
					// The field count is the most partition keys across the remote searches. For
					// example, three searches with 2, 4 and 1 keys give 4, and zero searches leave
					// 0.
					for(int cntr=0; cntr<numberOfRemoteSearches; cntr++){
						numFields = Math.max(numFields, Utils.getPartitionKeys((RdOutCommand) 
								fshPhaseFacilitator.getRdOutCommand(cntr)).size());
					}
					datasetInfoMap.get(dataSetInfoArrayList.get(i).getId()).setNumFields(numFields);
					
					ColumnOrderVisitor columnOrderVisitor = new ColumnOrderVisitor();
					fshCommandNode.accept(columnOrderVisitor);
					datasetInfoMap.get(dataSetInfoArrayList.get(i).getId()).setColumnOrder(columnOrderVisitor.getColumnOrder());
					
					// Written from this worker thread and read by the caller through
					// checkIfScaledExecution.
					hasScaledExecution = true;
		        } else {
		        logger.info("Regular FSH execution in progress.");
			    RequiredFieldsOrderVisitor requiredFieldsOrderVisitor = new RequiredFieldsOrderVisitor(false);
				fshCommandNode.accept(requiredFieldsOrderVisitor);
				// In the regular path the field count comes from the required fields and is stored
				// on both the list entry and the map entry.
				dataSetInfoArrayList.get(i).setNumFields( requiredFieldsOrderVisitor.getNumberOfRequiredFields());
				datasetInfoMap.get(dataSetInfoArrayList.get(i).getId()).setNumFields( requiredFieldsOrderVisitor.getNumberOfRequiredFields());
					
				ColumnOrderVisitor columnOrderVisitor = new ColumnOrderVisitor();
				fshCommandNode.accept(columnOrderVisitor);
				datasetInfoMap.get(dataSetInfoArrayList.get(i).getId()).setColumnOrder(columnOrderVisitor.getColumnOrder());
		        	
		     }
			}	
					// Reached only if every dataset of the deployment passed; an early return
					// leaves the deployment out of the map, and the error then aborts the run.
					deploymentTodataSet.put(dInfo.getDeploymentName(),dataSetInfoArrayList);
					} catch (Throwable t) {
						// Any other throwable becomes the deployment's error message, which the
						// driver turns into a DFSException after join.
						error[0] = String.format("FSH meta phase analysis failed for deployment=%s, details=%s",
								dInfo.getDeploymentName(), t.toString());
					}
    	 }
			});
			metaPhaseExecutorThreadList.add(metaPhaseParallelizer);
			metaPhaseParallelizer.start();
			
			// The join runs inside the record loop, so each deployment's thread has finished and
			// its error is checked before the next record is read.
			for(Thread metaPhaseThread: metaPhaseExecutorThreadList){
					metaPhaseThread.join();
			}
			if (!error[0].isEmpty())
				throw new DFSException(error[0]);
			
		}
    	
		//Lets fetch the estimation count now		
		DistributedDataset metaPhaseEstimationExecutor = metaPhaseExecutorDD.transform(
				new Mapper() {

					@Override
					public SearchResult map(SearchResult sr) {
						// Only deployments that finished analysis appear in deploymentTodataSet.
						// Every dataset of this deployment is queried through its estimator on the
						// cached connection.
						FederatedDeploymentInfo dInfo = (FederatedDeploymentInfo) sr.getFieldValue(ComputeEngineConstants.FSH_DEPLOYMENT);
						String connectionId = (String) sr.getFieldValue(ComputeEngineConstants.FSH_CONNECTION_ID);
						ArrayList<FederatedDataSetInfo> updatedDatasetInfo = new ArrayList<FederatedDataSetInfo>();
						try {
							/* Query event Count for each dataset to get the
							 * estimation
							 */
							
							for(Map.Entry<String, ArrayList<FederatedDataSetInfo>> entry : deploymentTodataSet.entrySet()){
								// Case-insensitive match, as in the AST stage.
								if(!entry.getKey().equalsIgnoreCase(dInfo.getDeploymentName()))
									continue;
							for(int i=0;i<entry.getValue().size();i++){
							// For a constant estimator this returns its constant; for tstats it
							// runs a query over the given connection.
							long estimatedCount = entry.getValue().get(i).getEstimateCounter().getEstimatedCount(connectionId);
							entry.getValue().get(i).setEstimatedEventCount(estimatedCount);
							logger.info(String.format("For Dataset %s the estimation Count is %d", entry.getValue().get(i).getDatasetName(),
									 entry.getValue().get(i).getEstimatedEventCount() ));
							updatedDatasetInfo.add(entry.getValue().get(i));
						}
						}
					
				} catch (Throwable t) {
					// Wrapping lets the checked failures of the estimation call escape Mapper.map.
					throw new RuntimeException(String.format(
							"Failure during FSH metaphase execution (event count estimation stage), details=%s",
							t.toString()));
				}

						// The connection id is not carried forward; the caller gets it from the
						// returned connection dataset.
						SearchResult.FieldMeta[] fields = { ComputeEngineConstants.FSH_DEPLOYMENT, ComputeEngineConstants.FSH_DATASET_LIST};
						FederatedDataSetInfoList fdInfoList = new FederatedDataSetInfoList(updatedDatasetInfo);
						Object[] vals = { dInfo, fdInfoList};

						SearchResult updatedSR = SearchResultFactory.getInstance().createSearchResult(fields, vals);
						return updatedSR;
					}

					@Override
					public boolean repartition() {
						return false;
					}

					@Override
					public FieldExtractor.ExtractionHint fieldExtractionHint() {
						return null;
					}

					@Override
					public String desc() {
						return "fshMetaPhaseExecutorProcessing";
					}

				});
		
		logger.info("Estimation Done");
		
		// Reading the results drives the estimation transform; the totals are summed on the
		// driver.
		Iterator<SearchResult> srItr = metaPhaseEstimationExecutor.retrieve();
		long eventCount = 0;
		while(srItr.hasNext()){
			SearchResult sr = srItr.next();
			// Empty records carry no deployment or dataset list and are skipped.
			if(sr.isEmpty()) continue;
			FederatedDeploymentInfo dInfo = (FederatedDeploymentInfo) sr.getDataMap().get(ComputeEngineConstants.FSH_DEPLOYMENT);
			FederatedDataSetInfoList federatedDataSetInfoList = (FederatedDataSetInfoList)sr.getDataMap().get(ComputeEngineConstants.FSH_DATASET_LIST);
			ArrayList<FederatedDataSetInfo> dataSetInfos = federatedDataSetInfoList.getDataSetInfoArrayList();
			for(int i=0; i< dataSetInfos.size(); i++){
				eventCount += dataSetInfos.get(i).getEstimatedEventCount();
				// Copies each remote estimate back to the caller's datasetInfoMap entry by id.
				datasetInfoMap.get(dataSetInfos.get(i).getId()).setEstimatedEventCount(dataSetInfos.get(i).getEstimatedEventCount());
			}
			
		}
		// If every estimate sums to zero, each dataset gets the constant 1000 and numFields 1,
		// replacing the field counts set during analysis.
		if(eventCount == 0){
			for(Map.Entry<Integer, FederatedDataSetInfo> entry : datasetInfoMap.entrySet()){
				entry.getValue().setEstimatedEventCount(GENERATING_CMD_CONST_ESTIMATE);
				entry.getValue().setNumFields(1);
			}
		}
		
	    // The connection dataset is returned, not the estimation one, so the caller keeps the open
	    // connection ids.
	    return metaPhaseExecutorDD;
	}
	
	/**
	 * Builds one single-field record per deployment, holding only the deployment info, in the
	 * map's iteration order. An empty map gives an empty list.
	 */
	private List<SearchResult> getMetaPlaceHolders(HashMap<String, FederatedDeploymentInfo> deploymentInfoMap) {

		List<SearchResult> metaPlaceHolder = new ArrayList<SearchResult>();
		SearchResult.FieldMeta[] fields = { ComputeEngineConstants.FSH_DEPLOYMENT};
		for (FederatedDeploymentInfo deplyInfo : deploymentInfoMap.values()) {
			Object[] vals = { deplyInfo };
			metaPlaceHolder.add(SearchResultFactory.getInstance().createSearchResult(fields, vals));
		}

		return metaPlaceHolder;

	}

	}
