/*
 * Records, per dataset, the federated searches to send out, keyed by a base (trigger) sid that
 * maps to one or more search trees. Entries added with sid lists also record that base sid's
 * remote sids and rdin sids, and a dataset counts as scaled when its base sids have remote sid
 * entries. populateFederatedSearchInfo needs every base sid of a scaled dataset in that remote sid
 * map, plus a facilitator and deployment info for the dataset, and stores one JSON object per base
 * sid. updateRDoutwithListenersForScaledFSH rebuilds the main map with listeners added to each
 * scaled search, and getFSHSerializableJobsInfo turns the searches and JSON into plain strings.
 */
package com.splunk.df.search;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.RdOutCommand;
import com.splunk.commons.search.HostPort;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.util.DFSException;
import com.splunk.df.util.Utils;
import com.splunk.df.visitors.DfsSplFormatter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * FSH Jobs Map, it points to a unique DFS query Trigger Sid which
 * may have multiple FSH Queries
 */
public class FSHJobsMapInfo implements Serializable {
  static final Logger logger = Logger.getLogger(FSHJobsMapInfo.class);
  //Map of the datasets and its returned FSH search
  private HashMap<String, HashMap<String, ArrayList<CommandNode>>> fshJobsMapInfo = null;
  /**
   * Base sid to the remote sids of its scaled searches. Having a key here is what isScaledFSH and
   * dumpFSHMap use to tell scaled base sids from regular ones.
   */
  private HashMap<String, ArrayList<String>> baseFSHSidToRemoteFSHSidList = null;
  //Datastructures for scaled FSH
  private HashMap<String, JSONObject> fshDatasetToInfo = null;
  //Base FSH SID to list of all remote searches sids
  private HashMap<String, ArrayList<String>> baseSidToRdinSid = null;

  /**
   * All four maps start empty, so the getters below never return null on a new instance.
   */
  public FSHJobsMapInfo() {
    fshJobsMapInfo = new HashMap<>();
    fshDatasetToInfo = new HashMap<String, JSONObject>();
    baseFSHSidToRemoteFSHSidList = new HashMap<>();
    baseSidToRdinSid = new HashMap<String, ArrayList<String>>();
  }

  /**
   * Returns the live map rather than a copy; mergeToMap reads another instance's sid maps through
   * this getter.
   */
  public HashMap<String, ArrayList<String>> getBaseSidToRdinSid() {
    return this.baseSidToRdinSid;
  }

  public HashMap<String, ArrayList<String>> getBaseFSHSidToRemoteFSHSidList() {
    return baseFSHSidToRemoteFSHSidList;
  }

  public HashMap<String, JSONObject> getFshDatasetToInfo() {
    return fshDatasetToInfo;
  }

  public boolean containsDataset(String dataset) {
    return fshJobsMapInfo.containsKey(dataset);
  }

  public boolean isEmpty() {
    return fshJobsMapInfo.isEmpty();
  }

  /**
   * Raw iterator over the live entries, each a dataset mapped to its base sid to search list map;
   * removing through it changes this object.
   */
  public Iterator getIterator() {
    return fshJobsMapInfo.entrySet().iterator();
  }

  public Iterator getBaseToSubSidIterator() {
    return baseFSHSidToRemoteFSHSidList.entrySet().iterator();
  }

  /**
   * Decided by the rdin sid map, which only the list-taking addToFSHJobsMap and mergeToMap fill,
   * so sids added with a single search are never candidates.
   */
  public boolean isSidCandidateForScaledExecution(String baseSid) {
    return baseSidToRdinSid.containsKey(baseSid);
  }

  /**
   * Returns null for a sid that was never registered with rdin sids.
   */
  public ArrayList<String> getSubSidsForRdin(String baseSid) {
    return baseSidToRdinSid.get(baseSid);
  }

  public ArrayList<String> getSubSidsForRemote(String baseSid) {
    return baseFSHSidToRemoteFSHSidList.get(baseSid);
  }

