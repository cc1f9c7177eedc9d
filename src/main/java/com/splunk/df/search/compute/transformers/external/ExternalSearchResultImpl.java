/*
 * Adapts an internal SearchResult to the ExternalSearchResult interface that external operators
 * see. The constructor copies the field names out as plain strings, field lookups go through a
 * FieldMeta built from the name, and getSearchResult hands the wrapped result back to the dataset
 * callbacks. addField, both createNew overloads and merge return new wrappers built through
 * SearchResultFactory, which is the type those callbacks cast back to.
 */
package com.splunk.df.search.compute.transformers.external;

import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.sdk.ExternalSearchResult;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class ExternalSearchResultImpl implements ExternalSearchResult {

    static final Logger logger = Logger.getLogger(ExternalSearchResultImpl.class);
    private static final long serialVersionUID = 1L;
    private SearchResult esr;
    /**
     * Names captured at construction, in the wrapped result's field order; they are not refreshed
     * if that result changes later.
     */
    private final String[] fieldNames;

    ExternalSearchResultImpl(SearchResult sr) {
        esr = sr;
        SearchResult.FieldMeta[] flds = sr.getFieldNames();
        int len = flds.length;
        this.fieldNames = new String[len];
        for (int i = 0; i < len; ++i) {
            this.fieldNames[i] = flds[i].fieldName();
        }
    }

    @Override
    public String[] getFieldNames() {
        return this.fieldNames;
    }

    @Override
    public Object getFieldValue(String fieldName) {
        return esr.getFieldValue(SearchResult.FieldMeta.newFieldMeta(fieldName));
    }

    public SearchResult getSearchResult() {
        return esr;
    }

    @Override
    public ExternalSearchResult addField(String fieldName, Object fieldValue) {
        // The replacement result is built from the current data map, names and values, and the new
        // field is put into that data map before either branch runs.
        SearchResult.SRHashMap<SearchResult.FieldMeta, Object> data = esr.getDataMap();
        SearchResult.FieldMeta[] fieldNames = esr.getFieldNames();
        Object[] fieldValues = esr.getFieldValues();
        SearchResult.FieldMeta meta = SearchResult.FieldMeta.newFieldMeta(fieldName);
        // Check for the field before the put below stores it.
        boolean exists = data.containsKey(meta);
        data.put(meta, fieldValue);
        if (exists) {
            /* field exists and overwritten */
            Object[] retFieldValues = fieldValues.clone();
            for (int i = 0; i < fieldNames.length; ++i) {
                if (meta.equals(fieldNames[i])) {
                    retFieldValues[i] = fieldValue;
                }
            }
            return new ExternalSearchResultImpl(SearchResultFactory
                    .getInstance().createSearchResult(data, fieldNames,
                            retFieldValues));
        } else {
            /* new field: grow field names/values */
            SearchResult.FieldMeta[] retFieldNames = new SearchResult.FieldMeta[fieldNames.length + 1];
            Object[] retFieldValues = new Object[fieldValues.length + 1];
            System.arraycopy(fieldNames, 0, retFieldNames, 0, fieldNames.length);
            System.arraycopy(fieldValues, 0, retFieldValues, 0, fieldValues.length);
            retFieldNames[retFieldNames.length - 1] = SearchResult.FieldMeta.newFieldMeta(fieldName);
            retFieldValues[retFieldValues.length - 1] = fieldValue;

            return new ExternalSearchResultImpl(SearchResultFactory
                    .getInstance().createSearchResult(data, retFieldNames,
                            retFieldValues));
        }
    }

    @Override
    public ExternalSearchResult createNew(HashMap<String, Object> data,
            String[] fields, Object[] values) {
        // The names become FieldMeta once and serve both to convert the data map and as the
        // result's field list, so fields and values are expected to line up index by index.
        SearchResult.FieldMeta[] fieldsMeta = getFieldMetas(fields);
        SearchResult.SRHashMap<SearchResult.FieldMeta, Object> newData = SearchResultFactory.convert(
                data, fieldsMeta);
        return new ExternalSearchResultImpl(SearchResultFactory.getInstance()
                .createSearchResult(newData, fieldsMeta, values));
    }

    private static SearchResult.FieldMeta[] getFieldMetas(String[] fieldNames) {
        SearchResult.FieldMeta[] fieldsMeta = new SearchResult.FieldMeta[fieldNames.length];
        for (int i = 0; i < fieldNames.length; ++i) {
            fieldsMeta[i] = SearchResult.FieldMeta.newFieldMeta(fieldNames[i]);
        }
        return fieldsMeta;
    }

    @Override
    public ExternalSearchResult createNew(String field, Object val) {
        return new ExternalSearchResultImpl(
                SearchResultFactory.getInstance().createSearchResult(
                        SearchResult.FieldMeta.newFieldMeta(field), val));
    }

    @Override
    public ExternalSearchResult merge(ExternalSearchResult rhs) {
        ExternalSearchResultImpl lhsi = this;
        ExternalSearchResultImpl rhsi = (ExternalSearchResultImpl) rhs;
        return new ExternalSearchResultImpl(SearchResultFactory.getInstance().merge(lhsi.getSearchResult(), 
                rhsi.getSearchResult()));
    }
    
}
