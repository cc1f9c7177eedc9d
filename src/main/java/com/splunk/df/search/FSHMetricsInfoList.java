/*
 * Wraps a list of FSHMetricsInfo records and streams it as a count followed by each record,
 * delegating each element to FSHMetricsInfo.write and read. The constructor keeps the given list
 * and the getter returns that same object, so changes through either reference are seen by both.
 */
package com.splunk.df.search;

import com.splunk.df.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class FSHMetricsInfoList implements Serializable {
    static final Logger logger = Logger.getLogger(FederatedDataSetInfoList.class);
    private ArrayList<FSHMetricsInfo> fshMetricsInfoArrayList;

    public FSHMetricsInfoList(ArrayList<FSHMetricsInfo> fshMetricsInfos){
     this.fshMetricsInfoArrayList = fshMetricsInfos;
    }

    public ArrayList<FSHMetricsInfo> getFshMetricsInfoArrayList() {
        return fshMetricsInfoArrayList;
    }

    public static void write(OutputStream os, FSHMetricsInfoList fromList) throws IOException {
        // The size goes first so read knows how many records to consume; an empty list writes only
        // 0.
        int length = fromList.fshMetricsInfoArrayList.size();
        Utils.write(os, length);
        for (int i = 0; i < length; i++) {
            FSHMetricsInfo.write(os, fromList.fshMetricsInfoArrayList.get(i));
        }
    }

    public static FSHMetricsInfoList read(InputStream is) throws IOException {
        // A size of zero or less leaves the loop unrun and yields an empty list.
        int size = Utils.readInt(is);
        ArrayList<FSHMetricsInfo> deserFSHMetricsInfoList = new ArrayList<FSHMetricsInfo>();

        for (int i = 0; i < size; i++) {
            FSHMetricsInfo fshMetricsInfo = FSHMetricsInfo.read(is);
            deserFSHMetricsInfoList.add(fshMetricsInfo);
        }

        return new FSHMetricsInfoList(deserFSHMetricsInfoList);
    }
}