  /**
   * A dataset and sid pair is stored once: a repeat is logged and dropped, and the first search is
   * kept. This form leaves both sid maps untouched, so the entry stays a regular search. fshSearch
   * must be non-null because it is formatted for the log before the map is read.
   */
  public void addToFSHJobsMap(String dataset, String sid, CommandNode fshSearch) {
    logger.info(String.format("Adding Dataset=%s sid=%s search=>%s", dataset, sid, fshSearch.accept(new DfsSplFormatter())));

    if (fshJobsMapInfo.containsKey(dataset)) {
      HashMap<String, ArrayList<CommandNode>> sidToQuery = (HashMap<String, ArrayList<CommandNode>>) fshJobsMapInfo.get(dataset);
      if (sidToQuery.containsKey(sid)) {
        logger.warn(String.format("Dataset=%s has already listed sid=%s, ignoring not adding anything to the FSH Map", dataset, sid));
      } else {
        ArrayList<CommandNode> fshSearchList = new ArrayList<>();
        fshSearchList.add(fshSearch);
        sidToQuery.put(sid, fshSearchList);
        fshJobsMapInfo.put(dataset, sidToQuery);
      }
    } else {
      ArrayList<CommandNode> fshSearchList = new ArrayList<>();
      fshSearchList.add(fshSearch);
      HashMap<String, ArrayList<CommandNode>> sidToQuery = new HashMap<>();
      sidToQuery.put(sid, fshSearchList);
      fshJobsMapInfo.put(dataset, sidToQuery);
    }
  }

  /**
   * Stores a copy of the search list under the dataset and trigger sid, then records both sid
   * lists for that sid. All three lists must be non-null because they are iterated for logging
   * first.
   */
  public void addToFSHJobsMap(String dataset, String triggerBaseSid,
                              ArrayList<String> scaledFshSidToSendList,
                              ArrayList<String> fshSidToSendList,
                              ArrayList<CommandNode> fshSearch) {
    StringBuilder sb = new StringBuilder();
    for (CommandNode cn : fshSearch) {
      sb.append((String) cn.accept(new DfsSplFormatter()));
      sb.append("\n");
    }

    StringBuilder sb1 = new StringBuilder();
    for (String mysid : scaledFshSidToSendList) {
      sb1.append(mysid);
      sb1.append("\n");
    }
    StringBuilder sb2 = new StringBuilder();
    for (String mysid : fshSidToSendList) {
      sb2.append(mysid);
      sb2.append("\n");
    }

    logger.info(String.format("Dataset=%s\ntriggersid=%s\nscaledFshSidToSendList=%s \n fshSidToSendList =%s \nsearch=>%s",
            dataset, triggerBaseSid, sb1.toString(), sb2.toString(), sb.toString()));

    // As in the single-search form, a duplicate dataset and sid pair keeps the searches already
    // stored.
    if (fshJobsMapInfo.containsKey(dataset)) {
      HashMap<String, ArrayList<CommandNode>> sidToQuery = (HashMap<String, ArrayList<CommandNode>>) fshJobsMapInfo.get(dataset);
      if (sidToQuery.containsKey(triggerBaseSid)) {
        logger.warn(String.format("Dataset=%s has already listed sid=%s, ignoring not adding anything to the FSH Map", dataset, triggerBaseSid));
      } else {
        ArrayList<CommandNode> fshSearchList = new ArrayList<>();
        for (int i = 0; i < fshSearch.size(); i++) {
          fshSearchList.add(fshSearch.get(i));
        }
        sidToQuery.put(triggerBaseSid, fshSearchList);
        fshJobsMapInfo.put(dataset, sidToQuery);
      }
    } else {
      ArrayList<CommandNode> fshSearchList = new ArrayList<>();
      for (int i = 0; i < fshSearch.size(); i++) {
        fshSearchList.add(fshSearch.get(i));
      }
      HashMap<String, ArrayList<CommandNode>> sidToQuery = new HashMap<>();
      sidToQuery.put(triggerBaseSid, fshSearchList);
      fshJobsMapInfo.put(dataset, sidToQuery);
    }
    //Base sid to the scaled remote FSH sids
    baseFSHSidToRemoteFSHSidList.put(triggerBaseSid, scaledFshSidToSendList);

    //Base sid to the rdin sids
    baseSidToRdinSid.put(triggerBaseSid, fshSidToSendList);
  }


