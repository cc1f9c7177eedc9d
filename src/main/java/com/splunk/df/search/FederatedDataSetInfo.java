/*
 * Holds one federated dataset's name, deployment, search text and per-dataset state: expanded
 * searches, estimate counter, error, estimated event count, column order, head-N limit and head-N
 * search. The static write encodes the fields in a fixed order, and read consumes them in the same
 * order to rebuild the object through the second constructor. Each nullable field is preceded by
 * an int marker, 1 for null and 0 for present. The first constructor sets error and headNSearch to
 * empty strings, so hasError and getSearch(true) work before any setter is called.
 */
package com.splunk.df.search;

import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class FederatedDataSetInfo implements Serializable {
    static final Logger logger = Logger.getLogger(FederatedDataSetInfo.class);
    /**
     * FSHTriggerDDFactory compares this name case-insensitively with the keys of the serializable
     * jobs info.
     */
    private final String datasetName;
    /**
     * FSHTriggerDDFactory compares this name case-insensitively with a record's deployment name.
     */
    private final String deploymentName;
    private final String search;

    private final int id;
    private int numFields;

    private String expandedSearch;
    private String searchExpandToAST;
    private EstimateCounter estimateCounter;
    private String error;
    private long estimatedEventCount;
    private ArrayList<String> columnOrder;
    private int headN;
    /**
     * An empty string means there is no head-N variant, so getSearch(true) falls back to search.
     */
    private String headNSearch;

    public String getDatasetName() {
        return datasetName;
    }

    public String getDeploymentName() {
        return deploymentName;
    }

    public String getSearch() {
        return search;
    }

    /**
     * With headN true, a non-empty headNSearch wins. With headNSearch "", or with headN false, the
     * plain search is returned.
     */
    public String getSearch(boolean headN) {
        return (headN && !headNSearch.isEmpty()) ? headNSearch : getSearch();
    }

    /**
     * Returns the primitive boxed as a Long.
     */
    public Long getEstimatedEventCount() {
        return estimatedEventCount;
    }

    /**
     * Unboxes the argument, so passing null throws NullPointerException.
     */
    public void setEstimatedEventCount(Long count) {
        estimatedEventCount = count;
    }

    public int getNumFields() {
        return numFields;
    }

    public void setNumFields(int numFields) {
        this.numFields = numFields;
    }


    public void setSearchExpanedToAST(String search) {
        searchExpandToAST = search;
    }

    public String getSearchExpandToAST() {
        return searchExpandToAST;
    }

    /**
     * Prints "null" for unset optional strings. columnOrder is reported only as set or unset, not
     * by its contents.
     */
    @Override
    public String toString() {
        return String.format("DatasetName=%s\nDeploymentName=%s\nsearch=%s\nid=%d\nnumFields=%d\n" +
                "expandedSearch=%s\nsearchExpandedToAst=%s\nestimateCounter=%s\nError=%s\n" +
                "EstimatedEventCount=%d\ncolumnOrder=%s\nheadN=%d\nheadNSearch=%s\n",
                datasetName, deploymentName, search, id, numFields, (expandedSearch == null) ? "null" : expandedSearch,
                (searchExpandToAST == null) ? "null" : searchExpandToAST,
                (estimateCounter == null) ? "null:" : estimateCounter.toString(), (error == null) ? "null" : error,
                estimatedEventCount, (columnOrder == null) ? "null" : "valid column order", headN,
                (headNSearch == null) ? "null" : headNSearch);
    }

    public String getExpandedSearch() {
        return expandedSearch;
    }

    public void setExpandedSearch(String expandedSearch) {
        this.expandedSearch = expandedSearch;
    }


    /**
     * The argument order here is search before deploymentName, while the other constructor takes
     * deploymentName before search. Positional calls must follow the right signature.
     */
    public FederatedDataSetInfo(String datasetName, String search, String deploymentName, int id) {
        this.datasetName = datasetName;
        this.search = search;
        this.deploymentName = deploymentName;
        this.estimatedEventCount = 0L;
        this.numFields = 0;
        this.id = id;
        this.error = "";
        this.headNSearch = "";
        this.headN = 0;
    }

    //Used for read below
    public FederatedDataSetInfo(String datasetName, String deploymentName, String search, int id, Integer numFields,
                                String expandedSearch, String searchExpandToAst, EstimateCounter estimateCounter,
                                String error, Long estimatedEventCount, ArrayList<String> columnOrder, int headN,
                                String headNSearch) {
        this.datasetName = datasetName;
        this.search = search;
        this.expandedSearch = expandedSearch;
        this.searchExpandToAST = searchExpandToAst;
        this.estimateCounter = estimateCounter;
        this.deploymentName = deploymentName;
        this.estimatedEventCount = estimatedEventCount;
        this.numFields = numFields;
        this.id = id;
        this.error = error;
        this.columnOrder = columnOrder;
        this.headNSearch = headNSearch;
        this.headN = headN;
    }

    public EstimateCounter getEstimateCounter() {
        return estimateCounter;
    }

    public void setEstimateCounter(EstimateCounter estimateCounter) {
        this.estimateCounter = estimateCounter;
    }

    public int getId() {
        return id;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    /**
     * True for any non-empty error string.
     */
    public Boolean hasError() {
        return !error.equals("");
    }

    public ArrayList<String> getColumnOrder() {
        return columnOrder;
    }

    public void setColumnOrder(ArrayList<String> columnOrder) {
        this.columnOrder = columnOrder;
    }

    public int getHeadN() {
        return headN;
    }

    public void setHeadN(int headN) {
        this.headN = headN;
    }

    public void setHeadNSearch(String headNSearch) {
        this.headNSearch = headNSearch;
    }

    /**
     * Order: datasetName, deploymentName, search, id, numFields, then expandedSearch,
     * searchExpandToAST and estimateCounter with markers, then error, estimatedEventCount,
     * columnOrder with a marker, headN and headNSearch. read must consume exactly this order.
     */
    public static void write(OutputStream os, FederatedDataSetInfo dataSetInfo) throws IOException {
        Utils.write(os, dataSetInfo.datasetName);
        Utils.write(os, dataSetInfo.deploymentName);
        Utils.write(os, dataSetInfo.search);
        Utils.write(os, dataSetInfo.id);
        Utils.write(os, dataSetInfo.numFields);
        // Marker 1 means null, and 0 means the value follows.
        if (dataSetInfo.expandedSearch == null) {
            Utils.write(os, 1);
            SearchResultFactory.writeNullValue(os);
        } else {
            Utils.write(os, 0);
            Utils.write(os, dataSetInfo.expandedSearch);
        }

        if (dataSetInfo.searchExpandToAST == null) {
            Utils.write(os, 1);
            logger.info("This is the null case for searchExpandToAST");
            SearchResultFactory.writeNullValue(os);
        } else {
            Utils.write(os, 0);
            logger.info("In Write calling Utils.Write the value==>" + dataSetInfo.searchExpandToAST);
            Utils.write(os, dataSetInfo.searchExpandToAST);
        }

        if (dataSetInfo.estimateCounter == null) {
            Utils.write(os, 1);
            SearchResultFactory.writeNullValue(os);
        } else {
            Utils.write(os, 0);
            // The counter's own encoding comes from EstimateCountFactory, which read uses to
            // decode it.
            EstimateCountFactory.write(os, dataSetInfo.estimateCounter);
        }
        Utils.write(os, dataSetInfo.error);
        Utils.write(os, dataSetInfo.estimatedEventCount);

        if (dataSetInfo.columnOrder == null) {
            Utils.write(os, 1);
            SearchResultFactory.writeNullValue(os);
        } else {
            Utils.write(os, 0);
            SearchResultFactory.writeArrayList(os, dataSetInfo.columnOrder);
        }
        Utils.write(os, dataSetInfo.headN);
        Utils.write(os, dataSetInfo.headNSearch);
    }

    /**
     * Only a marker equal to 1 means null. Any other value, such as 0 or 2, causes the field value
     * to be read.
     */
    public static FederatedDataSetInfo read(InputStream is) throws IOException {
        String dsdataSetName = Utils.readString(is);
        String dsdeploymentName = Utils.readString(is);
        String dsSearch = Utils.readString(is);
        int dsID = Utils.readInt(is);
        int dsNumFields = Utils.readInt(is);

        int isNull = Utils.readInt(is);
        // IF THE VALUE IS 1, then we set to null else to String value.
        String dsExpandedSearch;
        if (isNull == 1) {
            dsExpandedSearch = null;
        } else {
            dsExpandedSearch = Utils.readString(is);
        }

        isNull = Utils.readInt(is);
        String dsSearchExpandToAst;
        if (isNull == 1) {
            logger.debug("The null marker is ON");
            dsSearchExpandToAst = null;
        } else {
            dsSearchExpandToAst = Utils.readString(is);
            logger.debug("This is non null -->" + dsSearchExpandToAst);
        }

        isNull = Utils.readInt(is);
        EstimateCounter dsEstimateCounter;
        if (isNull == 1) {
            dsEstimateCounter = null;
        } else {
            dsEstimateCounter = EstimateCountFactory.read(is);
        }
        String dsError = Utils.readString(is);
        long dsEstimatedEventCount = Utils.readLong(is);

        isNull = Utils.readInt(is);
        ArrayList<String> dsColumnOrder;
        if (isNull == 1) {
            dsColumnOrder = null;
        } else {
            dsColumnOrder = SearchResultFactory.readArrayList(is);
        }
        int dsHeadN = Utils.readInt(is);
        String dsHeadNSearch = Utils.readString(is);
        // Passes deploymentName before search to match the second constructor's parameter order.
        return new FederatedDataSetInfo(dsdataSetName, dsdeploymentName, dsSearch, dsID, dsNumFields, dsExpandedSearch,
                dsSearchExpandToAst, dsEstimateCounter, dsError, dsEstimatedEventCount, dsColumnOrder, dsHeadN,
                dsHeadNSearch);
    }
}
