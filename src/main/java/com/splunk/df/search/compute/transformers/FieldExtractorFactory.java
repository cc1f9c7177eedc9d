/*
 * Maps each stats aggregate function to an extractor that turns one search result row into that
 * function's partial state, such as a count, a (count, sum) pair, a value set, a value-to-count
 * map, a HyperLogLog sketch or a t-digest. Callers get the shared instance, look up an extractor
 * by function, and call extract with a row, the aggregate node, the field and an ExtractionHint.
 * Most extractors branch on the hint three ways: pre-staged prestats columns, a single column
 * named after the aggregate's as-name, or the raw field value with multivalue expansion. The
 * private static helpers below parse the prestats encodings, chiefly ';'-separated value;count
 * lists with ";;" as an escaped ';', time;value pairs and value:count tuples.
 */
package com.splunk.df.search.compute.transformers;

import com.clearspring.analytics.stream.cardinality.HyperLogLog;
import com.splunk.commons.Row;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.expressions.AggregateFunction;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.visitors.ExpressionEvaluator;
import com.splunk.df.ast.AggregateNode;
import com.splunk.df.search.compute.ComputeEngineConstants;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResult.FieldMeta;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.sdk.Pair;
import com.splunk.df.search.compute.transformers.aggregatevalues.EdcErrorInfo;
import com.splunk.df.util.DFSException;
import com.splunk.df.util.MultiValueFieldParser;
import com.splunk.df.visitors.DfsSplFormatter;
import com.tdunning.math.stats.TDigest;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * The field extractor needs to first go check if the values for a given statistic exists in the pre-stats columns (only
 * if the prestats columns are available in the file). If the pre-stats columns are not available (for eg in case of raw
 * data files), we go extract the values from the actual field.
 */

public class FieldExtractorFactory implements ComputeEngineConstants
{
	/**
	 * Shared by every extractor and helper; several log calls are wrapped in isDebugEnabled
	 * checks, so those messages appear only when debug logging is on, whatever their level.
	 */
	static final Logger logger = Logger.getLogger(FieldExtractorFactory.class);
    /**
     * Created eagerly when the class loads, so the extractor table is complete before getInstance
     * can return it.
     */
    private static FieldExtractorFactory singleton = new FieldExtractorFactory();

    /**
     * Filled only by the private constructor and only read afterwards; each extractor instance is
     * shared by every caller that looks up its function, so extractors keep no per-call state.
     */
    private HashMap<AggregateFunction, FieldExtractor> extractorTable = new HashMap<AggregateFunction, FieldExtractor>();

    /**
     * Several functions share one extractor class because they need the same partial state; for
     * example AVG, MEAN and SUM all collect a (count, sum) pair, while STDEV, STDEVP, VAR and VARP
     * all collect (count, (sum, sum of squares)). FIRST and LAST use the same class, told apart by
     * the ThresholdType passed in.
     */
    private FieldExtractorFactory()
    {
        extractorTable.put(AggregateFunction.AVG, new CountAndSumExtractor());
        extractorTable.put(AggregateFunction.COUNT, new CountFieldExtractor());
        extractorTable.put(AggregateFunction.DC, new ValuesSetExtractor());
        extractorTable.put(AggregateFunction.DISTINCT_COUNT, new ValuesSetExtractor());
        extractorTable.put(AggregateFunction.EARLIEST, new EarliestValueExtractor());
        extractorTable.put(AggregateFunction.EARLIEST_TIME, new EarliestValueExtractor());
        extractorTable.put(AggregateFunction.EXACTPERC_X, new ValuesAndCountsExtractor());
        extractorTable.put(AggregateFunction.PERC_X, new PercValueExtractor());
        extractorTable.put(AggregateFunction.UPPERPERC_X, new PercValueExtractor());
        extractorTable.put(AggregateFunction.ESTDC, new ValuesAndCountsExtractor());
        extractorTable.put(AggregateFunction.FIRST, new OrderedValuesExtractor(ThresholdType.FIRST));
        extractorTable.put(AggregateFunction.LATEST, new LatestValueExtractor());
        extractorTable.put(AggregateFunction.LATEST_TIME, new LatestValueExtractor());
        extractorTable.put(AggregateFunction.LAST, new OrderedValuesExtractor(ThresholdType.LAST));
        extractorTable.put(AggregateFunction.LIST, new ValuesListExtractor());
        extractorTable.put(AggregateFunction.MAX, new MaxValueExtractor());
        extractorTable.put(AggregateFunction.MEAN, new CountAndSumExtractor());
        extractorTable.put(AggregateFunction.MEDIAN, new QuantileValueExtractor());
        extractorTable.put(AggregateFunction.MIN, new MinValueExtractor());
        extractorTable.put(AggregateFunction.MODE, new ValuesAndCountsExtractor());
        extractorTable.put(AggregateFunction.RANGE, new RangeExtractor());
        extractorTable.put(AggregateFunction.SPARKLINE, new SparklineValuesExtractor());
        extractorTable.put(AggregateFunction.STDEV, new CountSumAndSumSquareExtractor());
        extractorTable.put(AggregateFunction.STDEVP, new CountSumAndSumSquareExtractor());
        extractorTable.put(AggregateFunction.SUM, new CountAndSumExtractor());
        extractorTable.put(AggregateFunction.SUMSQ, new CountAndSumSquareExtractor());
        extractorTable.put(AggregateFunction.VALUES, new ValuesSetExtractor());
        extractorTable.put(AggregateFunction.VAR, new CountSumAndSumSquareExtractor());
        extractorTable.put(AggregateFunction.VARP, new CountSumAndSumSquareExtractor());
        extractorTable.put(AggregateFunction.ESTDC_ERROR, new ValuesAndCountsExtractor());
    }

    public static FieldExtractorFactory getInstance()
    {
        return singleton;
    }

    /**
     * Looks the function up in the table; a function with no entry is logged at debug level and
     * then rejected with a RuntimeException, so callers never receive null.
     */
    public FieldExtractor getFieldExtractor(AggregateFunction func)
    {
    	 FieldExtractor fieldExtractor = extractorTable.get(func);
         if (fieldExtractor == null) {
        	 logger.debug("Extraction not supported for aggregation function: " + func);
             throw new RuntimeException("Extraction not supported for aggregation function: " + func);
         }
         return fieldExtractor;
    }

    /**
     * Returns the field holding precomputed results: the formatted eval expression when the
     * aggregate has one, otherwise the given field.
     */
    static private final DfsSplFormatter formatter = new DfsSplFormatter();
    /**
     * When the aggregate has no eval expression the given field is returned unchanged, even if it
     * is null, which the count extractor relies on to pick its fallback column. Otherwise the
     * expression is rendered to text with the shared formatter, and that text becomes a new
     * FieldMeta or replaces the name of the given one through reset.
     */
    public static FieldMeta getPrecomputedResultsFieldName(AggregateNode aggregateNode, FieldMeta field)
    {

        if (aggregateNode.getEvalFunc() == null) {
            return field;
        } else {
            if (field == null) {
                field = FieldMeta.newFieldMeta(aggregateNode.getEvalFunc().accept(formatter));
            } else {
                field = field.reset(aggregateNode.getEvalFunc().accept(formatter));
            }
        }
        return field;
    }

    /**
     * Without an eval expression this reads the field's own column, and returns null when the
     * field name is null or blank; field itself must be non-null on this path, since fieldName()
     * is called on it. With an eval expression a fresh ExpressionEvaluator prepares the expression
     * and evaluates it against a Row built from the row's converted data map, so the field
     * argument is ignored.
     */
    public static Object extractValueFromSearchResult(AggregateNode aggregateNode, FieldMeta field, SearchResult sr)
    {
        Object result = null;
        if (aggregateNode.getEvalFunc() == null) {
            if (field.fieldName() != null && !field.fieldName().trim().equals("")) {
                result = sr.getFieldValue(field);
            }
        } else {
            ExpressionEvaluator expressionEvaluator = new ExpressionEvaluator();
            Node node = expressionEvaluator.prepare(aggregateNode.getEvalFunc());
            result = expressionEvaluator.evaluate(node, new Row(SearchResultFactory.convert(sr.getDataMap())));
        }
        return result;
    }

