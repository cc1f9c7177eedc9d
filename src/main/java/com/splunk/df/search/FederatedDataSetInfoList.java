/*
 * Wraps a list of FederatedDataSetInfo so it can be written to or read from a stream as an int
 * count followed by each element in list order, using FederatedDataSetInfo.write and read.
 */
package com.splunk.df.search;

import com.splunk.df.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class FederatedDataSetInfoList implements Serializable {

    static final Logger logger = Logger.getLogger(FederatedDataSetInfoList.class);
    /**
     * Stored and returned as given, so the constructor's caller and getDataSetInfoArrayList
     * callers share the same list.
     */
    private ArrayList<FederatedDataSetInfo> dataSetInfoArrayList;

    public ArrayList<FederatedDataSetInfo> getDataSetInfoArrayList() {
        return dataSetInfoArrayList;
    }

    public FederatedDataSetInfoList(ArrayList<FederatedDataSetInfo> federatedDataSetInfos) {
        dataSetInfoArrayList = federatedDataSetInfos;
    }

    /**
     * For a two-element list, writes 2 followed by the two records in list order.
     */
    public static void write(OutputStream os, FederatedDataSetInfoList dataSetInfoList) throws IOException {

        int length = dataSetInfoList.dataSetInfoArrayList.size();
        Utils.write(os, length);
        for (int i = 0; i < length; i++) {
            FederatedDataSetInfo.write(os, dataSetInfoList.dataSetInfoArrayList.get(i));
        }

    }

    /**
     * A size of 0 yields an empty list. A negative size also yields an empty list, because the
     * loop never runs.
     */
    public static FederatedDataSetInfoList read(InputStream is) throws IOException {

        int size = Utils.readInt(is);
        ArrayList<FederatedDataSetInfo> deserDataSetInfoList = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            FederatedDataSetInfo deserfederatedDataSetInfo = FederatedDataSetInfo.read(is);

            deserDataSetInfoList.add(deserfederatedDataSetInfo);
        }
        return new FederatedDataSetInfoList(deserDataSetInfoList);
    }
}