  /**
   * For a dataset present in both maps, putAll lets entries from the other instance replace ours
   * when a base sid matches. For a new dataset, the other instance's inner map object is stored
   * directly. Both instances then share those maps and lists, so clearing them in one empties them
   * in the other.
   */
  public void mergeToMap(FSHJobsMapInfo from) {
    if (from.isEmpty()) {
      return;
    }

    logger.error("Merge maps called");
    Iterator fromIterator = from.getIterator();
    while (fromIterator.hasNext()) {
      Map.Entry<String, HashMap<String, ArrayList<CommandNode>>> fromPair = (Map.Entry) fromIterator.next();
      String dataset = (String) fromPair.getKey();

      if (fshJobsMapInfo.containsKey(fromPair.getKey())) {
        HashMap<String, ArrayList<CommandNode>> fromSidToQuery = fromPair.getValue();
        HashMap<String, ArrayList<CommandNode>> toSidToQuery = (HashMap<String, ArrayList<CommandNode>>) fshJobsMapInfo.get(fromPair.getKey());
        toSidToQuery.putAll(fromSidToQuery);
        fshJobsMapInfo.put((String) fromPair.getKey(), toSidToQuery);
      } else {
        fshJobsMapInfo.put((String) fromPair.getKey(), (HashMap<String, ArrayList<CommandNode>>) fromPair.getValue());
      }
    }

    // Sid map entries are copied key by key; a key present in both keeps the other instance's
    // list.
    HashMap<String, ArrayList<String>> frombaseToRdinSidList = from.getBaseSidToRdinSid();
    Iterator fromIt1 = frombaseToRdinSidList.entrySet().iterator();
    while (fromIt1.hasNext()) {
      Map.Entry<String, ArrayList<String>> fromPair = (Map.Entry) fromIt1.next();
      baseSidToRdinSid.put(fromPair.getKey(), fromPair.getValue());
    }

    HashMap<String, ArrayList<String>> frombaseFSHSidToRemoteFSHSidList = from.getBaseFSHSidToRemoteFSHSidList();
    Iterator fromIt2 = frombaseFSHSidToRemoteFSHSidList.entrySet().iterator();
    while (fromIt2.hasNext()) {
      Map.Entry<String, ArrayList<String>> fromPair = (Map.Entry) fromIt2.next();
      baseFSHSidToRemoteFSHSidList.put(fromPair.getKey(), fromPair.getValue());
    }
  }

  /**
   * Flattens every search of every sid of every dataset into an SPL string. The order follows
   * HashMap iteration, so it is not stable between runs.
   */
  public String[] getFederatedJobs() {
    ArrayList<String> fshSearches = new ArrayList<>();
    Iterator regIt = fshJobsMapInfo.entrySet().iterator();
    while (regIt.hasNext()) {
      Map.Entry<String, HashMap<String, ArrayList<CommandNode>>> regPair = (Map.Entry) regIt.next();
      Iterator sidIt = regPair.getValue().entrySet().iterator();
      while (sidIt.hasNext()) {
        Map.Entry<String, ArrayList<CommandNode>> rdinPair = (Map.Entry) sidIt.next();
        for (int i = 0; i < rdinPair.getValue().size(); i++) {
          fshSearches.add(rdinPair.getValue().get(i).accept(new DfsSplFormatter()));
        }
      }
    }
    return fshSearches.toArray(new String[fshSearches.size()]);
  }

