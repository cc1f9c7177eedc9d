/*
 * Maps each remote sid to its number of peers and streams that map through Utils as an entry count
 * followed by sid and peer-count pairs, which read turns back into a new HashMap.
 */
package com.splunk.df.search;

import com.splunk.df.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class FSHSidToPeerList implements Serializable {
    static final Logger logger = Logger.getLogger(FSHSidToPeerList.class);

    /* Format {remoteSid -> No. of peers for remoteSid} */
    private HashMap<String, Integer> sidToNumPeer;

    public FSHSidToPeerList(HashMap<String, Integer> sidToNumPeer) {
        this.sidToNumPeer = sidToNumPeer;
    }

    public HashMap<String, Integer> getSidToNumPeer() {
        return this.sidToNumPeer;
    }

    public static void write(OutputStream os, FSHSidToPeerList fshSidToPeerList) throws IOException {
        int length = fshSidToPeerList.sidToNumPeer.size();
        Utils.write(os, length);
        // Entries come out in HashMap iteration order, which does not matter since read rebuilds a
        // map; each peer count must be non-null because intValue is called on it.
        for (Map.Entry<String, Integer> entry: fshSidToPeerList.sidToNumPeer.entrySet()) {
            Utils.write(os, entry.getKey());
            Utils.write(os, entry.getValue().intValue());
        }
    }

    public static FSHSidToPeerList read(InputStream is) throws IOException {
        int size = Utils.readInt(is);
        HashMap<String, Integer> deserSidToNumPeer = new HashMap<String, Integer>();
        for (int i = 0; i < size; i++) {
            String deSid = Utils.readString(is);
            int deNumPeer = Utils.readInt(is);
            // If the stream repeats a sid, the later peer count replaces the earlier one, so the
            // map may end up smaller than size.
            deserSidToNumPeer.put(deSid, new Integer(deNumPeer));

        }
        return new FSHSidToPeerList(deserSidToNumPeer);
    }

}
