/*
 * Holds two maps describing FSH jobs: one from a dataset name to a map of base sid to the searches
 * run for it, and one from a sid to a descriptive string. getFederatedSearchInfo looks up the
 * second map, getIterator exposes the first map's entries, and dumpFSHSerializableInfo walks both
 * to log a nested text listing. Both maps are stored as given and must be non-null before any of
 * these methods is called.
 */
package com.splunk.df.search;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/*
* This class describes the FSH information in a serialized format
* */
public class FSHSerializableJobsInfo implements Serializable {

    static final Logger logger = Logger.getLogger(FSHSerializableJobsInfo.class);

    private HashMap<String, HashMap<String, ArrayList<String>>> fshJobsMapInfo = null;
    private HashMap<String, String> fshDatasetToInfo = null;

    public FSHSerializableJobsInfo(HashMap<String, HashMap<String, ArrayList<String>>> fshJobsMapInfo, HashMap<String, String> fshDatasetToInfo) {
        this.fshJobsMapInfo = fshJobsMapInfo;
        this.fshDatasetToInfo = fshDatasetToInfo;
    }

    public String getFederatedSearchInfo(String triggerSid) {
        // Returns null when the sid has no entry.
        return fshDatasetToInfo.get(triggerSid);
    }

    /**
     * Raw iterator over the live entry set, so removing through it changes the stored map; callers
     * must cast each element to Map.Entry, as the dump does.
     */
    public Iterator getIterator() {
        return fshJobsMapInfo.entrySet().iterator();
    }

    public void dumpFSHSerializableInfo() {
        StringBuilder sb = new StringBuilder();
        Iterator fshMapIterator = getIterator();
        while (fshMapIterator.hasNext()) {
            Map.Entry<String, HashMap<String, ArrayList<String>>> fshIterator = (Map.Entry) fshMapIterator.next();
            sb.append(String.format("Dataset Name=%s\n", fshIterator.getKey()));
            for (Map.Entry<String, ArrayList<String>> entry : fshIterator.getValue().entrySet()) {
                sb.append(String.format("\t Base sid=%s\n", entry.getKey()));
                for (int i = 0; i < entry.getValue().size(); i++) {
                    sb.append(String.format("\t\t search=%s\n", entry.getValue().get(i)));
                }
                // Scaled info is looked up by the inner base sid, so the second map is expected to
                // share those keys; a missing key prints "null".
                sb.append(String.format("\t\tScaled FSH Info==>%s\n", this.fshDatasetToInfo.get(entry.getKey())));
            }
            sb.append("\n\n");
            sb.append("-----------------------------------------------------------------\n");
        }
        sb.append("-----------------------------------------------------------------\n");
        logger.info("FSH Serialized Jobs Map Info===>\n" + sb.toString());

        sb.append("-----------------------------------------------------------------\n");
        logger.info(String.format("FSH Serializable Jobs Map Info===>\n%s\n", sb.toString()));
    }
}