  /**
   * A scaled base sid counts once per rdin sid, and any other base sid counts once however many
   * searches it holds. Example: dataset A with base sid s1 and three rdin sids, and dataset B with
   * regular sid s2 holding two searches, give 3 + 1 = 4.
   */
  public int getNumberOfFederatedSearch() {
    int fshCount = 0;

    Iterator regIt = fshJobsMapInfo.entrySet().iterator();
    while (regIt.hasNext()) {
      Map.Entry<String, HashMap<String, ArrayList<CommandNode>>> regPair = (Map.Entry) regIt.next();
      Iterator sidIt = regPair.getValue().entrySet().iterator();
      while (sidIt.hasNext()) {
        Map.Entry<String, ArrayList<CommandNode>> rdinPair = (Map.Entry) sidIt.next();
        if (isSidCandidateForScaledExecution(rdinPair.getKey())) {
          fshCount += getSubSidsForRdin(rdinPair.getKey()).size();
        } else {
          fshCount++;
        }
      }
    }

    return fshCount;
  }

  /**
   * Builds the JSON for scaled datasets only; regular datasets are skipped. The dataset must have
   * a facilitator in inFlightScaledPhaseGenerationMap and a deployment in deploymentInfoMap, since
   * both lookups are dereferenced without checks. The result is keyed by base sid, not by dataset.
   */
  public void populateFederatedSearchInfo(HashMap<String, DFSPhaseFacilitator> inFlightScaledPhaseGenerationMap,
                                          SearchResult cachedSRI,
                                          HashMap<Integer, FederatedDataSetInfo> datasetInfoMap,
                                          HashMap<String, FederatedDeploymentInfo> deploymentInfoMap) {
    DfsSplFormatter toSpl = new DfsSplFormatter();
    Iterator regIt = fshJobsMapInfo.entrySet().iterator();
    while (regIt.hasNext()) {
      Map.Entry<String, HashMap<String, ArrayList<CommandNode>>> regPair = (Map.Entry) regIt.next();
      String dataset = regPair.getKey();
      //Only scaled FSH queries are handled here
      if (isScaledFSH(regPair.getValue())) {
        Iterator sidIt = regPair.getValue().entrySet().iterator();
        while (sidIt.hasNext()) {
          Map.Entry<String, ArrayList<CommandNode>> rdinPair = (Map.Entry) sidIt.next();
          // The deployment depends only on the dataset, so every base sid of one dataset uses the
          // same limits.
          String deployment = Utils.getDeploymentForDataSet(dataset, datasetInfoMap);
          FederatedDeploymentInfo fdi = deploymentInfoMap.get(deployment);
          org.json.JSONArray remoteSearchList = new org.json.JSONArray();
          org.json.JSONArray remoteSearchParallelismRestrictions = new org.json.JSONArray();
          // Starts at the deployment's remote pipeline cap and is lowered by each positive
          // per-search restriction. Example: a cap of 4 and restrictions [0, 1, 0] give 1. A
          // restriction of 0 means none.
          int maxParallelismRestriction = fdi.getFshMaxRemotePipeline();
          for (int i = 0; i < rdinPair.getValue().size(); i++) {
            CommandNode commandNode = rdinPair.getValue().get(i);
            String fshSearch = commandNode.accept(toSpl);
            // remoteSearchList and remoteSearchParallelismRestrictions are filled in step, so
            // index i in both refers to the same search.
            remoteSearchList.put(fshSearch);

            int parallelismRestriction = getParallelismRestriction(commandNode);
            remoteSearchParallelismRestrictions.put(parallelismRestriction);

            //Populate min of max parallelism restriction but ignore any 0s (no restriction)
            if (parallelismRestriction > 0 && parallelismRestriction < maxParallelismRestriction) {
              maxParallelismRestriction = parallelismRestriction;
            }
          }

          // Not null here for a key that isScaledFSH saw, because that check has already confirmed
          // every base sid of this dataset has an entry.
          ArrayList<String> toSendRemoteFSHSidList = baseFSHSidToRemoteFSHSidList.get(rdinPair.getKey());
          org.json.JSONArray remoteSidList = new org.json.JSONArray();
          for (String sid : toSendRemoteFSHSidList) {
            remoteSidList.put(sid);
          }
          int maxFSHRemotePipeline = fdi.getFshMaxRemotePipeline();
          long maxFSHSriCntr = fdi.getFshMaxSriCntr();
          // Deployments up to QUAKE get the parallelism restriction as the remote pipeline limit
          if (fdi.getDeploymentVersion().compareTo(SplunkReleaseVersion.QUAKE) <= 0) {
            maxFSHRemotePipeline = maxParallelismRestriction;
          }
          DFSPhaseFacilitator targetFacilitator = inFlightScaledPhaseGenerationMap.get(dataset);
          org.json.JSONObject fshInfoObject = targetFacilitator.getResponseForScaledFSH(cachedSRI, remoteSearchList, remoteSidList,
                  remoteSearchParallelismRestrictions,
                  maxFSHRemotePipeline,
                  maxFSHSriCntr);
          fshDatasetToInfo.put(rdinPair.getKey(), fshInfoObject);
        }
      }
    }
  }