    /*
     * ---------------------------------------------------------------
     * The internal field extractors, providing a standard interface
     * for extracting statistics
     * ---------------------------------------------------------------
     */
                                

    private static class CountFieldExtractor implements FieldExtractor
    {
        /**
         * Produces a Long count for this row. Pre-staged data reads a count column, no-pre-staging
         * data reads the formatted column directly, and raw data counts the values present;
         * anything missing or unparsable yields 0 through parseLongWithErrorHandling.
         */
        @Override
        public Object extract(SearchResult sr, AggregateNode aggregateNode, FieldMeta field, ExtractionHint fieldExtractionHint)
        {
            Long count = 0L;

            if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_PRE_STAGED)) {
                // Null here only when both the aggregate's eval expression and the field are null,
                // which leads to the fallback column name below.
                FieldMeta newField = getPrecomputedResultsFieldName(aggregateNode, field);

                //The value in the psrsvd_gc field should not be null. If it is, the parse method will
                //return 0
                if (newField == null) {
                    //Need to use a new field name if the original one returned is null
                    newField = FieldMeta.newFieldMeta("psrsvd_gc");
                } else {
                    // A named field reads its count from the column whose name is the field name
                    // with psrsvd_ct_ prefixed, unlike the no-pre-staging branch, which adds no
                    // prefix.
                    newField = newField.prepend("psrsvd_ct_");
                }
                count = parseLongWithErrorHandling(sr.getFieldValue(newField));
            } else if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_NO_PRE_STAGING)) {
                FieldMeta newField = getPrecomputedResultsFieldName(aggregateNode, field);

                if (newField == null) {
                    //Need to use a new field name if the original one returned is null
                    newField = FieldMeta.newFieldMeta("psrsvd_gc");
                }
                count = parseLongWithErrorHandling(sr.getFieldValue(newField));
            } else {
                FieldNode fieldNode = aggregateNode.getField();

                // With no field, each row counts as one event whatever its contents.
                if (field == null) {
                    count = 1l;
                } else {
                    Object result = extractValueFromSearchResult(aggregateNode, field, sr);
                    // A null or empty value leaves the count at 0; a multivalue with three parts
                    // counts 3, and any other value counts 1.
                    if (result != null && !result.toString().isEmpty()) {
                        if (isMultiValuedField(sr, fieldNode, field, result)) {
                            Object[] mvVal = getValueFromMultiValuedField(sr, fieldNode, result);
                            count = Long.valueOf(mvVal.length);
                        } else {
                            count = 1l;
                        }
                    }
                }
            }
            return count;
        }

    }

    /**
     * Produces a Pair of (count, sum) as Long and Double, which AVG, MEAN and SUM all collect.
     * Input that cannot be read as a number contributes (0, 0.0), not an error, so one bad row
     * does not stop the aggregation.
     */
    private static class CountAndSumExtractor implements FieldExtractor
    {
        @Override
        public Object extract(SearchResult sr, AggregateNode aggregateNode, FieldMeta field, ExtractionHint fieldExtractionHint)
        {
            Object result;
            if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_PRE_STAGED)) {
                FieldMeta newField = getPrecomputedResultsFieldName(aggregateNode, field);
                // Reads the prestats count and sum columns; if either is missing or unparsable the
                // pair is (0, 0.0).
                result = getCountAndSumPairForField(sr, newField, SumType.SUM);
            } else if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_NO_PRE_STAGING)) {
                // Reads the column named after the aggregate's as-name, so a value of "3.5" gives
                // (1, 3.5). A non-numeric value makes the BigDecimal constructor throw
                // NumberFormatException, which gives (0, 0.0).
                Object value = sr.getFieldValue(FieldMeta.newFieldMeta(aggregateNode.getAsName()));
                if (value != null) {
                    try {
                        result = new Pair<Long, Double>(1L, new BigDecimal(value.toString()).doubleValue());
                    } catch (NumberFormatException e) {
                        result = new Pair<Long, Double>(0L, 0.0);
                    }
                } else {
                    result = new Pair<Long, Double>(0l, 0.0);
                }
            } else {
                Object value = extractValueFromSearchResult(aggregateNode, field, sr);
                FieldNode fieldNode = aggregateNode.getField();

                // Each part is parsed on its own, and parts that are not numbers are skipped
                // without counting; parts "2", "x", "5" give (2, 7.0).
                if (isMultiValuedField(sr, fieldNode, field, value)) {
                    Object[] parts = getValueFromMultiValuedField(sr, fieldNode, value);
                    long count = 0;
                    double sum = 0.0;
                    for (Object part : parts) {
                        try {
                            Double doubleVal = Double.parseDouble(part.toString());
                            sum += doubleVal;
                            count += 1l;
                        } catch (Exception e) {}
                    }
                    result = new Pair<Long, Double>(count, sum);
                } else {
                    try {
                        // Long, Integer and Double values convert directly; any other type goes
                        // through its string form. A null value throws inside the try and so also
                        // ends as (0, 0.0).
                        if (value instanceof Long) {
                            result = new Pair<Long, Double>(1L, ((Long)value).doubleValue());
                        } else if (value instanceof Integer) {
                            result = new Pair<Long, Double>(1L, ((Integer)value).doubleValue());
                        } else if (value instanceof Double) {
                            result = new Pair<Long, Double>(1L, ((Double)value).doubleValue());
                        } else {
                            result = new Pair<Long, Double>(1L, new BigDecimal(value.toString()).doubleValue());
                        }
                    } catch (Exception e) {
                        result = new Pair<Long, Double>(0L, 0.0);
                    }
                }
            }
            return result;
        }
    }

    /**
     * Produces (count, sum of squares) for SUMSQ, in the same three modes as the count-and-sum
     * extractor but squaring each value before adding it.
     */
    private static class CountAndSumSquareExtractor implements FieldExtractor
    {
        @Override
        public Object extract(SearchResult sr, AggregateNode aggregateNode, FieldMeta field, ExtractionHint fieldExtractionHint)
        {
            FieldMeta newField = null;
            if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_PRE_STAGED)) {
                newField = getPrecomputedResultsFieldName(aggregateNode, field);
                // Returns at once with the prestats count and squared-sum columns, or (0, 0.0)
                // when either is missing.
                return getCountAndSumPairForField(sr, newField, SumType.SUM_SQUARED);
            } else {
                Object result;
                if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_NO_PRE_STAGING)) {
                    Object value = sr.getFieldValue(FieldMeta.newFieldMeta(aggregateNode.getAsName()));
                    if (value != null) {
                        try {
                            // A value of "3" in the as-name column gives (1, 9.0).
                            Double doubleVal = new BigDecimal(value.toString()).doubleValue();
                            result = new Pair<Long, Double>(1L, doubleVal * doubleVal);
                        } catch (NumberFormatException e) {
                            result = new Pair<Long, Double>(0L, 0.0);
                        }
                    } else {
                        result = new Pair<Long, Double>(0l, 0.0);
                    }
                } else {
                    Object value = extractValueFromSearchResult(aggregateNode, field, sr);
                    FieldNode fieldNode = aggregateNode.getField();

                    if (isMultiValuedField(sr, fieldNode, field, value)) {
                        Object[] parts = getValueFromMultiValuedField(sr, fieldNode, value);
                        long count = 0;
                        double sum = 0.0;
                        // Parts "3", "4" give (2, 25.0); non-numeric parts are skipped and not
                        // counted.
                        for (Object part : parts) {
                            try {
                                Double doubleVal = Double.parseDouble(part.toString());
                                sum += (doubleVal * doubleVal);
                                count ++;
                            } catch (Exception e) {}
                        }
                        result = new Pair<Long, Double>(count, sum);
                    } else {
                        try {
                            Double doubleVal = new BigDecimal(value.toString()).doubleValue();
                            result = new Pair<Long, Double>(1L, doubleVal * doubleVal);
                        } catch (Exception e) {
                            logger.debug(String.format("Error converting field value %s to long for field %s", value, newField));
                            result = new Pair<Long, Double>(0l, 0.0);
                        }
                    }
                }
                return result;
            }
        }
    }

    /**
     * Produces (count, (sum, sum of squares)) as nested Pairs, the state STDEV, STDEVP, VAR and
     * VARP all need. Missing, null or unparsable input gives the all-zero triple, and the
     * no-pre-staging mode is rejected.
     */
    private static class CountSumAndSumSquareExtractor implements FieldExtractor
    {
        @Override
        public Object extract(SearchResult sr, AggregateNode aggregateNode, FieldMeta field, ExtractionHint fieldExtractionHint)
        {
            FieldMeta newField = null;
            Object result;
            if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_PRE_STAGED)) {
                newField = getPrecomputedResultsFieldName(aggregateNode, field);
                // The helper returns null when any of the three prestats columns is missing or
                // unparsable, and that null becomes the zero triple below.
                result = getCountSumAndSumSquareForField(sr, newField);
                if (result == null) {
                    result = new Pair<Long, Pair<Double, Double>>(0l, new Pair<Double, Double>(0.0, 0.0));
                }
            } else if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_NO_PRE_STAGING)) {
                throw new UnsupportedOperationException("Stats function '" + aggregateNode.getFunction() + "' not supported for PRECOMPUTED_NO_PRE_STAGING data");
            } else {
                Object value = extractValueFromSearchResult(aggregateNode, field, sr);
                FieldNode fieldNode = aggregateNode.getField();
                if (isMultiValuedField(sr, fieldNode, field, value)) {
                    Object[] parts = getValueFromMultiValuedField(sr, fieldNode, value);
                    long count = 0;
                    double sum = 0.0;
                    double sumsq = 0.0;
                    // Parts "1", "2", "3" give (3, (6.0, 14.0)); a part that fails to parse is
                    // left out of all three totals.
                    for (Object part : parts) {
                        try {
                            Double doubleVal = Double.parseDouble(part.toString());
                            sum += doubleVal;
                            sumsq += (doubleVal * doubleVal);
                            count ++;
                        } catch (Exception e) {}
                    }
                    result = new Pair<Long, Pair<Double, Double>>(count, new Pair<Double, Double>(sum, sumsq));
                } else {
                    // The early return keeps a null single value from reaching BigDecimal and
                    // gives the zero triple directly.
                    if (value == null) {
                        return new Pair<Long, Pair<Double, Double>>(0l, new Pair<Double, Double>(0.0, 0.0));
                    }
                    try {
                        Double doubleVal = new BigDecimal(value.toString()).doubleValue();
                        result = new Pair<Long, Pair<Double, Double>>(1L, new Pair<Double, Double>(doubleVal, doubleVal * doubleVal));
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (logger.isDebugEnabled()) {
                        	logger.error(String.format("Error converting field value %s to long for field %s", value, newField));
                        }
                        result = new Pair<Long, Pair<Double, Double>>(0l, new Pair<Double, Double>(0.0, 0.0));
                    }
                }
            }
            return result;
        }
    }

    /**
     * Produces a Set of distinct values for DC, DISTINCT_COUNT and VALUES. Every mode returns a
     * new HashSet, empty when there is no value, so callers can merge sets without null checks.
     */
    private static class ValuesSetExtractor implements FieldExtractor
    {
        @Override
        public Object extract(SearchResult sr, AggregateNode aggregateNode, FieldMeta field, ExtractionHint fieldExtractionHint)
        {
            if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_PRE_STAGED)) {
                FieldMeta newField = getPrecomputedResultsFieldName(aggregateNode, field);
                Map<Object, Long> valCounts = getValuesAndCountsForField(sr, newField);
                // Only the distinct values matter here, so the counts parsed from the prestats
                // column are dropped and just the keys are kept.
                return new HashSet<Object>(valCounts.keySet());
            } else if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_NO_PRE_STAGING)) {
                Object result = sr.getFieldValue(FieldMeta.newFieldMeta(aggregateNode.getAsName()));
                if (result != null) {
                    // The as-name column holds a bracketed, comma-separated list; "[a, b, a]"
                    // becomes the set {a, b}.
                    return new HashSet<Object>(Arrays.asList(getArrayFromMVString(result.toString())));
                } else {
                    return new HashSet<Object>();
                }
            } else {
                Set<Object> valuesSet = new HashSet<Object>();
                Object result = extractValueFromSearchResult(aggregateNode, field, sr);
                FieldNode fieldNode = aggregateNode.getField();

                if (result != null) {
                    if (isMultiValuedField(sr, fieldNode, field, result)) {
                        Object[] mvVal = getValueFromMultiValuedField(sr, fieldNode, result);
                        // Multivalue parts are added as they are, while a single value is added as
                        // its string form, so a numeric value is stored as text.
                        valuesSet.addAll(Arrays.asList(mvVal));
                    } else {
                        valuesSet.add(result.toString());
                    }
                }
                return valuesSet;
            }
        }

    }

    /**
     * Serves EXACTPERC_X, ESTDC, MODE and ESTDC_ERROR. ESTDC yields the byte form of a HyperLogLog
     * sketch, ESTDC_ERROR yields an EdcErrorInfo holding both the distinct values and the sketch
     * bytes, and the others yield a value-to-count map. The no-pre-staging mode is rejected.
     */
    private static class ValuesAndCountsExtractor implements FieldExtractor
    {
        /**
         * Every aggregation function that deals with in memory values and their counts
         */
        @Override
        public Object extract(SearchResult sr, AggregateNode aggregateNode, FieldMeta field, ExtractionHint fieldExtractionHint)
        {
            Object result = null;
            if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_PRE_STAGED)) {
                FieldMeta newField = getPrecomputedResultsFieldName(aggregateNode, field);
                // ESTDC and ESTDC_ERROR both build their sketch from the same prestats multivalue
                // column that holds the value;count list.
                if (aggregateNode.getFunction() == AggregateFunction.ESTDC) {
                    result = getHyperLogLogForValue(sr, newField);
                    getValuesAndCountsForField(sr, newField);
                } else if (aggregateNode.getFunction() == AggregateFunction.ESTDC_ERROR) {
                	byte[] hllBytes = getHyperLogLogForValue(sr, newField);
                	Map<Object, Long> values = getValuesAndCountsForField(sr, newField);
                	// ESTDC_ERROR keeps the distinct values next to the sketch bytes and returns
                	// here, skipping the null fallback at the end.
                	return new EdcErrorInfo(values.keySet(), hllBytes);
                } else {
                    result = getValuesAndCountsForField(sr, newField);
                }
            } else if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_NO_PRE_STAGING)) {
                throw new UnsupportedOperationException("Stats function '" + aggregateNode.getFunction() + "' not supported for PRECOMPUTED_NO_PRE_STAGING data");
            } else {
                Object value = extractValueFromSearchResult(aggregateNode, field, sr);
                FieldNode fieldNode = aggregateNode.getField();

                if (value != null) {
                    if (aggregateNode.getFunction() == AggregateFunction.ESTDC) {
                        try{
                            if (isMultiValuedField(sr, fieldNode, field, value)) {
                                Object[] valParts = getValueFromMultiValuedField(sr, fieldNode, value);
                                if (valParts == null || valParts.length == 0) {
                                    result = computeHyperLogLog("").getBytes();
                                } else {
                                     // Each part is turned into a value;count entry with count 1,
                                     // so parts a and b become "a;1;b;1", the format
                                     // computeHyperLogLog parses; an empty part list gives an
                                     // empty sketch.
                                     result = computeHyperLogLog(String.format("%s%s", StringUtils.join(valParts, ";1;"), ";1")).getBytes();
                                }
                            } else {
                                result = computeHyperLogLog(value + ";1").getBytes();
                            }
                        }
                        catch(Exception e) {
                            // Sketch failures, including IOException from getBytes, are rethrown
                            // unchecked and end the extraction.
                            throw new RuntimeException(e);
                        }
                    } else if (aggregateNode.getFunction() == AggregateFunction.ESTDC_ERROR) {
                    	HyperLogLog loglog;
                    	Set<Object> valuesSet;
                        try{
                            if (isMultiValuedField(sr, fieldNode, field, value)) {
                                Object[] valParts = getValueFromMultiValuedField(sr, fieldNode, value);
                                if (valParts == null || valParts.length == 0) {
                                	loglog = computeHyperLogLog("");
                                } else {
                                    loglog = computeHyperLogLog(String.format("%s%s", StringUtils.join(valParts, ";1;"), ";1"));
                                }
                                // The distinct-value set is built from the raw parts and is paired
                                // with the sketch of those same parts.
                                valuesSet = new HashSet<Object>(Arrays.asList(valParts));
                                return new EdcErrorInfo(valuesSet, loglog.getBytes());
                            } else {
                            	loglog = computeHyperLogLog(value + ";1");
                            	valuesSet = new HashSet<Object>();
                            	valuesSet.add(value);
                            	return new EdcErrorInfo(valuesSet, loglog.getBytes());
                            }
                        }
                        catch(Exception e) {
                            throw new RuntimeException(e);
                        }
                    } else {
                        Map<Object, Long> valCounts = new HashMap<Object, Long>();
                        // Counts repeats among the parts, so parts a, b, a give {a=2, b=1}; a
                        // single value counts once.
                        if (isMultiValuedField(sr, fieldNode, field, value)) {
                            Object[] parts = getValueFromMultiValuedField(sr, fieldNode, value);
                            for (Object part : parts) {
                                if (valCounts.containsKey(part)) {
                                    valCounts.put(part, valCounts.get(part) + 1l);
                                } else {
                                    valCounts.put(part, 1l);
                                }
                            }
                        } else {
                            valCounts.put(value, 1l);
                        }
                        result = valCounts;
                    }
                }
            }

            // Reached when the raw value is null. ESTDC gets the bytes of an empty sketch; every
            // other function, ESTDC_ERROR included, gets an empty map.
            if (result == null) {
                if (AggregateFunction.ESTDC != aggregateNode.getFunction()) {
                    return new HashMap();
                } else {
                    try {
                        return new HyperLogLog(16).getBytes();
                    } catch (IOException e) {
                        throw new DFSException(e);
                    }
                }
            }

            return result;
        }

    }

    /**
     * Produces a List of values for LIST, keeping order and duplicates, unlike the set extractor.
     */
    private static class ValuesListExtractor implements FieldExtractor
    {

        @Override
        public Object extract(SearchResult sr, AggregateNode aggregateNode, FieldMeta field, ExtractionHint fieldExtractionHint)
        {
            Object result = null;
            if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_PRE_STAGED)) {
                FieldMeta newField = getPrecomputedResultsFieldName(aggregateNode, field);
                // Splits the prestats list column on ';'. The list is fixed-size when built from
                // the column and a growable ArrayList when the column is empty or missing.
                result = getValuesForField(sr, newField);
            }

            else if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_NO_PRE_STAGING)) {
                throw new UnsupportedOperationException("Stats function '" + aggregateNode.getFunction() + "' not supported for PRECOMPUTED_NO_PRE_STAGING data");
            }
            else {
                List<Object> valuesList = new ArrayList<Object>();
                Object val = extractValueFromSearchResult(aggregateNode, field, sr);
                FieldNode fieldNode = aggregateNode.getField();

                if (val != null) {
                    if (isMultiValuedField(sr, fieldNode, field, val)) {
                        Object[] mvVal = getValueFromMultiValuedField(sr, fieldNode, val);
                        valuesList.addAll(Arrays.asList(mvVal));
                    } else {
                        valuesList.add(val.toString());
                    }
                }
                result = valuesList;
            }
            return result;
        }
    }

    /**
     * Feeds the values into a t-digest and returns the digest's compact byte encoding in a
     * ByteBuffer; it serves PERC_X and UPPERPERC_X. Pre-staged input with no percentile column
     * gives null, not an empty digest.
     */
    private static class PercValueExtractor implements FieldExtractor
    {
        @Override
        public Object extract(SearchResult sr, AggregateNode aggregateNode, FieldMeta field, ExtractionHint fieldExtractionHint)
        {
            // The compression setting comes from ComputeEngineConstants, and the same setting is
            // used by the median extractor.
            TDigest digest = TDigest.createMergingDigest(QUANTILE_DIGEST_COMPRESSION);

            if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_PRE_STAGED)) {
                // Reads the field's own percentile column, not the eval-derived name that
                // getPrecomputedResultsFieldName would give.
                Object value = sr.getFieldValue(field.getPrestatsPercName());
                if (null == value) {
                    return null;
                }
                String str = value.toString();
                // The column holds ';'-separated value:count tuples, such as "12.5:3;40:1".
                String [] parts = str.split(";");
                for (String part : parts) {
                    try {
                        String [] splits = part.split(":");
                        String obj = splits[0];
                        long count = Long.parseLong(splits[1]);
                        // TDigest.add takes an int weight, so a long count is split into full
                        // Integer.MAX_VALUE chunks plus a remainder. A count of 5000000000 becomes
                        // two chunks of 2147483647 and a remainder of 705032706.
                        int remain = (int)(count % Integer.MAX_VALUE);
                        int multiples = (int)(count / Integer.MAX_VALUE);

                        //first cram Integer.MAX_VALUE weights into the tdigest for each full multiple of the count
                        for (int i = 0; i < multiples; i++) {
                            String val = obj;

                            if (val != null && !val.isEmpty()) {
                                digest.add(Double.parseDouble(val), Integer.MAX_VALUE);
                            }
                        }

                        //now cram the remaining count into the tdigest
                        if (remain > 0) {
                            String val = obj;

                            if (val != null && !val.isEmpty()) {
                                digest.add(Double.parseDouble(val), remain);                                    
                            }
                        }
                        
                    } catch (Exception e) {
                    	// A malformed tuple, such as one missing its count or with a non-numeric
                    	// value, is logged at debug level and skipped, and the rest are still
                    	// added.
                    	logger.debug(String.format("Error parsing value %s as a value:count format tuple", part));
                    }
                }
            } else if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_NO_PRE_STAGING)) {
                throw new UnsupportedOperationException(
                        "Stats function '" + aggregateNode.getFunction() + "' not supported for PRECOMPUTED_NO_PRE_STAGING data");
            } else {
                Object result = extractValueFromSearchResult(aggregateNode, field, sr);
                FieldNode fieldNode = aggregateNode.getField();

                if (result != null) {
                    if (isMultiValuedField(sr, fieldNode, field, result)) {
                        Object[] parts = getValueFromMultiValuedField(sr, fieldNode, result);
                        for (Object part : parts) {
                            try {
                                // A non-numeric part is skipped, but a non-numeric single value
                                // below is parsed outside any try, so its NumberFormatException
                                // reaches the caller.
                                digest.add(Double.parseDouble(part.toString()));
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        String str = result.toString();
                        if (str != null && !str.isEmpty()) {
                            digest.add(Double.parseDouble(str));
                        }
                    }
                }
            }

            // The buffer is sized exactly to the digest's compact encoding before the digest
            // writes into it.
            ByteBuffer output = ByteBuffer.allocate(digest.smallByteSize());
            digest.asSmallBytes(output);
            return output;
        }
    }

    /**
     * Builds a t-digest for MEDIAN like the percentile extractor but returns the TDigest object
     * itself, not its bytes. Its pre-staged parser is more lenient: it trims each tuple and skips
     * empty tuples, tuples without a ':' and tuples with an empty value.
     */
    private static class QuantileValueExtractor implements FieldExtractor
    {
        @Override
        public Object extract(SearchResult sr, AggregateNode aggregateNode, FieldMeta field, ExtractionHint fieldExtractionHint)
        {
            TDigest digest = TDigest.createMergingDigest(QUANTILE_DIGEST_COMPRESSION);

            if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_PRE_STAGED)) {
                Object value = sr.getFieldValue(field.getPrestatsPercName());

                if (null == value) {
                    return null;
                }
                String str = value.toString();
                String [] parts = str.split(";");

                for (String part : parts) {
                    part = part.trim();

                    if (part.isEmpty()) {
                        continue;
                    }
                    
                    try {
                    	String [] splits = part.split(":");

                    	// A tuple with no ':' gives a single split and is skipped here without a
                    	// warning.
                    	if (splits.length >= 2) {
                            String obj = splits[0].trim();

                            if (obj.isEmpty()) {
                                continue;
                            }
                        
                            long count = Long.parseLong(splits[1]);
                            int remain = (int)(count % Integer.MAX_VALUE);
                            int multiples = (int)(count / Integer.MAX_VALUE);

                            //first cram Integer.MAX_VALUE weights into the tdigest for each full multiple of the count
                            for (int i = 0; i < multiples; i++) {
                                String val = obj;

                                if (val != null && !val.isEmpty()) {
                                    digest.add(Double.parseDouble(val), Integer.MAX_VALUE);
                                }
                            }

                            //now cram the remaining count into the tdigest
                            if (remain > 0) {
                                String val = obj;

                                if (val != null && !val.isEmpty()) {
                                    digest.add(Double.parseDouble(val), remain);
                                }
                            }
                        }
                    } catch (Exception e) {
                    	// Other parse failures, such as a non-numeric count, are logged at warn
                    	// level, and that tuple is skipped.
                    	logger.warn(String.format("error parsing value: %s, as a value:count format tuple", part));
                    }
                }
            } else if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_NO_PRE_STAGING)) {
                throw new UnsupportedOperationException(
                        "Stats function '" + aggregateNode.getFunction() + "' not supported for PRECOMPUTED_NO_PRE_STAGING data");
            } else {
                Object result = extractValueFromSearchResult(aggregateNode, field, sr);
                FieldNode fieldNode = aggregateNode.getField();

                if (result != null) {
                    if (isMultiValuedField(sr, fieldNode, field, result)) {
                        Object[] parts = getValueFromMultiValuedField(sr, fieldNode, result);
                        for (Object part : parts) {
                            try {
                                digest.add(Double.parseDouble(part.toString()));
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        String str = result.toString();
                        if (str != null && !str.isEmpty()) {
                            digest.add(Double.parseDouble(str));
                        }
                    }
                }
            }

            return digest;
        }
    }

    /**
     * Produces a (timestamp, value) Pair for EARLIEST and EARLIEST_TIME. When nothing usable is
     * found it returns (Double.MAX_VALUE, ""), a time no real timestamp can be later than, so any
     * real row wins when earliest times are compared.
     */
    private static class EarliestValueExtractor implements FieldExtractor
    {
        @Override
        public Object extract(SearchResult sr, AggregateNode aggregateNode, FieldMeta field, ExtractionHint fieldExtractionHint)
        {
            if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_PRE_STAGED)) {
                // Reads a time;value string from the earliest-time prestats column of the field as
                // given, without applying any eval expression.
                Object result = getTimeAndValueForField(sr, field, TimeType.EARLIEST);
                if (null == result) {
                    return new Pair<Double, Object>(Double.MAX_VALUE, "");
                }
                return result;
            } else if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_NO_PRE_STAGING)) {
                throw new UnsupportedOperationException("Stats function '" + aggregateNode.getFunction() + "' not supported for PRECOMPUTED_NO_PRE_STAGING data");
            } else {
                // Raw data reads the field's own column and the row's _time column; both must be
                // present and non-empty, and _time must parse as a double.
                if (field.fieldName() != null && !field.fieldName().trim().equals("")) {
                    Object val = sr.getFieldValue(field);
                    Object _time = sr.getFieldValue(SearchResult._TIME_FIELD_META);

                    if (val != null && _time != null && !val.toString().isEmpty() && !_time.toString().isEmpty()) {
                        try {
                            Double timestamp = Double.parseDouble(_time.toString());
                            return new Pair<Double, Object>(timestamp, val);
                        } catch (Exception e) {
                        	logger.debug(String.format("Error converting field value %s to long for field %s", val, "_time"));
                        }
                    }


                    return new Pair<Double, Object>(Double.MAX_VALUE, "");
                } else {
                    return new Pair<Double, Object>(Double.MAX_VALUE, "");
                }
            }
        }
    }

    /**
     * Serves FIRST and LAST, told apart by the thresholdType fixed when the table is built. It
     * returns a single value, not a pair, in all three modes.
     */
    private static class OrderedValuesExtractor implements FieldExtractor
    {
        ThresholdType thresholdType;

        OrderedValuesExtractor(ThresholdType thresholdType)
        {
            this.thresholdType = thresholdType;
        }

        @Override
        public Object extract(SearchResult sr, AggregateNode aggregateNode, FieldMeta field, ExtractionHint fieldExtractionHint)
        {
            if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_PRE_STAGED)) {
                // Reads the first or last prestats column, logging at debug level when it is null.
                return getThresholdValueForField(sr, field, thresholdType, true);
            } else if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_NO_PRE_STAGING)) {
                return sr.getFieldValue(FieldMeta.newFieldMeta(aggregateNode.getAsName()));
            } else {
                if (field.fieldName() != null && !field.fieldName().trim().equals("")) {
                    Object value = sr.getFieldValue(field);
                    FieldNode fieldNode = aggregateNode.getField();
                    if (isMultiValuedField(sr, fieldNode, field, value)) {
                        Object[] parts = getValueFromMultiValuedField(sr, fieldNode, value);
                        // For a multivalue, FIRST takes the first part and LAST the last; parts a,
                        // b, c give a or c.
                        if (thresholdType.equals(ThresholdType.FIRST)) {
                            return parts[0];
                        } else {
                            return parts[parts.length - 1];
                        }
                    } else {
                        return value;
                    }
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * The counterpart of the earliest extractor for LATEST and LATEST_TIME, returning (timestamp,
     * value). Its fallback is (Double.MIN_VALUE, ""); Double.MIN_VALUE is the smallest positive
     * double, not the most negative one, so only a positive timestamp compares as later.
     */
    private static class LatestValueExtractor implements FieldExtractor
    {
        @Override
        public Object extract(SearchResult sr, AggregateNode aggregateNode, FieldMeta field, ExtractionHint fieldExtractionHint)
        {
            if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_PRE_STAGED)) {
                // Parses the time;value string from the latest-time prestats column of the field
                // as given.
                Object result = getTimeAndValueForField(sr, field, TimeType.LATEST);
                if (null == result) {
                    return new Pair<Double, Object>(Double.MIN_VALUE, "");
                }
                return result;
            } else if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_NO_PRE_STAGING)) {
                throw new UnsupportedOperationException("Stats function '" + aggregateNode.getFunction() + "' not supported for PRECOMPUTED_NO_PRE_STAGING data");
            } else {

                if (field.fieldName() != null && !field.fieldName().trim().equals("")) {
                    Object val = sr.getFieldValue(field);
                    Object _time = sr.getFieldValue(SearchResult._TIME_FIELD_META);

                    // Both the field value and _time must be present and non-empty; an unparsable
                    // _time falls through to the fallback pair after an error log that only
                    // happens with debug enabled.
                    if (val != null && _time != null && !val.toString().isEmpty() && !_time.toString().isEmpty()) {
                        try {
                            Double timestamp = Double.parseDouble(_time.toString());
                            return new Pair<Double, Object>(timestamp, val);
                        } catch (Exception e) {
                            if (logger.isDebugEnabled()) {
                                logger.error(String.format("Error converting field value %s to long for field %s", val, "_time"));
                            }
                        }
                    }
                    return new Pair<Double, Object>(Double.MIN_VALUE, "");
                } else {
                    return new Pair<Double, Object>(Double.MIN_VALUE, "");
                }
            }
        }
    }

    /**
     * Returns the smallest value for MIN. Numbers win over strings: a numeric minimum is returned
     * when any value parses as a number, and a lexicographic string minimum only when none does.
     */
    private static class MinValueExtractor implements FieldExtractor
    {
        @Override
        public Object extract(SearchResult sr, AggregateNode aggregateNode, FieldMeta field, ExtractionHint fieldExtractionHint)
        {
            if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_PRE_STAGED)) {
                FieldMeta newField = getPrecomputedResultsFieldName(aggregateNode, field);
                // The numeric min column is tried first without logging, and the string min column
                // is read only when that is null.
                Object obj = getThresholdValueForField(sr, newField, ThresholdType.MIN, false);
                if (obj == null) {
                    obj = getThresholdValueForField(sr, newField, ThresholdType.MIN_STR, true);
                }
                return obj;
            } else if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_NO_PRE_STAGING)) {
                Object result = sr.getFieldValue(FieldMeta.newFieldMeta(aggregateNode.getAsName()));
                return result;
            } else {
                Object result = extractValueFromSearchResult(aggregateNode, field, sr);
                FieldNode fieldNode = aggregateNode.getField();

                if (result != null) {
                    if (isMultiValuedField(sr, fieldNode, field, result)) {
                        Object[] parts = getValueFromMultiValuedField(sr, fieldNode, result);
                        Double minVal = null;
                        String minStr = null;
                        // Parts "5", "abc", "2" give 2.0, while parts "b", "a" give "a", the
                        // string that sorts first.
                        for (Object part : parts) {
                            String partStr = part.toString();
                            try {
                                Double doubleVal = Double.parseDouble(partStr);
                                if (minVal == null) {
                                    minVal = doubleVal;
                                } else {
                                    minVal = doubleVal < minVal ? doubleVal : minVal;
                                }
                            } catch (Exception e) {
                                if (minStr == null) {
                                    minStr = partStr;
                                } else {
                                    minStr = minStr.compareTo(part.toString()) < 0 ? minStr : partStr;
                                }
                            }
                        }
                        if (minVal == null) {
                            return minStr;
                        } else {
                            return minVal;
                        }
                    } else {
                        // A Number is normalised to a double through BigDecimal; any other single
                        // value, including a numeric-looking string, is returned unchanged.
                        if (result instanceof  Number) {
                            return (new BigDecimal(result.toString())).doubleValue();
                        } else {
                            return result;
                        }
                    }
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Mirrors the min extractor for MAX: a numeric maximum is preferred, and the lexicographically
     * greatest string is used only when no value parses as a number.
     */
    private static class MaxValueExtractor implements FieldExtractor
    {
        @Override
        public Object extract(SearchResult sr, AggregateNode aggregateNode, FieldMeta field, ExtractionHint fieldExtractionHint)
        {
            if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_PRE_STAGED)) {
                FieldMeta newField = getPrecomputedResultsFieldName(aggregateNode, field);
                // Tries the numeric max column first, then the string max column.
                Object obj = getThresholdValueForField(sr, newField, ThresholdType.MAX, false);
                if (obj == null) {
                    obj = getThresholdValueForField(sr, newField, ThresholdType.MAX_STR, true);
                }
                return obj;
            } else if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_NO_PRE_STAGING)) {
                Object result = sr.getFieldValue(FieldMeta.newFieldMeta(aggregateNode.getAsName()));
                return result;
            } else {
                Object result = extractValueFromSearchResult(aggregateNode, field, sr);
                FieldNode fieldNode = aggregateNode.getField();

                if (result != null) {
                    if (isMultiValuedField(sr, fieldNode, field, result)) {
                        Object[] parts = getValueFromMultiValuedField(sr, fieldNode, result);
                        Double maxVal = null;
                        String maxStr = null;
                        // Parts "5", "abc", "9" give 9.0; parts "a", "b" give "b".
                        for (Object part : parts) {
                            String partStr = part.toString();
                            try {
                                Double doubleVal = Double.parseDouble(partStr);
                                if (maxVal == null) {
                                    maxVal = doubleVal;
                                } else {
                                    maxVal = doubleVal > maxVal ? doubleVal : maxVal;
                                }
                            } catch (Exception e) {
                                if (maxStr == null) {
                                    maxStr = partStr;
                                } else {
                                    maxStr = maxStr.compareTo(partStr) > 0 ? maxStr : partStr;
                                }
                            }
                        }
                        if (maxVal == null) {
                            return maxStr;
                        } else {
                            return maxVal;
                        }
                    } else {
                        if (result instanceof Number) {
                            return (new BigDecimal(result.toString())).doubleValue();
                        } else {
                            return result;
                        }
                    }
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Produces a (min, max) Pair for RANGE. Pre-staged data returns null when either bound is
     * missing or unparsable; raw data returns (null, null) when the value is null or a single
     * value is not numeric.
     */
    private static class RangeExtractor implements FieldExtractor
    {
        @Override
        public Object extract(SearchResult sr, AggregateNode aggregateNode, FieldMeta field, ExtractionHint fieldExtractionHint)
        {
            if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_PRE_STAGED)) {
                FieldMeta newField = getPrecomputedResultsFieldName(aggregateNode, field);
                return getMinMaxPairForField(sr, newField);
            } else if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_NO_PRE_STAGING)) {
                throw new UnsupportedOperationException("Stats function '" + aggregateNode.getFunction() + "' not supported for PRECOMPUTED_NO_PRE_STAGING data");
            } else {
                Object result = extractValueFromSearchResult(aggregateNode, field, sr);
                FieldNode fieldNode = aggregateNode.getField();

                if (result != null) {
                    if (isMultiValuedField(sr, fieldNode, field, result)) {
                        // Parts "3", "x", "8" give (3.0, 8.0); non-numeric parts are skipped.
                        Object[] parts = getValueFromMultiValuedField(sr, fieldNode, result);
                        // Starts from -Double.MAX_VALUE, the most negative finite double. With no
                        // numeric parts, the pair is (Double.MAX_VALUE, -Double.MAX_VALUE).
                        Double maxVal = -Double.MAX_VALUE;
                        Double minVal = Double.MAX_VALUE;
                        for (Object part : parts) {
                            try {
                                Double doubleVal = Double.parseDouble(part.toString());
                                maxVal = doubleVal > maxVal ? doubleVal : maxVal;
                                minVal = doubleVal < minVal ? doubleVal : minVal;
                            } catch (Exception e) {
                            }
                        }
                        return new Pair<Object, Object>(minVal, maxVal);
                    } else {
                        try {
                            Double dval = (new BigDecimal(result.toString())).doubleValue();
                            return new Pair<Object, Object>(dval, dval);
                        } catch (Exception e) {
                        	logger.debug(String.format("Exception caught parsing value %s into a double", result), e);
                        	//indicate to the caller that we were unsuccessful
                            return new Pair<Object, Object>(null, null); 
                        }
                    }
                } else {
                    return new Pair<Object, Object>(null, null);
                }
            }
        }
    }

    /**
     * Supports SPARKLINE only for pre-staged data, returning a map from timestamp to its stats
     * string; the other two modes throw UnsupportedOperationException.
     */
    private static class SparklineValuesExtractor implements FieldExtractor
    {
        @Override
        public Object extract(SearchResult sr, AggregateNode aggregateNode, FieldMeta field, ExtractionHint fieldExtractionHint)
        {
            if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_PRE_STAGED)) {
                FieldMeta newField = getPrecomputedResultsFieldName(aggregateNode, field);
                return getSparklineValueForField(sr, newField);
            } else if (fieldExtractionHint.equals(ExtractionHint.PRECOMPUTED_NO_PRE_STAGING)) {
                throw new UnsupportedOperationException("Stats function '" + aggregateNode.getFunction() + "' not supported for PRECOMPUTED_NO_PRE_STAGING data");
            } else {
                throw new UnsupportedOperationException("Stats function '" + aggregateNode.getFunction() + "' not supported for RAW data");
            }
        }

    }

    /*
     * A few helper method for parsing values and counts format from various field extractors.
     */

    private static Map<Object, Long> getValuesAndCountsForField(SearchResult sr, FieldMeta field)
    {
        // Returns an empty map when the prestats multivalue column is missing or empty, so callers
        // can call keySet or size on the result without a null check.
        Map<Object, Long> valCounts = new HashMap<Object, Long>();
        Object value = sr.getFieldValue(field.getPrestatsMVFieldName());
        if (null != value && !value.toString().isEmpty()) {
            valCounts = parseValuesAndCounts(value.toString());
        }
        return valCounts;
    }

    /**
     * Builds sketch bytes from the prestats multivalue column, whose text is a value;count list. A
     * missing or blank column gives the bytes of an empty sketch. Any failure, including a
     * malformed count, is logged and rethrown as a RuntimeException that carries the trimmed text.
     */
    private static byte[] getHyperLogLogForValue(SearchResult sr, FieldMeta field) {
        Object value = sr.getFieldValue(field.getPrestatsMVFieldName());
        String strVal = null;
        try {
        	if (value != null) {
        		strVal = value.toString().trim();
        	}

        	if (strVal == null || strVal.isEmpty()) {
        		return new HyperLogLog(16).getBytes();
        	} else {
        		return computeHyperLogLog(value.toString()).getBytes();
        	}
        } catch (Throwable t) {
        	logger.debug(String.format("error computing hyper log values: %s", t.getMessage()), t);
        	throw new RuntimeException(String.format("could not parse value: %s", strVal), t);
        }
    }

    private static HyperLogLog computeHyperLogLog(String valuesAndCountsString)
    {
        // 16 is the log2m setting of the HyperLogLog, the power of two for its register count.
        // Every sketch in this class uses it, keeping them the same size so they can be merged.
        HyperLogLog hyperLogLog = new HyperLogLog(16);
        if ((valuesAndCountsString == null) || (valuesAndCountsString.isEmpty())) {
        	return hyperLogLog;
        }
        Map<Object, Long> valCounts = parseValuesAndCounts(valuesAndCountsString);
        // Each key is offered count times. Repeats do not change a distinct-count estimate, but
        // the loop still runs once per counted occurrence, and a count of 0 offers nothing.
        for (Entry<Object, Long> entry : valCounts.entrySet()) {
            Object key = entry.getKey();
            Long count = entry.getValue();
            for (long i = 0; i < count; i++) {
                hyperLogLog.offer(key);
            }
        }
        return  hyperLogLog;
    }

    /**
     * Chooses which prestats time column getTimeAndValueForField reads.
     */
    private enum TimeType
    {
        EARLIEST, LATEST
    }

    private static Pair<Double, Object> getTimeAndValueForField(SearchResult sr, FieldMeta field, TimeType type)
    {
        FieldMeta fieldName = null;
        if (type.equals(TimeType.EARLIEST)) {
            fieldName = field.getPrestatsEarliestTimeName();
        } else if (type.equals(TimeType.LATEST)) {
            fieldName = field.getPrestatsLatestTimeName();
        } else {
            throw new RuntimeException("invalid time type");
        }
        // The column must hold exactly "time;value"; "1500.5;foo" gives (1500.5, "foo"). A value
        // with a ';' in it splits into more than two parts and gives null, as does a missing or
        // empty column.
        Object value = sr.getFieldValue(fieldName);
        Double time = 0.0;
        if (null != value && !value.toString().isEmpty()) {
            String[] parts = value.toString().split(";");
            if (parts.length == 2) {
                try {
                    time = Double.parseDouble(parts[0]);
                    Object valAtTime = parts[1];
                    return new Pair<Double, Object>(time, valAtTime);
                } catch (Exception e) {
                    // A time that does not parse as a double is logged at error level and treated
                    // like a missing column.
                    logger.error(String.format("Error parsing value %s as a time:value format tuple", value));
                    return null;
                }
            }
        }
        return null;
    }

    private static Map<Long, String> getSparklineValueForField(SearchResult sr, FieldMeta field)
    {
        // The column holds a leading entry and then "timestamp:stats" entries, all ';'-separated.
        // Only the entries after the first are stored, keyed by their long timestamp, so
        // "L;100:3;200:5" gives {100="3", 200="5"}. A malformed entry throws here without being
        // caught.
        Object value = sr.getFieldValue(field.getPrestatsSparklineName());

        Map<Long, String> valuesMap = new HashMap<Long, String>();

        if (value != null) {
            String[] parts = value.toString().split(";");
            String timeInterval = parts[0];

            for (int i = 1; i < parts.length; i++) {
                String[] tsAndStats = parts[i].split(":");
                Long timestamp = Long.parseLong(tsAndStats[0]);
                valuesMap.put(timestamp, tsAndStats[1]);
            }
        }
        return valuesMap;
    }

    /**
     * Names the prestats threshold column to read; MIN_STR and MAX_STR are the string fallbacks
     * used when the numeric MIN or MAX column is null.
     */
    private enum ThresholdType
    {

        MIN, MAX, MIN_STR, MAX_STR, FIRST, LAST
    }

    /**
     * Maps each threshold type to its FieldMeta getter; every enum constant has a branch, so the
     * final else only guards against new constants.
     */
    private static FieldMeta getActualField(FieldMeta field, ThresholdType type)
    {
        if (type.equals(ThresholdType.MIN)) {
            return field.getPrestatsThresholdMin();
        } else if (type.equals(ThresholdType.MAX)) {
            return field.getPrestatsThresholdMax();
        } else if (type.equals(ThresholdType.MIN_STR)) {
            return field.getPrestatsThresholdMinStr();
        } else if (type.equals(ThresholdType.MAX_STR)) {
            return field.getPrestatsThresholdMaxStr();
        } else if (type.equals(ThresholdType.FIRST)) {
            return field.getPrestatsThresholdFirst();
        } else if (type.equals(ThresholdType.LAST)) {
            return field.getPrestatsThresholdLast();
        } else {
            throw new RuntimeException("unsupported threshold type");
        }
    }

    /**
     * The logMessage flag lets the numeric-first lookups in the min and max extractors stay quiet
     * when they fall back to the string columns.
     */
    private static Object getThresholdValueForField(SearchResult sr, FieldMeta field, ThresholdType type, boolean logMessage)
    {
        Object value = sr.getFieldValue(getActualField(field, type));
        if (logMessage && null == value) {
            logger.debug(String.format("Null value found for %s", getActualField(field, type).fieldName()));
        }
        return value;
    }

    private static List<String> getValuesForField(SearchResult sr, FieldMeta field)
    {
        // Splits on ';' with no escape handling, unlike parseValuesAndCounts. "a;;b" gives [a, "",
        // b], and trailing empty entries are dropped by String.split.
        Object value = sr.getFieldValue(field.getPrestatsListName());
        
        List<String> valsList = null;
        if (null != value && !value.toString().isEmpty()) {
            valsList = Arrays.asList(value.toString().split(";"));
        }
        else {
            logger.debug(String.format("Null or Empty value found for %s%s", "psrsvd_li_", field.fieldName()));
            valsList = new ArrayList<String>();
        }
        return valsList;
    }

    private static Pair<Double, Double> getMinMaxPairForField(SearchResult searchResult, FieldMeta field)
    {
        // These starting values are always replaced or abandoned: a missing bound throws on
        // toString inside the try and, like an unparsable one, makes the method return null.
        Double minValue = Double.MAX_VALUE;
        Double maxValue = Double.MIN_VALUE;

        Object minFieldValue = getThresholdValueForField(searchResult, field, ThresholdType.MIN, false);
        Object maxFieldValue = getThresholdValueForField(searchResult, field, ThresholdType.MAX, false);
        try {
            minValue = Double.parseDouble(minFieldValue.toString());
        } catch (Exception e) {
        	logger.debug(String.format("Exception caught parsing prestats min field value %s to Double ", minFieldValue));
            return null;
        }
        try {
            maxValue = Double.parseDouble(maxFieldValue.toString());
        } catch (Exception e) {
        	logger.debug(String.format("Exception caught parsing prestats max field value %s to Double ", maxFieldValue));
            return null;
        }
        return new Pair<Double, Double>(minValue, maxValue);
    }

    /**
     * Returns null when any of count, sum or sum of squares is missing or unparsable, leaving the
     * caller to choose a default.
     */
    private static Pair<Long, Pair<Double, Double>> getCountSumAndSumSquareForField(SearchResult sr, FieldMeta field)
    {
        Long fieldCount = getCountForField(sr, field);
        Double fieldSum = getSumForField(sr, field, SumType.SUM);
        Double fieldSumSquares = getSumForField(sr, field, SumType.SUM_SQUARED);

        if (fieldCount == null || fieldSum == null || fieldSumSquares == null) {
            return null;
        } else {
            return new Pair<Long, Pair<Double, Double>>(fieldCount, new Pair<Double, Double>(fieldSum, fieldSumSquares));
        }
    }

    /**
     * Unlike the triple helper, this one replaces a missing count or sum with (0, 0.0) itself.
     */
    private static Pair<Long, Double> getCountAndSumPairForField(SearchResult sr, FieldMeta field, SumType type)
    {
        Long fieldCount = getCountForField(sr, field);
        Double fieldSum = getSumForField(sr, field, type);

        if (fieldCount == null || fieldSum == null) {
            return new Pair<Long, Double>(0L, 0.0);
        } else {
            return new Pair<Long, Double>(fieldCount,  fieldSum);
        }
    }

    private enum SumType
    {
        SUM, SUM_SQUARED
    }

    /**
     * Returns null when the chosen sum column is missing or does not parse; parse failures are
     * logged only when debug is enabled.
     */
    private static Double getSumForField(SearchResult sr, FieldMeta field, SumType type)
    {
        FieldMeta srSumField = null;
        if (type.equals(SumType.SUM)) {
            srSumField = field.getPrestatsSumName();
        } else if (type.equals(SumType.SUM_SQUARED)) {
            srSumField = field.getPrestatsSumSquaredName();
        } else {
            throw new RuntimeException(String.format("invalid sum type"));
        }

        Double fieldSum = null;
        Object fieldSumObj = sr.getFieldValue(srSumField);
        if (fieldSumObj != null) {
            try {
                // fieldSumObj could be float value in exponential format
                fieldSum = Double.parseDouble(fieldSumObj.toString());
            } catch (Throwable t){
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("sum field: %s has a value: %s which could not be parsed to double",
                                                   srSumField.toString(), fieldSumObj));
                }
            }
        }

        return fieldSum;
    }

    /**
     * Uses Long.parseLong, so a count stored as "3.0" does not parse and gives null, the same as a
     * missing column.
     */
    private static Long getCountForField(SearchResult sr, FieldMeta field)
    {
        FieldMeta srCountField = field.getPrestatsCountName();
        Long fieldCount = null;
        Object fieldCountObj = sr.getFieldValue(srCountField);
        if (fieldCountObj != null) {
            try {
                fieldCount = Long.parseLong(fieldCountObj.toString());
            } catch (Throwable t){
                logger.debug(String.format("count field: %s has a value: %s which could not be parsed to long",
                                               srCountField, fieldCountObj));
            }
        }
        return fieldCount;

    }

    /**
     * Treats null, empty and blank input as 0 and trims before parsing, so " 42 " gives 42 and
     * "abc" gives 0.
     */
    private static Long parseLongWithErrorHandling(Object countValue)
    {
        Long count = 0L;
        if (countValue != null) {
            try {
                String countValStr = countValue.toString();
                if (countValStr.length() == 0) {
                    return count;
                } else {
                    countValStr = countValStr.trim();
                    if (!countValStr.isEmpty()) {
                        count = Long.parseLong(countValStr);
                    }
                }
            } catch (Throwable t) {
                if (logger.isDebugEnabled()) {
                    logger.warn(
                            String.format("Error parsing count field value %s into long", countValue)
                    );
                }
            }
        }
        return count;
    }

    /**
     * Without a field node a value is never treated as multivalued. An Object[] value always is;
     * otherwise the row must carry a non-empty companion multivalue column named by the field's
     * getMvName.
     */
    private static boolean isMultiValuedField(SearchResult sr, FieldNode fieldNode, FieldMeta fieldMeta, Object result)
    {
        if (fieldNode == null) {
            return false;
        } else {
            if (result instanceof Object[]) {
                return true;
            } else {
                FieldMeta mvName = fieldMeta.getMvName();
                if (sr.containsField(mvName) && (sr.getFieldValue(mvName).toString().length() > 0)) {
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Strips one pair of surrounding brackets, splits on commas and trims each part, so "[a, b]"
     * gives ["a", "b"]; a value that contains a comma is split too.
     */
    private static String [] getArrayFromMVString(String mvString) {
        if (mvString.startsWith("[") && mvString.endsWith("]")) {
            mvString = mvString.substring(1, mvString.length() - 1);
        }
        String [] parts = mvString.split(",");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim();
        }
        return parts;
    }

    /**
     * An Object[] is returned as it is; otherwise the parts come from the column named "__mv_"
     * followed by the field node's name, parsed by MultiValueFieldParser.
     */
    private static Object[] getValueFromMultiValuedField(SearchResult sr, FieldNode fieldNode, Object result)
    {
        if (result instanceof Object[]) {
            return (Object[]) result;
        } else {
            Object mvValue = sr.getFieldValue(FieldMeta.newFieldMeta(String.format("%s%s", "__mv_", fieldNode.getFieldName())));
            return MultiValueFieldParser.parse(mvValue.toString());
        }
    }

    /**
     * Return a Map object containing the values and their corresponding counts. The map object
     * returned has the values as the keys, and each of their counts are indicated by the values
     * in the Map object
     *
     * @param payload
     * @return Map<Object, Long>
     */
    private static Map<Object, Long> parseValuesAndCounts(String payload)
    {
        // A small state machine over "value;count;value;count;...". In value mode ";;" stands for
        // a literal ';' and a single ';' switches to count mode, where the next ';' ends the pair.
        // Counts cannot contain ';', and a non-numeric count throws NumberFormatException to the
        // caller.
        Map<Object, Long> valCounts = new HashMap<Object, Long>();

        int len = payload.length();
        StringBuilder valueSb = new StringBuilder();
        StringBuilder countSb = new StringBuilder();
        boolean valueMode = true;

        for (int i = 0; i < len; i++) {
            char c = payload.charAt(i);
            if (c == ';') {
                if (!valueMode) {
                    String value = valueSb.toString();
                    long count = Long.valueOf(countSb.toString());

                    // Keys are Strings, and a repeated value replaces its earlier count, not
                    // adding to it.
                    valCounts.put(value, count);

                    valueSb.setLength(0);
                    countSb.setLength(0);
                    valueMode = true;
                } else if (i < len - 1) {
                    // ";;" inside a value is an escaped ';'
                    char nextC = payload.charAt(i + 1);
                    // Traces "a;;b;2;c;5;": the ";;" appends one ';' to give the value "a;b", the
                    // next ';' starts the count 2, and the result is {"a;b"=2, "c"=5}.
                    if (nextC == ';') {
                        valueSb.append(c);
                        i++;
                    } else {
                        valueMode = false;
                    }
                }
            } else {
                if (valueMode) {
                    valueSb.append(c);
                } else {
                    countSb.append(c);
                }
            }
        }
        // Flushes a last pair that has no closing ';': "d;3" gives d=3, and a bare "d" gives d=0.
        // A ';' as the very last character in value mode is ignored.
        if (valueSb.length() > 0) {
            String value = valueSb.toString();
            long count = 0l;

            if (countSb.length() > 0) {
                count = Long.valueOf(countSb.toString());
            }
            valCounts.put(value, count);
        }
        return valCounts;
    }

    /**
     * Runs parseValuesAndCounts on a fixed sample that uses ";;" escapes and prints the resulting
     * map to standard output.
     */
    public static void main(String [] args)
    {
        String values = "Mozilla/5.0 (Macintosh;; U;; PPC Mac OS X Mach-O;; en-US;; sl:1.7.7) Gecko/00010100 Firefox/1.0.3;27;Mozilla/5.0 (Macintosh;; U;; PPC Mac OS X;; en) AppleWebKit/412 (KHTML, like Gecko) Safari/412;166;check_http/1.10 (nagios-plugins 1.4);477;";
        Map<Object, Long> valCounts = new HashMap<Object, Long>();
        valCounts = FieldExtractorFactory.parseValuesAndCounts(values);
        System.out.println(valCounts.toString());
    }
}
