/*
 * Triggers remote federated searches for each deployment record of a distributed dataset and
 * collects how many remote peers feed each search id. executeFSHTrigger flattens the target
 * HostPort list into a string and passes an anonymous Mapper to transform. It then drains
 * retrieve() and merges the sid-to-peer map that each record produced. Inside map, every dataset
 * whose deployment name matches the record's deployment is paired with the jobs-info entries of
 * the same dataset name. The execution type is chosen from the remote version and the deployment
 * setting. A FSHSplunkConnectionHandler call starts each remote job, and FSHSearchResultShuffler
 * takes over its results.
 */
package com.splunk.df.search;

import com.splunk.Job;
import com.splunk.commons.search.HostPort;
import com.splunk.df.search.compute.ComputeEngineConstants;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.Mapper;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.SplunkSearchEndpoint;
import com.splunk.df.search.compute.sdk.Pair;
import com.splunk.df.search.compute.transformers.FieldExtractor;
import com.splunk.df.util.DFSLogger;
import com.splunk.df.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class FSHTriggerDDFactory implements DFSSearchConstants {

    static final Logger logger = DFSLogger.getLogger(FSHTriggerDDFactory.class);

    /**
     * Returns remote search id mapped to peer count. Sids started in SH, SH_SHUFFLE or
     * SH_SHUFFLE_FROM_QUAKE mode count 1, and FABRIC uses the count from triggerScaledQuery.
     * Per-record maps are merged with putAll, so a sid that appears in two records keeps the count
     * from the later one. Any failure inside a record's trigger loop is rethrown as a
     * RuntimeException that carries only t.toString(), with no chained cause.
     */
    public static HashMap<String, Integer> executeFSHTrigger (DistributedDataset fshTriggerDD,
                                                              final HashMap<Integer, FederatedDataSetInfo> dataSetInfoMap,
                                                              final FSHSerializableJobsInfo fshSerializableJobsInfo,
                                                              final List<HostPort> toIPList,
                                                              final String originalUser,
                                                              final SearchResult sri,
                                                              final long dfsRemoteSearchTimeout) {
        // We use ',' to separate out HostPort since we use ':' while storing in HostPort.
        // We use ',' to separate different HP entries, since host names may contain '-'.
        StringBuilder sb = new StringBuilder();
        // Each entry is followed by ',', e.g. hosts a:1 and b:2 give "a:1,b:2,"; split drops the
        // trailing empty piece.
        for (HostPort hp : toIPList) {
            sb.append(String.format("%s,", hp.toString()));
        }
        // Flattened to a string so the mapper closure carries only a String; a host containing
        // ':' would break the parse below.
        final String hpListString = sb.toString();
        // Get the uiStart and uiEnd time - these are passed to the triggered remote queries.
        final String uiStartTime = Utils.getFSHTimeStamp(sri, ComputeEngineConstants.SRI_START_TIME, "0").toString();
        final String uiEndTime = Utils.getFSHTimeStamp(sri, ComputeEngineConstants.SRI_END_TIME, "0").toString();

        // The mapper runs once per SearchResult record of fshTriggerDD and captures only final
        // locals. Each call either throws or returns exactly one record that holds that record's
        // sid-to-peer map.
        DistributedDataset fshTriggerExecutor = fshTriggerDD.transform(new Mapper() {
            @Override
            public SearchResult map(SearchResult sr) {
                // Get the deployment info to check the deployment type.
                FederatedDeploymentInfo dInfo = (FederatedDeploymentInfo) sr.getFieldValue(ComputeEngineConstants.FSH_DEPLOYMENT);
                String connectionId = (String) sr.getFieldValue(ComputeEngineConstants.FSH_CONNECTION_ID);
                final SplunkSearchEndpoint sse = (SplunkSearchEndpoint) sr.getFieldValue(ComputeEngineConstants.SPLUNK_SEARCH_HEAD);

                // Parse hpListString.
                String[] hpList = hpListString.split(",");
                ArrayList<HostPort> toSendIPList = new ArrayList<>();
                for(int j = 0; j < hpList.length; j++)
                {
                    // Each piece is "host:port", so "a:1" gives host a and port 1. This parse is
                    // also outside the try block. An empty host list leaves a single empty piece
                    // with no port part, and reading hp[1] then throws
                    // ArrayIndexOutOfBoundsException.
                    String[] hp = hpList[j].split(":");
                    HostPort hostPort = new HostPort(hp[0], Integer.parseInt(hp[1]));
                    toSendIPList.add(hostPort);
                }

                // Cater for a potential remote deployment failure.
                String remoteSidForRemote = null;
                // Created per call, so each record reports only the sids it triggered itself.
                HashMap<String, Integer> sidToNumPeer = new HashMap<>();
                // HashSet which tracks the remote ids that have been triggered.
                HashSet<String> triggeredRemoteSid = new HashSet<>();
                    // Wraps all triggering, so any Throwable, including an Error from a handler,
                    // reaches the caller as a RuntimeException and fails this record.
                    try {
                        // Only dataset infos whose deployment name equals this record's
                        // deployment, compared case-insensitively, lead to any triggering. A
                        // record that matches none returns an empty map.
                        for (FederatedDataSetInfo dataSetInfo : dataSetInfoMap.values()) {
                            logger.info("The deployment name:" + dInfo.getDeploymentName());
                            // check if it is a match for the deployment name
                            if (dataSetInfo.getDeploymentName().equalsIgnoreCase(dInfo.getDeploymentName())) {

                                // iterate through the fshJobsInfo to trigger the job.
                                Iterator fshMapIterator = fshSerializableJobsInfo.getIterator();
                                while (fshMapIterator.hasNext()) {
                                    Map.Entry<String, HashMap<String, ArrayList<String>>> fshMapPair = (Map.Entry) fshMapIterator
                                            .next();
                                    logger.info("Dataset from the fshjobsmap --> " + fshMapPair.getKey());
                                    String dataSetName = fshMapPair.getKey();
                                    // The dataSet is already remotely prepended -see convertSearchToRemote in
                                    //FSHSearchProcessor.
                                    if (dataSetName.equalsIgnoreCase(dataSetInfo.getDatasetName())) {
                                        SplunkReleaseVersion currentSplunkVersion = dInfo.getDeploymentVersion();
                                        logger.info(String.format("The Splunk version for deployment=%s is %s", dInfo
                                                                                                                        .getDeploymentName(),
                                                                  currentSplunkVersion.toString()));

                                        // The type of execution on the FSH node needs to be decided - since this depends on the version info and deployment.
                                        // Check version and decide execution strategy.
                                        Map<String, Pair<String, Job>> localJobMap = new HashMap<>();
                                        // The mode depends only on dInfo and its version, so every
                                        // sid of this dataset runs in the same mode.
                                        FSHSplunkExecutionType executionType = getFederatedExecutionMode(currentSplunkVersion,
                                                                                                         dInfo);

                                        logger.info(String
                                                            .format("FSH Execution type=%s for dataset=%s", executionType.toString(),
                                                                    dataSetName));

                                        // In distributed federated search more than 1 peer will exist for each remote dataset.
                                        for (Map.Entry<String, ArrayList<String>> sidToSearch : fshMapPair.getValue().entrySet()) {
                                            String remoteSid = sidToSearch.getKey();
                                            // The thrown exception is caught below and rewrapped,
                                            // so the caller sees a RuntimeException whose message
                                            // contains "Invalid remote sid for fsh".
                                            if (remoteSid == null) {
                                                throw new IllegalArgumentException("Invalid remote sid for fsh");
                                            }
                                            logger.info(String.format("For triggering remote sid=%s.", remoteSid));

                                            // Check if the remoteSid has been triggered locally before.
                                            if (!triggeredRemoteSid.contains(remoteSid)) {
                                                // Default peer count used by every mode except
                                                // FABRIC.
                                                int numPeer = 1;
                                                triggeredRemoteSid.add(remoteSid);
                                                // Each case triggers the remote query and hands the
                                                // returned Job to the shuffler, together with the
                                                // target hosts, the search head endpoint and the
                                                // head-N-aware search text.
                                                switch (executionType) {
                                                    case SH: {
                                                        logger.info("Executing non-partitioned execution.");
                                                        // The non-partitioned trigger takes neither
                                                        // originalUser nor the target hosts, and it returns
                                                        // the sid to record as its pair's first element.
                                                        Pair<String, Job> npe = FSHSplunkConnectionHandler
                                                                .triggerNonPartitionedQuery(remoteSid, connectionId,
                                                                                            dataSetInfo.getSearch(true),
                                                                                            uiStartTime, uiEndTime);
                                                        FSHSearchResultShuffler.getInstance()
                                                                .handleNonPartitionedExecution(connectionId, npe.first(),
                                                                                               npe.second(),
                                                                                               toSendIPList, sse,
                                                                                               dataSetInfo.getSearch(true),
                                                                                               dfsRemoteSearchTimeout);
                                                        remoteSidForRemote = npe.first();
                                                        break;
                                                    }
                                                    case SH_SHUFFLE: {
                                                        logger.info("Executing partitioned execution.");
                                                        // The partitioned trigger also receives originalUser
                                                        // and the target host list. Its returned sid, not
                                                        // the input remoteSid, becomes the map key.
                                                        Pair<String, Job> pe = FSHSplunkConnectionHandler.triggerPartitionedQuery(
                                                                remoteSid, originalUser, connectionId,
                                                                dataSetInfo.getSearch(true), toSendIPList, uiStartTime,
                                                                uiEndTime);
                                                        FSHSearchResultShuffler.getInstance()
                                                                .handlePartitionedExecution(connectionId, pe.first(),
                                                                                            pe.second(), toSendIPList,
                                                                                            sse,
                                                                                            dataSetInfo.getSearch(true),
                                                                                            dfsRemoteSearchTimeout);
                                                        remoteSidForRemote = pe.first();
                                                        break;
                                                    }
                                                    case SH_SHUFFLE_FROM_QUAKE: {
                                                        logger.info("Executing partitioned execution for Quake and beyond.");
                                                        // Takes the same arguments as SH_SHUFFLE but uses
                                                        // the trigger meant for QUAKE-or-later deployments.
                                                        // The results go to the same
                                                        // handlePartitionedExecution.
                                                        Pair<String, Job> peQuake = FSHSplunkConnectionHandler
                                                                .triggerPartitionedQueryForQuake(remoteSid, originalUser,
                                                                                                 connectionId,
                                                                                                 dataSetInfo.getSearch(true),
                                                                                                 toSendIPList,
                                                                                                 uiStartTime, uiEndTime);
                                                        FSHSearchResultShuffler.getInstance()
                                                                .handlePartitionedExecution(connectionId, peQuake.first(),
                                                                                            peQuake.second(),
                                                                                            toSendIPList, sse,
                                                                                            dataSetInfo.getSearch(true),
                                                                                            dfsRemoteSearchTimeout);
                                                        remoteSidForRemote = peQuake.first();
                                                        break;
                                                    }
                                                    case FABRIC: {
                                                        logger.info("Executing scaled execution.");
                                                        // The scaled trigger takes this sid's federated
                                                        // search info from the jobs info instead of the UI
                                                        // time range, and returns the remote peer count as
                                                        // first. handleScaledExecutions gets no timeout
                                                        // argument.
                                                        Pair<Integer, Job> se = FSHSplunkConnectionHandler.triggerScaledQuery
                                                                (remoteSid, originalUser, connectionId,
                                                                        dataSetInfo.getSearch(true),
                                                                        fshSerializableJobsInfo.getFederatedSearchInfo(remoteSid));
                                                        numPeer = se.first();
                                                        FSHSearchResultShuffler.getInstance()
                                                                .handleScaledExecutions(connectionId, remoteSid,
                                                                                        se.second(), toSendIPList,
                                                                                        sse, dataSetInfo.getSearch(true));
                                                        remoteSidForRemote = remoteSid;
                                                        //We will use the above numPeers in the next bucket - to figure out if this is the last file.
                                                        break;
                                                    }
                                                    // Reached for UNDEFINED, which
                                                    // getFederatedExecutionMode returns for versions
                                                    // below IVORY. The catch turns the
                                                    // IllegalStateException into a RuntimeException that
                                                    // fails the whole record.
                                                    default: {
                                                        logger.error("Inside undefined or default");
                                                        // Raise exception.
                                                        throw new IllegalStateException();
                                                    }
                                                }
                                                // Recorded only after the trigger and the shuffler
                                                // hand-off both succeed. A throw in either skips
                                                // this line.
                                                sidToNumPeer.put(remoteSidForRemote, numPeer);
                                                logger.info(String.format("Search id(sid)=%s and number of remote peers=%d for the sid.", remoteSidForRemote, numPeer));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    catch (Throwable t) {
                        throw new RuntimeException(String.format("Failure during FSH trigger execution, details=%s", t.toString()));
                    }
                // Make a field and use it to persist the number of peers.
                SearchResult.FieldMeta[] fields = {ComputeEngineConstants.FSH_SID_TO_NUM_PEER_MAP};
                // Wrapping the map in FSHSidToPeerList lets it travel as a single field value. An
                // empty map is still wrapped and returned.
                FSHSidToPeerList fshSidToPeerList = new FSHSidToPeerList(sidToNumPeer);
                Object[] vals = {fshSidToPeerList};
                SearchResult sidMap = SearchResultFactory.getInstance().createSearchResult(fields, vals);

                return sidMap;
            }

            /**
             * Based on the Splunk version of the "remote" node the execution can be constructed.
             *
             * if version >= QUAKE
             * FABRIC for an UNDEFINED or FABRIC deployment execution type, SH_SHUFFLE_FROM_QUAKE for SH,
             * otherwise the deployment execution type
             * else if ORANGESWIRL <= version < QUAKE
             * SH_SHUFFLE
             * else if IVORY <= version < ORANGESWIRL
             * SH
             * else
             * UNDEFINED
             */
            private FSHSplunkExecutionType getFederatedExecutionMode(SplunkReleaseVersion currentSplunkVersion, FederatedDeploymentInfo dInfo) {
                logger.info(String.format("Remote deployment current version=%s", currentSplunkVersion.toString()));
                // Example: a QUAKE-or-later deployment configured SH runs SH_SHUFFLE_FROM_QUAKE,
                // and one configured SH_SHUFFLE keeps SH_SHUFFLE.
                if (currentSplunkVersion.compareTo(SplunkReleaseVersion.QUAKE) >= 0) {
                    // This is from Quake onwards.
                    if (dInfo.getExecutionType().equals(FSHSplunkExecutionType.UNDEFINED) ||
                            dInfo.getExecutionType().equals(FSHSplunkExecutionType.FABRIC)) {
                        return FSHSplunkExecutionType.FABRIC;
                    } else if (dInfo.getExecutionType().equals(FSHSplunkExecutionType.SH)) {
                        return FSHSplunkExecutionType.SH_SHUFFLE_FROM_QUAKE;
                    } else {
                        return dInfo.getExecutionType();
                    }
                } else if (currentSplunkVersion.compareTo(SplunkReleaseVersion.ORANGESWIRL) >= 0 &&
                        currentSplunkVersion.compareTo(SplunkReleaseVersion.QUAKE) < 0) {
                    // Below QUAKE the deployment's configured execution type is ignored and only
                    // the version decides.
                    return FSHSplunkExecutionType.SH_SHUFFLE;
                } else if (currentSplunkVersion.compareTo(SplunkReleaseVersion.IVORY) >= 0 &&
                        currentSplunkVersion.compareTo(SplunkReleaseVersion.ORANGESWIRL) < 0) {
                    return FSHSplunkExecutionType.SH;
                } else {
                    return FSHSplunkExecutionType.UNDEFINED;
                }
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
                return "fshTriggerDDFactoryProcessing";
            }
        });

        // Runs after transform, and draining the iterator is where the caller collects the
        // per-record outcomes.
        HashMap<String, Integer> sidToNumPeerMap = new HashMap<>();
        Iterator<SearchResult> resultsItr = fshTriggerExecutor.retrieve();
        while (resultsItr.hasNext()) {
            SearchResult sr = resultsItr.next();
            // Null or empty records are skipped without a warning. A record whose map is null or
            // empty is logged as a warning and adds nothing.
            if(sr != null && !sr.isEmpty()) {
                //This is the remote deployment failure - where we don't increment the numPeer for that remote.
                @SuppressWarnings(value = "unchecked")
                FSHSidToPeerList perSRSidToNumPeerList = (FSHSidToPeerList) sr.getDataMap()
                        .get(ComputeEngineConstants.FSH_SID_TO_NUM_PEER_MAP);
                HashMap<String, Integer> perSRSidToNumPeer = perSRSidToNumPeerList.getSidToNumPeer();

                // putAll overwrites existing keys, so a sid already merged from an earlier record
                // takes the later record's count.
                if(perSRSidToNumPeer != null && perSRSidToNumPeer.size() != 0)
                    sidToNumPeerMap.putAll(perSRSidToNumPeer);
                else logger.warn("sid to number of peers one entry is missing.");
            }
        }
        return sidToNumPeerMap;
    }

}