  /**
   * Walks getSource down the command chain to the nearest generating command, so the chain must
   * contain one. The method returns 1 when that command runs single-threaded on the indexer and 0,
   * meaning no limit, otherwise.
   */
  private int getParallelismRestriction(CommandNode commandNode) {
    // Get the last generating command in SPL
    CommandNode cur = commandNode;
    while(!cur.isGenerating()) {
      cur = cur.getSource();
    }

    // On indexer, search would end up in single thread if getParallelismRestriction() == 1
    if (cur.isSingleThreadedIndexerExecution()) {
      return 1;
    } else {
      return 0;
    }
  }

  /**
   * Searches are rendered to SPL and info objects to JSON text. The rdin and remote sid maps are
   * not carried into the result.
   */
  public FSHSerializableJobsInfo getFSHSerializableJobsInfo() {
    HashMap<String, HashMap<String, ArrayList<String>>> fshJobMaptoSerializable = new HashMap<>();
    DfsSplFormatter formatter = new DfsSplFormatter();
    Iterator regIt = fshJobsMapInfo.entrySet().iterator();
    while (regIt.hasNext()) {
      Map.Entry<String, HashMap<String, ArrayList<CommandNode>>> regPair = (Map.Entry) regIt.next();
      String dataset = (String) regPair.getKey();
      HashMap<String, ArrayList<String>> serializedSidToQuery = new HashMap<>();

      Iterator sidIt = regPair.getValue().entrySet().iterator();
      while (sidIt.hasNext()) {
        Map.Entry<String, ArrayList<CommandNode>> rdinPair = (Map.Entry) sidIt.next();
        ArrayList<String> remoteSearchList = new ArrayList<>();
        for (int i = 0; i < rdinPair.getValue().size(); i++) {
          remoteSearchList.add(rdinPair.getValue().get(i).accept(formatter));
        }
        serializedSidToQuery.put(rdinPair.getKey(), remoteSearchList);
      }
      fshJobMaptoSerializable.put(dataset, serializedSidToQuery);
    }
    HashMap<String, String> fshInfoToSerializable = new HashMap<>();
    Iterator infoIt = fshDatasetToInfo.entrySet().iterator();
    while (infoIt.hasNext()) {
      Map.Entry<String, JSONObject> infoPair = (Map.Entry) infoIt.next();
      fshInfoToSerializable.put(infoPair.getKey(), infoPair.getValue().toString());
    }

    FSHSerializableJobsInfo fshSerializableJobsInfo = new FSHSerializableJobsInfo(fshJobMaptoSerializable, fshInfoToSerializable);
    return fshSerializableJobsInfo;
  }


  /**
   * Logs each dataset and base sid, whether it is scaled (has a remote sid list) and its searches,
   * then lists every base sid with its rdin sids.
   */
  public void dumpFSHMap() {
    StringBuilder sb = new StringBuilder();
    Iterator fshMapIterator = this.getIterator();
    DfsSplFormatter formatter = new DfsSplFormatter();

    logger.info("--------------------------------------------------------------------");
    logger.info("Start of FSH Map Dump");
    while (fshMapIterator.hasNext()) {
      Map.Entry<String, HashMap<String, ArrayList<CommandNode>>> fshIterator = (Map.Entry) fshMapIterator.next();
      logger.info(String.format("Dataset Name=%s\n", fshIterator.getKey()));
      Iterator it = fshIterator.getValue().entrySet().iterator();

      while (it.hasNext()) {
        Map.Entry<String, ArrayList<CommandNode>> pair = (Map.Entry) it.next();

        logger.info("Base Sid=" + pair.getKey());
        ArrayList<String> remoteSid = this.getBaseFSHSidToRemoteFSHSidList().get(pair.getKey());
        if (remoteSid != null) {
          logger.info("Scaled Remote sid size=" + remoteSid.size());
          for (int i = 0; i < remoteSid.size(); i++) {
            logger.info("Remote sid=" + remoteSid.get(i));
          }
        } else {
          logger.info("Regular fsh.");
        }
        logger.info("Number of remote searches=" + pair.getValue().size());
        for (int i = 0; i < pair.getValue().size(); i++) {
          logger.info("Search=" + pair.getValue().get(i).accept(formatter));
        }
      }
    }

    logger.info("--------------------------------------------------------------------");
    Iterator it = this.getBaseSidToRdinSid().entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, ArrayList<String>> pair = (Map.Entry) it.next();
      logger.error("Base sid =" + pair.getKey());
      for (int i = 0; i < pair.getValue().size(); i++) {
        logger.info("The remote searches sid=" + pair.getValue().get(i));
      }
    }
    logger.info("End of FSH Map Dump");
  }

  //Updates the FSH Map with the listener for the spawn-multiple FSH case.
  public void updateRDoutwithListenersForScaledFSH(List<HostPort> dfsListeners) {
    // Builds the replacement map in targetInfo before touching the current one. An
    // IllegalStateException from a malformed search therefore leaves the original map intact.
    // Scaled datasets get each rdout rebuilt with the given listeners; regular datasets are copied
    // with their search nodes unchanged.
    HashMap<String, HashMap<String, ArrayList<CommandNode>>> targetInfo = new HashMap<>();
    Iterator fshMapIterator = this.getIterator();
    logger.info("Inside updateRDoutwithListenersForScaledFSH");
    while (fshMapIterator.hasNext()) {
      //For every dataset in the regular map
      Map.Entry<String, HashMap<String, ArrayList<CommandNode>>> fromIterator =
              (Map.Entry) fshMapIterator.next();

      logger.info("Dataset " + fromIterator.getKey());
      if (isScaledFSH(fromIterator.getValue())) {
        HashMap<String, ArrayList<CommandNode>> updatedSidToCommandNode = new HashMap<>();
        logger.info("Number of trigger sid -->" + fromIterator.getValue().size());
        Iterator it = fromIterator.getValue().entrySet().iterator();
        //Actual Rdout and rdin SID list
        while (it.hasNext()) {
          Map.Entry<String, ArrayList<CommandNode>> pair = (Map.Entry) it.next();
          logger.info("trigger SID ==>" + pair.getKey());

          ArrayList<CommandNode> withUpdates = new ArrayList<>();
          for (int i = 0; i < pair.getValue().size(); i++) {
            CommandNode itr = pair.getValue().get(i);

            //The last processor in the sub-search should be rdout with listeners
            RdOutCommand currentRdout = null;
            // Each remote search of a scaled dataset must have rdout as its top node, because that
            // is where the listeners are attached.
            if (!(itr instanceof RdOutCommand)) {
              throw new IllegalStateException("Remote search should start a rdout processor, actual state:" + itr.accept(new DfsSplFormatter()));
            }

            currentRdout = (RdOutCommand) itr;
            logger.debug("Updating search=" + itr.accept(new DfsSplFormatter()));
            // Keeps the rdout's current source and adds the listeners; the node that setSource
            // returns replaces the old entry.
            CommandNode updatedRdout = currentRdout.setSource(currentRdout.getSource(), dfsListeners);

            withUpdates.add(updatedRdout);
          }
          logger.info("Adding sid =>" + pair.getKey() + " with num searches -->" + withUpdates.size());
          updatedSidToCommandNode.put(pair.getKey(), withUpdates);
        }
        targetInfo.put(fromIterator.getKey(), updatedSidToCommandNode);
      } else {
        HashMap<String, ArrayList<CommandNode>> updatedSidToCommandNode = new HashMap<>();
        Iterator it = fromIterator.getValue().entrySet().iterator();
        while (it.hasNext()) {
          Map.Entry<String, ArrayList<CommandNode>> pair = (Map.Entry) it.next();
          logger.info("trigger SID ==>" + pair.getKey());

          ArrayList<CommandNode> withUpdates = new ArrayList<>();
          for (int i = 0; i < pair.getValue().size(); i++) {
            withUpdates.add(pair.getValue().get(i));
          }
          logger.info("Adding sid =>" + pair.getKey() + " with num searches -->" + withUpdates.size());
          updatedSidToCommandNode.put(pair.getKey(), withUpdates);
        }
        targetInfo.put(fromIterator.getKey(), updatedSidToCommandNode);
      }
    }

    //Clean the previous Map
    fshMapIterator = this.getIterator();
    while (fshMapIterator.hasNext()) {
      Map.Entry<String, HashMap<String, ArrayList<CommandNode>>> fromIterator =
              (Map.Entry) fshMapIterator.next();
      for (Map.Entry<String, ArrayList<CommandNode>> entry : fromIterator.getValue().entrySet()) {
        for (int i = 0; i < entry.getValue().size(); i++) {
          entry.getValue().clear();
        }
      }
      fromIterator.getValue().clear();
    }
    fshJobsMapInfo.clear();

    //Lets populate the new map with updates
    Iterator targetIterator = targetInfo.entrySet().iterator();
    while (targetIterator.hasNext()) {
      Map.Entry<String, HashMap<String, ArrayList<CommandNode>>> fromIterator =
              (Map.Entry) targetIterator.next();
      HashMap<String, ArrayList<CommandNode>> toSidToQuery = new HashMap<String, ArrayList<CommandNode>>();
      for (Map.Entry<String, ArrayList<CommandNode>> entry : fromIterator.getValue().entrySet()) {
        ArrayList<CommandNode> toCopy = new ArrayList<>();
        for (int i = 0; i < entry.getValue().size(); i++) {
          toCopy.add(entry.getValue().get(i));
        }
        toSidToQuery.put(entry.getKey(), toCopy);
      }
      fshJobsMapInfo.put(fromIterator.getKey(), toSidToQuery);
    }
  }

  /**
   * Counts the sids that have a remote sid list. None gives regular, and all gives scaled. An
   * empty inner map has a count of 0 and is regular. A partial match throws; example: two base
   * sids with only one registered give a count of 1 of 2 and a DFSException.
   */
  private boolean isScaledFSH(HashMap<String, ArrayList<CommandNode>> sidList) {
    int count = 0;
    Iterator it = sidList.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, ArrayList<CommandNode>> pair = (Map.Entry) it.next();
      if (baseFSHSidToRemoteFSHSidList.containsKey(pair.getKey())) {
        count++;
      }
    }

    if (count == 0) {
      return false;
    } else if (count == sidList.size()) {
      return true;
    } else {
      throw new DFSException(logger, String.format("Mismatch for the scaled FSH query plan, missing entry for base sid to remote sub search sids"));
    }
  }

  /**
   * Reverse lookup from an rdin sid to its base sid, ignoring case and returning the first match
   * in HashMap order. A sid found in no list comes back unchanged, so callers cannot tell a base
   * sid from an unknown one.
   */
  public String lookupBaseSid(String baseSid) {
    Iterator it = this.getBaseSidToRdinSid().entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, ArrayList<String>> pair = (Map.Entry) it.next();
      for (int i = 0; i < pair.getValue().size(); i++) {
        if (baseSid.equalsIgnoreCase(pair.getValue().get(i))) {
          return pair.getKey();
        }
      }
    }
    //return back the input sid
    return baseSid;
  }
}
