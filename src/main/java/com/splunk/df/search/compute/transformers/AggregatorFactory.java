/*
 * Resolves each aggregate function to an Aggregator and defines how each aggregator seeds,
 * combines and finalizes its running AggregateValue. A caller gets an aggregator from the
 * singleton, takes a seed from getSeed, feeds items or partial values through aggregate, and turns
 * the final value into a result with finalize. Context-free aggregators are single shared
 * instances held in a table. The functions in CONTEXT_SPECIFIC_AGGREGATORS get a fresh instance on
 * each lookup, and their per-query settings go into aggrContext through addToComputeContext before
 * getSeed or finalize reads them. Some aggregator and value types can also be written to and read
 * from streams as ordinal-tagged integers.
 */
package com.splunk.df.search.compute.transformers;

import com.clearspring.analytics.stream.cardinality.HyperLogLog;
import com.splunk.commons.ast.nodes.expressions.AggregateFunction;
import com.splunk.df.search.compute.ComputeEngineConstants;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.objects.SearchObject;
import com.splunk.df.search.compute.sdk.Pair;
import com.splunk.df.search.compute.sdk.Tuple3;
import com.splunk.df.search.compute.transformers.aggregatevalues.AggregateValue;
import com.splunk.df.search.compute.transformers.aggregatevalues.CountAggregateValue;
import com.splunk.df.search.compute.transformers.aggregatevalues.CountAndSumAggregateValue;
import com.splunk.df.search.compute.transformers.aggregatevalues.CountSumAndSumSqAggregateValue;
import com.splunk.df.search.compute.transformers.aggregatevalues.DistinctCountAggregateValue;
import com.splunk.df.search.compute.transformers.aggregatevalues.EdcErrorAggregateValue;
import com.splunk.df.search.compute.transformers.aggregatevalues.EdcErrorInfo;
import com.splunk.df.search.compute.transformers.aggregatevalues.EstimateQuantileValue;
import com.splunk.df.search.compute.transformers.aggregatevalues.HyperLogLogAggregateValue;
import com.splunk.df.search.compute.transformers.aggregatevalues.ListAggregateValue;
import com.splunk.df.search.compute.transformers.aggregatevalues.OrderAggregateValue;
import com.splunk.df.search.compute.transformers.aggregatevalues.QuantileValue;
import com.splunk.df.search.compute.transformers.aggregatevalues.RangeAggregateValue;
import com.splunk.df.search.compute.transformers.aggregatevalues.SetAggregateValue;
import com.splunk.df.search.compute.transformers.aggregatevalues.SparklineAggregateValue;
import com.splunk.df.search.compute.transformers.aggregatevalues.ThresholdAggregateValue;
import com.splunk.df.search.compute.transformers.aggregatevalues.TimeAndValAggregateValue;
import com.splunk.df.search.compute.transformers.aggregatevalues.ValuesAndCountsAggregateValue;
import com.splunk.df.util.TimeInterval;
import com.splunk.df.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.log4j.Logger;

public class AggregatorFactory implements ComputeEngineConstants {

    final static Logger logger = Logger.getLogger(AggregatorFactory.class);
    /**
     * Built eagerly when the class loads, so the constructor's table is filled before any
     * getInstance call. A failing constructor, such as an OrderedValuesAggregator rejecting its
     * function, would therefore fail class initialization.
     */
    private static AggregatorFactory singleton = new AggregatorFactory();

  /**
   * None of these functions has an entry in aggrTable. getAggregator builds a new instance for
   * each lookup, so every caller gets its own aggrContext for settings such as PERC_VALUE or
   * SPARKLINE_INTERVAL.
   */
  private AggregateFunction CONTEXT_SPECIFIC_AGGREGATORS[] = { AggregateFunction.SPARKLINE, AggregateFunction.EXACTPERC_X,
											  AggregateFunction.PERC_X, AggregateFunction.UPPERPERC_X };

  /**
   * The ordinal of each constant is the tag that write(OutputStream, Aggregator) emits and
   * readAggregator matches. Reordering or inserting constants changes the stream format.
   */
  private enum AggregatorType
	{
	  COUNT_AGGREGATOR,
	  DC_AGGREGATOR,
	  COUNT_SUM_AGGREGATOR,
	  EARLIEST_AGGREGATOR,
	  LATEST_AGGREGATOR,
	  MAX_AGGREGATOR,
	  MIN_AGGREGATOR,
	  QUANTILE_AGGREGATOR,
	  UKNOWN_AGGREGATOR
	}

  /**
   * The ordinals are the tags used by write(OutputStream, AggregateValue) and readAggregatorValue,
   * so the declaration order is part of the serialized format.
   */
  private enum AggregateValueType
	{
	  COUNT_AGGREGATE_VALUE,
	  DC_AGGREGATE_VALUE,
	  COUNT_SUM_AGGREGATE_VALUE,
	  TIME_AND_VALUE_AGGREGATE_VALUE,
	  THRESHOLD_AGGREGATE_VALUE,
	  QUANTILE_VALUE,
	  UKNOWN_AGGREGATE_VALUE
	}

  /**
   * Holds one aggregator per function. Every caller of getAggregator for the same function
   * receives the same object, including its aggrContext map, so context entries put on a table
   * aggregator are seen by all later users of that function.
   */
  private HashMap<AggregateFunction, Aggregator> aggrTable = new HashMap<AggregateFunction, Aggregator>();

  /**
   * Several functions share one aggregator class and differ only by the stored function, which
   * finalize checks. AVG, MEAN, SUM and SUMSQ all use CountAndSumAggregator, and STDEV, STDEVP,
   * VAR and VARP all use CountSumAndSumSqAggregator.
   */
  private AggregatorFactory() {
	// add entries here for context-free aggregators
	aggrTable.put(AggregateFunction.AVG, new CountAndSumAggregator(AggregateFunction.AVG));
	aggrTable.put(AggregateFunction.COUNT, new CountAggregator(AggregateFunction.COUNT));
	aggrTable.put(AggregateFunction.DC, new DistinctCountAggregator(AggregateFunction.DC));
	aggrTable.put(AggregateFunction.DISTINCT_COUNT, new DistinctCountAggregator(AggregateFunction.DISTINCT_COUNT));
	aggrTable.put(AggregateFunction.EARLIEST, new EarliestAggregator(AggregateFunction.EARLIEST));
	aggrTable.put(AggregateFunction.EARLIEST_TIME, new EarliestAggregator(AggregateFunction.EARLIEST_TIME));
	aggrTable.put(AggregateFunction.ESTDC, new EstimatedDistinctCountAggregator(AggregateFunction.ESTDC));
	aggrTable.put(AggregateFunction.ESTDC_ERROR, new EstimatedDistinctCountErrorAggregator(AggregateFunction.ESTDC_ERROR));
	aggrTable.put(AggregateFunction.FIRST, new OrderedValuesAggregator(AggregateFunction.FIRST));
	aggrTable.put(AggregateFunction.LAST, new OrderedValuesAggregator(AggregateFunction.LAST));
	aggrTable.put(AggregateFunction.LATEST, new LatestAggregator(AggregateFunction.LATEST));
	aggrTable.put(AggregateFunction.LATEST_TIME, new LatestAggregator(AggregateFunction.LATEST_TIME));
	aggrTable.put(AggregateFunction.LIST, new ValuesListAggregator(AggregateFunction.LIST));
	aggrTable.put(AggregateFunction.MAX, new MaxAggregator(AggregateFunction.MAX));
	aggrTable.put(AggregateFunction.MEAN, new CountAndSumAggregator(AggregateFunction.MEAN));
	// MEDIAN is served by the exact QuantileAggregator, while the percentile functions get
	// EstimatedQuantileAggregator from getAggregator.
	aggrTable.put(AggregateFunction.MEDIAN, new QuantileAggregator(AggregateFunction.MEDIAN));
	aggrTable.put(AggregateFunction.MIN, new MinAggregator(AggregateFunction.MIN));
	// MODE shares the value-and-count tally with EXACTPERC_X. finalize picks the branch by
	// function.
	aggrTable.put(AggregateFunction.MODE, new ValuesAndCountsAggregator(AggregateFunction.MODE));
    aggrTable.put(AggregateFunction.RANGE, new RangeAggregator(AggregateFunction.RANGE));
	aggrTable.put(AggregateFunction.SUM, new CountAndSumAggregator(AggregateFunction.SUM));
	aggrTable.put(AggregateFunction.STDEV, new CountSumAndSumSqAggregator(AggregateFunction.STDEV));
	aggrTable.put(AggregateFunction.STDEVP, new CountSumAndSumSqAggregator(AggregateFunction.STDEVP));
	aggrTable.put(AggregateFunction.SUMSQ, new CountAndSumAggregator(AggregateFunction.SUMSQ));
	aggrTable.put(AggregateFunction.VALUES, new DistinctValuesAggregator(AggregateFunction.VALUES));
     aggrTable.put(AggregateFunction.VAR, new CountSumAndSumSqAggregator(AggregateFunction.VAR));
     aggrTable.put(AggregateFunction.VARP, new CountSumAndSumSqAggregator(AggregateFunction.VARP));
  }

  public static AggregatorFactory getInstance()
  { return singleton; }

  // strips surrounding whitespace and double quotes
  private static String cleanse(String str) {
	// The regex removes at most one quote at each end, after trimming. For example, `  "a "b" c"
	// ` becomes `a "b" c`, and the second trim removes spaces that were inside the quotes.
	return str.trim().replaceAll("^\"|\"$", "").trim();
  }

  /**
   * Looks in the shared table first. Only if that misses and the function is listed as
   * context-specific does it build a new aggregator. For example, PERC_X yields a new
   * EstimatedQuantileAggregator on every call, while COUNT always yields the same CountAggregator.
   * A null function misses both the table and the list, so it reaches the error below.
   */
  public Aggregator getAggregator(AggregateFunction func) {
	Aggregator aggregator = aggrTable.get(func);

    // check for the context sensitive aggregators
    if (aggregator == null && ArrayUtils.contains(CONTEXT_SPECIFIC_AGGREGATORS, func)) {
      switch (func) {
          case SPARKLINE:
              aggregator = new SparklineValuesAggregator(func);
              break;
          case PERC_X:
          case UPPERPERC_X:
              aggregator = new EstimatedQuantileAggregator(func);
              break;
          case EXACTPERC_X:
                aggregator = new ValuesAndCountsAggregator(func);
              break;
          default:
              break;
      }
    }
    // Covers functions in neither the table nor the context list. The failure is logged and then
    // thrown as an unchecked exception, so callers get no null result.
    if (aggregator == null) {
      logger.error("aggregation function: " + func + " not supported");
      throw new RuntimeException("aggregation function: " + func + " not supported");
    }

	return aggregator;
  }

  /**
   * Holds the function and a per-instance context map. The default aggregate methods delegate to
   * the AggregateValue's own accumulate, both for one raw item and for merging two partial values.
   * Subclasses supply getSeed and usually override finalize to turn the accumulated value into the
   * reported result.
   */
  public abstract static class BaseAggregator implements Aggregator, Serializable {
	/**
	 * Keyed by FieldMeta constants from ComputeEngineConstants, such as PERC_VALUE or
	 * LIST_MAX_SIZE. A second put with the same key replaces the earlier value.
	 */
	protected Map<SearchResult.FieldMeta, SearchObject> aggrContext = new HashMap<SearchResult.FieldMeta, SearchObject>();
	private AggregateFunction func;

	protected BaseAggregator(AggregateFunction func) { this.func = func; }

	protected AggregateFunction function() { return func; }

	@Override
	public void addToComputeContext(SearchResult.FieldMeta key, SearchObject val) {
	  aggrContext.put(key, val);
	}

	@Override
	public AggregateValue aggregate(AggregateValue value, Object item) {
	  // Callers should keep the returned value as the running aggregate, since that is what
	  // accumulate hands back.
	  return value.accumulate(item);
	}

	@Override
	public AggregateValue aggregate(AggregateValue lhs, AggregateValue rhs) {
	  // Merges a partial result into lhs, for example when two partitions' aggregates for the same
	  // group are combined.
	  return lhs.accumulate(rhs);
	}

	@Override
	public Object finalize(AggregateValue aggregateValue) {
	  return aggregateValue.getValue();
	}
  }

  /**
   * Starts from a count of zero. The no-argument constructor leaves the function null, and write
   * dereferences function(), so only instances built with a function can be serialized.
   */
  public static class CountAggregator extends BaseAggregator
  {
	CountAggregator() { super(null); }

	CountAggregator(AggregateFunction func) { super(func); }

	@Override
	public AggregateValue getSeed() {
	  return new CountAggregateValue(0L);
	}

	@Override
	public Object finalize(AggregateValue aggregateValue) {
	  return aggregateValue.getValue();
	}

	/**
	 * Writes only the function ordinal. The AggregatorType tag that precedes it is written by the
	 * outer write. Both ends must use the same AggregateFunction declaration order, since the
	 * ordinal is the whole encoding.
	 */
	protected static void write(OutputStream os, CountAggregator countAggr) throws IOException {
	  AggregateFunction func = countAggr.function();
	  int funcType = func.ordinal();
	  Utils.write(os, funcType);
	}

	/**
	 * Accepts only COUNT's ordinal. Any other integer, including one from a different enum order,
	 * throws.
	 */
	protected static CountAggregator read(InputStream is) throws IOException {
	  int funcType = Utils.readInt(is);
	  if (funcType == AggregateFunction.COUNT.ordinal()) {
		AggregateFunction func = AggregateFunction.COUNT;
		return new CountAggregator(func);
	  }
	  throw new RuntimeException(String.format("%d aggregate function type not supported", funcType));
	}
  }

  /**
   * Serves AVG, MEAN, SUM and SUMSQ from one Pair of count and sum. finalize decides, by stored
   * function, whether to return the sum or the mean.
   */
  public static class CountAndSumAggregator extends BaseAggregator {
	CountAndSumAggregator(AggregateFunction func) { super(func); }

	@Override
    public AggregateValue getSeed()
	{
	  return new CountAndSumAggregateValue();
	}

	@Override
	public Object finalize(AggregateValue aggregateValue)
	{
	  // Asserts run only with -ea. Without them, a wrong value type fails at the cast below with
	  // ClassCastException.
	  assert (aggregateValue instanceof CountAndSumAggregateValue);
	  Pair<Long, Double> countSum = (Pair<Long, Double>)aggregateValue.getValue();

	  if (function() == AggregateFunction.SUM || function() == AggregateFunction.SUMSQ)
		return countSum.second();
	  else if ((function() == AggregateFunction.AVG) || (function() == AggregateFunction.MEAN))
		{
		  long count = countSum.first();
		  double sum = countSum.second();
		  // Long count is widened to double, so this is floating division. For example, sum 10.0
		  // and count 4 give 2.5. With no items, 0.0/0 is NaN, which is turned into a
		  // RuntimeException with no message.
		  Double result = sum / count;
		  if (result.isNaN()) {
			throw new RuntimeException();
		  }
		  return result;
		}
	  else
		throw new RuntimeException("Invalid Aggregate Function ::" + function() + " specified for the Aggregator");
	}

	/**
	 * Writes only the function ordinal. read maps it back to one of the four supported functions.
	 */
	protected static void write(OutputStream os, CountAndSumAggregator aggr) throws IOException {
	  Utils.write(os, aggr.function().ordinal());
	}

	/**
	 * Decodes the function ordinal and accepts only AVG, MEAN, SUM or SUMSQ. Any other value
	 * throws instead of building an aggregator with an unexpected function.
	 */
	protected static CountAndSumAggregator read(InputStream is) throws IOException {
	  AggregateFunction func;
	  int funcType = Utils.readInt(is);
	  if (funcType == AggregateFunction.AVG.ordinal()) {
		func = AggregateFunction.AVG;
	  }
	  else if (funcType == AggregateFunction.MEAN.ordinal()) {
		func = AggregateFunction.MEAN;
	  }
	  else if (funcType == AggregateFunction.SUM.ordinal()) {
		func = AggregateFunction.SUM;
	  }
	  else if (funcType == AggregateFunction.SUMSQ.ordinal()) {
		func = AggregateFunction.SUMSQ;
	  }
	  else {
		throw new RuntimeException(String.format("%d aggregate function type not supported", funcType));
	  }
	  return new CountAndSumAggregator(func);
	}

  }

  /**
   * Computes variance and standard deviation from count, sum and sum of squares. STDEV and VAR
   * divide by count-1, and STDEVP and VARP divide by count.
   */
  public static class CountSumAndSumSqAggregator extends BaseAggregator {

	CountSumAndSumSqAggregator(AggregateFunction func) {
	  super(func);
	}

	@Override
	public AggregateValue getSeed() {
	  return new CountSumAndSumSqAggregateValue();
	}

	@Override
	public Object finalize(AggregateValue aggregateValue) {
	  assert (aggregateValue instanceof CountSumAndSumSqAggregateValue);

	  Pair<Long, Pair<Double, Double>> countSumAndSumSq = (Pair<Long, Pair<Double, Double>>)aggregateValue.getValue();
	  Long count = countSumAndSumSq.first();

	  // One or zero items give 0, returned as an Integer rather than a Double. This also keeps
	  // count-1 from becoming a zero divisor.
	  if (count <= 1) {
        return 0;
      }

	  Pair<Double, Double> sumAndSumSq = countSumAndSumSq.second();
	  Long divisor = count;

	  if ((function() == AggregateFunction.STDEV) || (function() == AggregateFunction.VAR))
		divisor = count-1;	// count > 1 here

	  // Uses sumSq minus sum times mean. For values 2 and 4: count 2, sum 6, sumSq 20, and 20 −
	  // 6×3 = 2. VAR divides by 1 to give 2.0, VARP divides by 2 to give 1.0, and STDEV gives
	  // sqrt(2) ≈ 1.414.
	  Double variance = (sumAndSumSq.second() - sumAndSumSq.first() * (sumAndSumSq.first()/count))/divisor;
	  // Floating-point cancellation can make the difference slightly negative. Clamping to zero
	  // keeps Math.sqrt from returning NaN.
	  variance = (variance < 0.0) ? 0.0 : variance;

	  if ((function() == AggregateFunction.STDEV) || (function() == AggregateFunction.STDEVP))
		return Math.sqrt(variance);
	  else
		return variance;
	}


  }

  /**
   * Builds a sparkline. The accumulated value is a TreeMap from timestamps in seconds to encoded
   * per-timestamp statistics. finalize walks it in key order, folds the entries into consecutive
   * time windows using the function named in the context, and returns a String array with a marker
   * followed by one value per window. It reads AGGREGATOR_FUNCTION, SPARKLINE_INTERVAL,
   * EARLIEST_TIME_SEEN and LATEST_TIME_SEEN from aggrContext.
   */
  public static class SparklineValuesAggregator extends BaseAggregator {

	SparklineValuesAggregator(AggregateFunction func) {
	  super(func);
	}

	@Override
	public AggregateValue getSeed() {
	  return new SparklineAggregateValue();
	}

	@Override
	public Object finalize(AggregateValue aggregateValue) {
	  assert (aggregateValue instanceof SparklineAggregateValue);
	  SparklineAggregateValue sparklineAggregateValue = (SparklineAggregateValue)aggregateValue;
	  TreeMap<Long, String> sparklineMap = (TreeMap<Long, String>)aggregateValue.getValue();

	  // Unlike the time bounds below, this lookup is outside any try block. A missing
	  // AGGREGATOR_FUNCTION entry ends finalize with an exception.
	  AggregateFunction aggregateFunction = AggregateFunction.fromString((String)aggrContext.get(AGGREGATOR_FUNCTION).getValue());
	  String timeIntervalStr = (String)aggrContext.get(SPARKLINE_INTERVAL).getValue();
	  TimeInterval timeInterval;
	  try {
		// An interval string that fails to parse falls back to one second. That value is also the
		// trigger for choosing the step automatically below.
		timeInterval = TimeInterval.parse(timeIntervalStr);
	  } catch (Exception e) {
		timeInterval = new TimeInterval(1, TimeInterval.TIMEUNIT.SECOND);
	  }
	  Iterator it = sparklineMap.entrySet().iterator();
	  long earliestTimeSeen = Long.MAX_VALUE;
	  long latestTimeSeen = Long.MIN_VALUE;
	  long currTime = Long.MIN_VALUE;
	  long nextTime = Long.MAX_VALUE;
	  long timeIntervalSecs = timeInterval.getSeconds();
	  TimeInterval advancingStep = timeInterval;
	  // Caps the output at 100 windows plus one final slot, so the working array has 102 entries
	  // with the marker in slot 0.
	  int numIntervals = 100;
	  try {
		earliestTimeSeen = (Long)aggrContext.get(EARLIEST_TIME_SEEN).getValue();
		latestTimeSeen = (Long)aggrContext.get(LATEST_TIME_SEEN).getValue();
		// Only an interval of exactly one second is replaced. Any other parsed interval is used as
		// the step unchanged.
		if (timeIntervalSecs == 1) {	// this means the default, so determine intervals automatically
		  long timeRange = latestTimeSeen - earliestTimeSeen;
		  advancingStep = determineAdvancingStep(timeRange, numIntervals);
		}
		// Times are in seconds here but in milliseconds for snapping and DateUtils, hence the
		// ×1000 and /1000 around each call. The first window starts at the earliest time snapped
		// down to the step's unit.
		currTime = snapToTimeWindow(earliestTimeSeen * 1000, advancingStep) / 1000;
		nextTime = advanceTimeSlot(currTime * 1000, latestTimeSeen * 1000, advancingStep) / 1000;
	  }
	  catch (Exception e) {
		// When debug logging is enabled, the swallowed exception is still written, at error level.
		// If both bounds keep their defaults, the first window spans every key below
		// Long.MAX_VALUE, so all entries fold into slot 1.
		if (logger.isDebugEnabled())
		  logger.error(e);
		// eat the exceptions and leave the earliest time seen/ latest time seen to default values
	  }
	  String[] slValues = new String[numIntervals + 2];
	  // Pre-fills every value slot with "0", so windows that receive no entries still read as
	  // zero.
	  for (int i = 1; i < numIntervals + 2; i++)
		slValues[i] = "0";
	  slValues[0] = "##__SPARKLINE__##";
	  // Slot 0 holds the marker, so window values start at index 1.
	  int currentInterval = 1;
	  Object currVal = null;
	  Map.Entry<Long, String> entry = null;

	  // An entry outside the current bucket is kept in entry and retried after the bucket
	  // advances. In the last slot of the array the loop stops at the first entry past that
	  // bucket, so the entries from there on are left out.
	  while (entry != null || (currentInterval < slValues.length && it.hasNext()))
		{
		  // A pending entry that did not fit the previous window is retried before the iterator
		  // advances.
		  if (entry == null)
			entry = (Map.Entry<Long, String>)it.next();
		  // Windows are half-open: a key equal to nextTime belongs to the next window.
		  if ((entry.getKey() >= currTime) && (entry.getKey() < nextTime))
			{
			  // Each case reads named fields from this map. A field missing for the chosen
			  // function makes new BigDecimal(null) throw.
			  Map<String, String> tsValues = sparklineAggregateValue.convertValueStringToMap(entry.getValue());

			  BigDecimal result = BigDecimal.ZERO;
			  // Folds the entry into the window's running currVal. The type of currVal depends on
			  // the function: a Pair of "s" and "nc" for AVG/MEAN, a BigDecimal for
			  // COUNT/SUM/SUMSQ/MAX/MIN, a comma-joined string for the distinct counts, a min/max
			  // Pair for RANGE, and a Tuple3 for the variance family. Functions without a case
			  // leave currVal null, so their windows stay "0".
			  switch (aggregateFunction)
				{
				case AVG:
				case MEAN:
				  if (currVal == null)
					{
					  currVal = new Pair<>(new BigDecimal(tsValues.get("s")),
							new BigDecimal(tsValues.get("nc")));
					} else
					{
					  Pair<BigDecimal, BigDecimal> tmpPair = (Pair<BigDecimal, BigDecimal>) currVal;
					  currVal = new Pair<>(tmpPair.first().add(new BigDecimal(tsValues.get("s"))),
							tmpPair.second().add(new BigDecimal(tsValues.get("nc"))));
					}
				  break;
				case COUNT:
				  currVal = accumulateValueFromTsMap(tsValues, currVal, "c");
				  break;
				case DC:
				case DISTINCT_COUNT:
				case ESTDC:
				  if (currVal == null) {
					// Distinct values are only concatenated here. calculateSlValue later splits on
					// commas and counts the unique pieces for the window.
					currVal = tsValues.get("v");
				  } else {
					currVal = String.format("%s,%s", currVal.toString(), tsValues.get("v"));
				  }
				  break;
				case MAX:
				  if (currVal == null) {
					currVal = new BigDecimal(tsValues.get("max"));
				  } else {
					BigDecimal tmpVal = (BigDecimal) currVal;
					if (tmpVal.compareTo(new BigDecimal(tsValues.get("max"))) < 0)
					  currVal = new BigDecimal(tsValues.get("max"));
				  }
				  break;
				case MIN:
				  if (currVal == null)
					{
					  currVal = new BigDecimal(tsValues.get("min"));
					} else
					{
					  BigDecimal tmpVal = (BigDecimal) currVal;
					  if (tmpVal.compareTo(new BigDecimal(tsValues.get("min"))) > 0)
						currVal = new BigDecimal(tsValues.get("min"));
					}
				  break;
				case RANGE:
				  if (currVal == null)
					{
					  currVal = new Pair<>(new BigDecimal(tsValues.get("min")), new BigDecimal(tsValues.get("max")));
					} else
					{
					  Pair<BigDecimal, BigDecimal> tmpVal = (Pair<BigDecimal, BigDecimal>) currVal;
					  BigDecimal minVal;
					  if (tmpVal.first().compareTo(new BigDecimal(tsValues.get("min"))) > 0)
						minVal = new BigDecimal(tsValues.get("min"));
					  else
						minVal = tmpVal.first();

					  BigDecimal maxVal;
					  if (tmpVal.second().compareTo(new BigDecimal(tsValues.get("max"))) < 0)
						maxVal = new BigDecimal(tsValues.get("max"));
					  else
						maxVal = tmpVal.second();
					  currVal = new Pair<>(minVal, maxVal);
					}
				  break;
				case SUM:
				  currVal = accumulateValueFromTsMap(tsValues, currVal, "s");
				  break;
				case SUMSQ:
				  currVal = accumulateValueFromTsMap(tsValues, currVal, "ss");
				  break;
				case STDEV:
				case STDEVP:
				case VAR:
				case VARP:
				  if (currVal == null) {
					currVal = new Tuple3<BigDecimal, BigDecimal, BigDecimal>(new BigDecimal(tsValues.get("nc")),
						  new BigDecimal(tsValues.get("s")), new BigDecimal(tsValues.get("ss")));
				  }
				  else {
					Tuple3<BigDecimal, BigDecimal, BigDecimal> tmpVal = (Tuple3<BigDecimal, BigDecimal, BigDecimal>) currVal;
					BigDecimal count = tmpVal.first().add(new BigDecimal(tsValues.get("nc")));
					BigDecimal sum = tmpVal.second().add(new BigDecimal(tsValues.get("s")));
					BigDecimal sumSq = tmpVal.third().add(new BigDecimal(tsValues.get("ss")));
					currVal = new Tuple3<>(count, sum, sumSq);
				  }
				  break;
				default:
				  break;
				}
			  // The entry has been consumed, so the next pass pulls a new one from the iterator.
			  entry = null;
			} else
			{
			  if (currentInterval == slValues.length - 1)
				break;
			  // Moves the window forward before storing the closed window's value. The pending
			  // entry is kept and tested again against the new bounds, so empty windows in between
			  // are written as "0".
			  currTime = nextTime;
			  nextTime = advanceTimeSlot(currTime * 1000, latestTimeSeen * 1000, advancingStep) / 1000;
			  slValues[currentInterval] = calculateSlValue(currVal, aggregateFunction);
			  currVal = null;
			  currentInterval++;
			}
		}
	  // Stores the last open window, which the loop never closes. The copy drops unused trailing
	  // slots. For example, with currentInterval 3 the result has four elements: the marker and
	  // three window values.
	  slValues[currentInterval] = calculateSlValue(currVal, aggregateFunction);
	  return Arrays.copyOfRange(slValues, 0, currentInterval + 1);
	}

	/**
	 * Returns the window start in milliseconds. SECOND leaves the time unchanged. MINUTE snaps to
	 * five-minute boundaries only when the quantity is exactly 5 and to whole minutes otherwise. A
	 * unit with no case yields 0.
	 */
	private Long snapToTimeWindow(long timestamp, TimeInterval advancingStep)  {
	  Date orig = new Date(timestamp);
	  Long result=0L;
	  switch (advancingStep.getTimeUnit())
		{
		case SECOND:
		  result = timestamp;
		  break;
		case MINUTE:
		  if (advancingStep.getQuantity() == 5)
			result = TimeInterval.snapToFiveMinutes(timestamp);
		  else
			result = TimeInterval.snapToMinute(timestamp);
		  break;
		case HOUR:
		  result = TimeInterval.snapToHour(timestamp);
		  break;
		case DAY:
		  result = TimeInterval.snapToDay(timestamp);
		  break;
		case MONTH:
		  result = TimeInterval.snapToMonth(timestamp);
		  break;
		case YEAR:
		  result = TimeInterval.snapToYear(timestamp);
		  break;
		default:
		  break;
		}
	  return result;
	}

    /**
     * Picks coarser steps for longer ranges so the window count stays near or below numIntervals.
     * Ranges over a year or over 100 days both step by a month, and ranges between 12 hours and
     * 100 hours step by an hour. For example, a range of three hours falls in the five-minute
     * branch and gives about 36 windows.
     */
    private TimeInterval determineAdvancingStep(long timeRange, int numIntervals) {
		TimeInterval advancingStep;
      if (timeRange > TimeInterval.ONE_YEAR)
		advancingStep = new TimeInterval(1, TimeInterval.TIMEUNIT.MONTH);
	  else if (timeRange > numIntervals * TimeInterval.ONE_DAY)
		advancingStep = new TimeInterval(1, TimeInterval.TIMEUNIT.MONTH);
	  else if (timeRange > numIntervals * TimeInterval.ONE_HOUR)
		advancingStep = new TimeInterval(1, TimeInterval.TIMEUNIT.DAY);
	  else if (timeRange > TimeInterval.ONE_DAY)
		advancingStep = new TimeInterval(1, TimeInterval.TIMEUNIT.HOUR);
	  else if (timeRange > 12 * TimeInterval.ONE_HOUR)
		advancingStep = new TimeInterval(1, TimeInterval.TIMEUNIT.HOUR);
	  else if (timeRange > TimeInterval.ONE_HOUR)
		advancingStep = new TimeInterval(5, TimeInterval.TIMEUNIT.MINUTE);
	  else if (timeRange > 2 * TimeInterval.ONE_MINUTE)
		advancingStep = new TimeInterval(1, TimeInterval.TIMEUNIT.MINUTE);
	  else
		advancingStep = new TimeInterval(1, TimeInterval.TIMEUNIT.SECOND);


      return advancingStep;
	}

	/**
	 * Adds the named field as a BigDecimal to the running total, or starts the total when currVal
	 * is null. BigDecimal keeps sums of decimal strings exact.
	 */
	private static Object accumulateValueFromTsMap(Map<String, String> tsValues, Object currVal, String fieldName)
	{
	  if (currVal != null) {
		currVal = ((BigDecimal) currVal).add(new BigDecimal(tsValues.get(fieldName)));
	  } else {
		currVal = new BigDecimal(tsValues.get(fieldName));
	  }
	  return currVal;
	}

	/**
	 * DateUtils adds calendar units, so a MONTH step moves to the same day of the next month
	 * instead of a fixed number of milliseconds.
	 */
	private long advanceTimeSlot(long currTime, long latestTime, TimeInterval timeInterval) {
	  Date date = new Date(currTime);
	  long result;
	  switch (timeInterval.getTimeUnit())
		{

		case SECOND:
		  result = DateUtils.addSeconds(date, timeInterval.getQuantity()).getTime();
		  break;
		case MINUTE:
		  result = DateUtils.addMinutes(date, timeInterval.getQuantity()).getTime();
		  break;
		case HOUR:
		  result = DateUtils.addHours(date, timeInterval.getQuantity()).getTime();
		  break;
		case DAY:
		  result = DateUtils.addDays(date, timeInterval.getQuantity()).getTime();
		  break;
		case MONTH:
		  result = DateUtils.addMonths(date, timeInterval.getQuantity()).getTime();
		  break;
		case YEAR:
		  result = DateUtils.addYears(date, timeInterval.getQuantity()).getTime();
		  break;
		default:
		  throw new UnsupportedOperationException("Unsupported TimeInterval Unit::" + timeInterval.getTimeUnit());
		}

	  // Clamps the end past the last timestamp to one second after it. For example, with the
	  // latest time at 100 s (100000 ms), a computed end of 120000 ms becomes 101000 ms, or 101 s,
	  // so the key 100 still falls inside the half-open last window.
	  if (result > latestTime)
		result = latestTime + 1000L;

	  return result;
	}

	/**
	 * Turns one window's folded value into its string. A null value, meaning no matching entries,
	 * stays "0".
	 */
	private static String calculateSlValue(Object slObject, AggregateFunction aggregateFunction)
	{
	  String result = "0";
	  if (slObject == null)
		return result;
	  switch (aggregateFunction)
		{
		case AVG:
		case MEAN:
		  Pair<BigDecimal, BigDecimal> tmpVal = (Pair<BigDecimal, BigDecimal>) slObject;
		  // Divides to five decimal places, rounding up. For example, "s" 10 and "nc" 3 give
		  // 3.33334.
		  result = tmpVal.first().divide(tmpVal.second(), 5, RoundingMode.CEILING).toString();
		  break;
		case RANGE:
		  Pair<BigDecimal, BigDecimal> tmpVal1 = (Pair<BigDecimal, BigDecimal>) slObject;
		  result = tmpVal1.second().subtract(tmpVal1.first()).toString();
		  break;
		case COUNT:
		case MAX:
		case MIN:
		case SUM:
		case SUMSQ:
		  result = ((BigDecimal) slObject).toString();
		  break;
		case STDEV:
		case STDEVP:
		case VARP:
		case VAR:
		  Tuple3<BigDecimal, BigDecimal, BigDecimal> tmpVal2 = (Tuple3<BigDecimal, BigDecimal, BigDecimal>)slObject;
		  BigDecimal count = tmpVal2.first();
		  BigDecimal sum = tmpVal2.second();
		  BigDecimal sumsSquared = tmpVal2.third();
		  // As in CountSumAndSumSqAggregator, the sample forms divide by count-1, but only when
		  // count exceeds one. Otherwise the divisor stays count.
		  BigDecimal divisor = count;
		  if (((aggregateFunction == AggregateFunction.STDEV) || (aggregateFunction == AggregateFunction.VAR)) &&
				count.compareTo(BigDecimal.ONE) > 0) {
			divisor = count.subtract(BigDecimal.ONE);
		  }
		  // Mirrors the floating formula with BigDecimal, rounding each division up at scale 5.
		  // For example, sumSq 20, sum 6 and count 2 give 20 − 6×3.00000 = 2.00000, and VAR then
		  // divides by 1.
		  BigDecimal variance = sumsSquared.subtract(sum.multiply(sum.divide(count, 5, BigDecimal.ROUND_CEILING))).divide(divisor, 5, BigDecimal.ROUND_CEILING);
		  variance = (variance.compareTo(BigDecimal.ZERO) < 0) ? BigDecimal.ZERO : variance;
		  // STDEV and STDEVP leave BigDecimal here, so their strings use Double formatting, such
		  // as 1.4142135623730951, while the other results use BigDecimal's toString.
		  if (aggregateFunction == AggregateFunction.STDEV || aggregateFunction == AggregateFunction.STDEVP)
			result = new Double(Math.sqrt(variance.doubleValue())).toString();
		  else
			result = variance.toString();
		  break;

		case DISTINCT_COUNT:
		case ESTDC:
		case DC:
		  // Counts unique comma-separated pieces across the window. For example, "a,b" then "a"
		  // folds to "a,b,a", which reports 2.
		  String[] vals = slObject.toString().split(",");
		  Set<String> distinctVals = new HashSet<>();
		  for (String v : vals)
		    distinctVals.add(v);
		  result = Integer.valueOf(distinctVals.size()).toString();
		  break;
		default:
		  break;
		}
	  return result;
	}

  }

  /**
   * Serves VALUES from a set of distinct items and returns them as a String array sorted
   * lexically, so "10" sorts before "9". For DC or DISTINCT_COUNT it returns the set size instead.
   */
  public static class DistinctValuesAggregator extends BaseAggregator {

	DistinctValuesAggregator(AggregateFunction func) { super(func); }

	@Override
	public AggregateValue getSeed() {
	  return  new SetAggregateValue();
	}

	@Override
	public Object finalize(AggregateValue aggregateValue) {
	  assert (aggregateValue instanceof SetAggregateValue);

	  Set distinctValues = (Set)aggregateValue.getValue();
	  if (function() == AggregateFunction.DC || function() == AggregateFunction.DISTINCT_COUNT) {
		return distinctValues.size();
	  }
	  String[] strArr = new String[distinctValues.size()];
	  // Copying into a String array requires every element to be a String. Any other element type
	  // throws ArrayStoreException.
	  distinctValues.toArray(strArr);
	  Arrays.sort(strArr);
	  return strArr;
	}

  }

  /**
   * Seeds a DistinctCountAggregateValue at zero and returns its value unchanged. write and read
   * carry only the function ordinal, as the other serializable aggregators do.
   */
  public static class DistinctCountAggregator extends BaseAggregator {

	DistinctCountAggregator(AggregateFunction func) { super(func); }

	DistinctCountAggregator() { super(null); }

	@Override
	public AggregateValue getSeed() {
	  return new DistinctCountAggregateValue(0L);
	}

	@Override
	public Object finalize(AggregateValue aggregateValue) {
	  DistinctCountAggregateValue val = (DistinctCountAggregateValue) aggregateValue;
	  return val.getValue();
	}

	protected static void write(OutputStream os, DistinctCountAggregator dcAggr) throws IOException {
	  AggregateFunction func = dcAggr.function();
	  int funcType = func.ordinal();
	  Utils.write(os, funcType);
	}

	/**
	 * Accepts DC or DISTINCT_COUNT. Any other ordinal is logged at info level and then thrown.
	 */
	protected static DistinctCountAggregator read(InputStream is) throws IOException {
	  int funcType = Utils.readInt(is);
	  if (funcType == AggregateFunction.DC.ordinal()) {
		AggregateFunction func = AggregateFunction.DC;
		return new DistinctCountAggregator(func);
	  }
	  if (funcType == AggregateFunction.DISTINCT_COUNT.ordinal()) {
		return new DistinctCountAggregator(AggregateFunction.DISTINCT_COUNT);
	  }
	  logger.info(String.format("unsupported function type: %d", funcType));
	  throw new RuntimeException(String.format("%d aggregate function type not supported", funcType));
	}
  }

  public static class ValuesListAggregator extends BaseAggregator {
	ValuesListAggregator(AggregateFunction func) { super(func); }

	@Override
	public AggregateValue getSeed() {
	  // Reads the size limit from the context when the seed is created, so LIST_MAX_SIZE must be
	  // added before getSeed. The LIST entry in the table is a single shared instance, so a limit
	  // set there stays in effect for later callers. A value whose text is not an integer throws
	  // NumberFormatException.
	  int limit;
	  if( aggrContext.get(ComputeEngineConstants.LIST_MAX_SIZE) != null )
		{
		 limit = Integer.parseInt(aggrContext.get(ComputeEngineConstants.LIST_MAX_SIZE).getValue().toString());
		}
	  else
		{
		 limit = ComputeEngineConstants.DEFAULT_LIST_SIZE;
		}
	  return new ListAggregateValue(limit);
	}

	@Override
	public Object finalize(AggregateValue aggregateValue) {
	  assert (aggregateValue instanceof ListAggregateValue);
	  List valsList = (List)aggregateValue.getValue();
	  // Requires the collected items to be Strings, or toArray throws ArrayStoreException.
	  return valsList.toArray(new String [0]);
	}

  }

  /**
   * The accumulated value is a serialized HyperLogLog sketch held as bytes. finalize rebuilds the
   * sketch and returns its cardinality estimate.
   */
  public static class EstimatedDistinctCountAggregator extends BaseAggregator {
	EstimatedDistinctCountAggregator(AggregateFunction func) { super(func); }

	@Override
	public AggregateValue getSeed() {
	  return new HyperLogLogAggregateValue();
	}

	@Override
	public Object finalize(AggregateValue aggregateValue) {
	  assert (aggregateValue instanceof HyperLogLogAggregateValue);
	  try {
		return HyperLogLog.Builder.build((byte[])aggregateValue.getValue()).cardinality();
	  }
	  catch (Exception e) {
		// Failures to rebuild the sketch are rethrown unchecked, so finalize keeps the interface's
		// signature.
		throw new RuntimeException(e);
	  }
	}
  }

  /**
   * Reports how far the HyperLogLog estimate is from the exact distinct count, using a value that
   * collects both the object set and the sketch bytes.
   */
  public static class EstimatedDistinctCountErrorAggregator extends BaseAggregator {

	EstimatedDistinctCountErrorAggregator(AggregateFunction func) { super(func); }

	@Override
	public AggregateValue getSeed() {
	  return new EdcErrorAggregateValue();
	}

	@Override
	public Object finalize(AggregateValue aggregateValue) {
	  assert (aggregateValue instanceof EdcErrorAggregateValue);
	  EdcErrorInfo info = (EdcErrorInfo) ((EdcErrorAggregateValue) aggregateValue).getValue();

	  // the exact distinct count is the size of the collected object set
	  int dc = info.objectSet.size();
	  Long edc = 0L;
	  try {
		edc = HyperLogLog.Builder.build(info.hllBytes).cardinality();
	  }
	  catch (Exception e) {
		throw new  RuntimeException(e);
	  }

	  // An empty set returns 0.0 instead of dividing by zero. Otherwise the error is relative:
	  // exact 200 and estimate 190 give 10/200 = 0.05.
	  if (dc == 0 || dc == edc)
		return 0.0;
	  return Math.abs((double)dc - edc) / dc;
	}

  }

  /**
   * Computes the median exactly from a QuantileValue. Unlike CountAndSum's NaN case, a NaN median
   * is reported as null rather than thrown.
   */
  public static class QuantileAggregator extends BaseAggregator {

	protected QuantileAggregator(AggregateFunction func) { super(func); }

	@Override
	public AggregateValue getSeed() {
	  return new QuantileValue();
	}

	@Override
	public Object finalize(AggregateValue aggregateValue) {
	  QuantileValue quantileValue = (QuantileValue)aggregateValue;
	  Double quantile = quantileValue.getQuantile(0.5);
	  return quantile.isNaN() ? null : quantile;
	}

	/**
	 * Writes only the function ordinal. read rebuilds the aggregator only for MEDIAN.
	 */
	protected static void write(OutputStream os, QuantileAggregator aggr) throws IOException {
	  Utils.write(os, aggr.function().ordinal());
	}

	protected static QuantileAggregator read(InputStream is) throws IOException {
	  int funcType = Utils.readInt(is);
	  if (funcType == AggregateFunction.MEDIAN.ordinal()) {
		AggregateFunction func = AggregateFunction.MEDIAN;
		return new QuantileAggregator(func);
	  }
	  throw new RuntimeException(String.format("%d aggregate function type not supported", funcType));
	}
  }

  /**
   * Serves PERC_X and UPPERPERC_X, which both take the same path, through an
   * EstimateQuantileValue. The percentage comes from the PERC_VALUE context entry at finalize
   * time.
   */
  public static class EstimatedQuantileAggregator extends BaseAggregator {

	protected EstimatedQuantileAggregator(AggregateFunction func) { super(func); }


	@Override
	public AggregateValue getSeed() {
	  return new EstimateQuantileValue();
	}

	@Override
	public Object finalize(AggregateValue aggregateValue) {
	  assert (aggregateValue instanceof EstimateQuantileValue);
	  EstimateQuantileValue quantileValue = (EstimateQuantileValue)aggregateValue;
	  if (function().equals(AggregateFunction.PERC_X) || function().equals(AggregateFunction.UPPERPERC_X))
		{
		  // A missing PERC_VALUE entry or a non-Long value fails here with an exception.
		  Long percentage = ((Long) aggrContext.get(PERC_VALUE).getValue()).longValue();
		  if (percentage == null)
			{
			  throw new RuntimeException("Invalid AggregateNode specified for EstimatedQuantileAggregator");
			}
		  // Converts a whole percentage to the fraction getQuantile expects. For example, 95
		  // becomes 0.95.
		  double percentAsFraction = percentage / 100.0;
		  return quantileValue.getQuantile(percentAsFraction);
		}
	  else if (function().equals(AggregateFunction.MEDIAN))
		{
		  Double quantile = quantileValue.getQuantile(0.5);
		  return quantile.isNaN() ? null : quantile;
		}
	  else
		{
		  throw new RuntimeException("Invalid Aggregate Function specified for EstimatedQuantileAggregator");
		}
	}

	}

  /**
   * Keeps a map from each value to its occurrence count. MODE reads the most frequent value from
   * it, and EXACTPERC_X computes an exact percentile from it.
   */
  public static class ValuesAndCountsAggregator extends BaseAggregator {

	ValuesAndCountsAggregator(AggregateFunction func) { super(func); }

	@Override
	public AggregateValue getSeed() {
		return new ValuesAndCountsAggregateValue();
	}

	@Override
	public Object finalize(AggregateValue aggregateValue) {
	  assert (aggregateValue instanceof ValuesAndCountsAggregateValue);
	  Map<Object, Long> valsCountsMap = (Map<Object, Long>)aggregateValue.getValue();
	  Object result;
	  if (function().equals(AggregateFunction.MODE))
		  {
		    Object currMaxItem = null;
		    Long currMaxCount = 0L;
		    Iterator it = valsCountsMap.entrySet().iterator();
		    while (it.hasNext()) {
		      Map.Entry<Object, Long> pair = (Map.Entry)it.next();
		      // Only a strictly greater count replaces the leader, so on a tie the first value in
		      // the map's iteration order wins. An empty map returns null.
		      if (pair.getValue() > currMaxCount) {
				  currMaxItem = pair.getKey();
				  currMaxCount = pair.getValue();
		      }
		    }
		    result = currMaxItem;
		  }
		else if (function().equals(AggregateFunction.EXACTPERC_X))
		  {
			// PERC_VALUE must be present and hold a Long, or this line throws.
			Long percentage = ((Long)aggrContext.get(PERC_VALUE).getValue()).longValue();
			result = calculatePercentileValue(valsCountsMap, percentage);
		  }
		else
			throw new RuntimeException("Invalid Aggregate Function specified for ValuesAndCountsAggregator");
	  return result;
	}


  /**
   * Orders the numeric keys and walks their cumulative counts until they pass the target rank.
   */
  private Double calculatePercentileValue(Map<Object, Long> counts, Long percentile) {
	SortedSet<Object> sortedSet = new TreeSet<>(new Comparator<Object>() {
		@Override
		public int compare(Object o1, Object o2) {
		  // Compares keys as doubles. Keys that are numerically equal but written differently,
		  // such as "1" and "1.0", are ordered by their strings so the TreeSet keeps both.
		  double result = Double.parseDouble(o1.toString()) - Double.parseDouble(o2.toString());
		  if (result == 0.0)
			{
			  if (o1.equals(o2))
				return 0;
			  else				// numerically equal values with different representations
				{
				  return o1.toString().compareTo(o2.toString());
				}
			}
		  if (result > 0.0)
			return 1;
		  else
			return -1;
		}
	  });

	// Keys whose text does not parse as a double are removed from counts itself. They count toward
	// neither the total nor the ranking.
	Iterator it = counts.keySet().iterator();
	while (it.hasNext()) {
	  Object val = null;
	  try {
		val = it.next();
		Double.parseDouble(val.toString());
	  }
	  catch(Exception e) {
		it.remove();
		counts.remove(val);
	  }
	}
	sortedSet.addAll(counts.keySet());
	long total = 0;
	for(long count : counts.values()){
	  total += count;
	}

	// Integer division truncates the target rank. For example, a total of 3 at 50 percent gives
	// 150/100 = 1.
	long targetPercentileCount = (total * percentile)/100;
	Iterator<Object> sortedKeysIt = sortedSet.iterator();
	long sum = 0;
	Object value = null;
	Double result = null;
	while (sortedKeysIt.hasNext()){	//Iterate through the aggregates.
	  value = sortedKeysIt.next();
	  sum += counts.get(value);
	  // With an even total whose cumulative count lands exactly on the target, the result is the
	  // mean of this value and the next. For example, counts of one each for 1, 2, 3 and 4 at 50
	  // percent give target 2, reached at 2, so the result is (2+3)/2 = 2.5.
	  if( (total % 2 == 0) && (sum == targetPercentileCount) ){	//Corner case if there are two values, then we pick their average.
		if (sortedKeysIt.hasNext()) {
		  return (Double.parseDouble(value.toString()) + Double.parseDouble(sortedKeysIt.next().toString())) / 2.0;
		}

	  }
	  // The first value whose cumulative count exceeds the target is the result. For values 1, 2
	  // and 3 at 50 percent, the target is 1 and 2 is returned. If the target is never exceeded,
	  // as when the percentile is 100 or counts is empty, the result stays null.
	  if( sum > targetPercentileCount ){	//Reached the desired count.
		result = Double.parseDouble(value.toString());
		break;
	  }
	}
	return result;
   }
  }

  /**
   * Seeds a time-and-value holder in EARLIEST mode. The shared finalize returns either the kept
   * value or, for EARLIEST_TIME, its timestamp.
   */
  public static class EarliestAggregator extends TimeValueAggregator {
	EarliestAggregator(AggregateFunction func) {
	  super(func, COMPARE_FUNCTION.EARLIEST);
	}

	@Override
	public AggregateValue getSeed() {
	  return TimeAndValAggregateValue.getInstance(TimeAndValAggregateValue.COMPARE_FUNCTION.EARLIEST);
	}

	/**
	 * EARLIEST and EARLIEST_TIME can both be read back.
	 */
	protected static void write(OutputStream os, EarliestAggregator aggr) throws IOException {
	  int funcType = aggr.function().ordinal();
	  Utils.write(os, funcType);
	}

	protected static EarliestAggregator read(InputStream is) throws IOException {
	  int funcType = Utils.readInt(is);
	  if (funcType == AggregateFunction.EARLIEST.ordinal()) {
		AggregateFunction func = AggregateFunction.EARLIEST;
		return new EarliestAggregator(func);
	  }
	  if (funcType == AggregateFunction.EARLIEST_TIME.ordinal()) {
		return new EarliestAggregator(AggregateFunction.EARLIEST_TIME);
	  }
	  throw new RuntimeException(String.format("earliest aggregator: unsupported aggregate function: %d", funcType));
	}
  }

  /**
   * The LATEST counterpart of EarliestAggregator. It serves both LATEST and LATEST_TIME and
   * differs only in the seed's comparison mode.
   */
  public static class LatestAggregator extends TimeValueAggregator {
	private static final long serialVersionUID = 1L;

	LatestAggregator(AggregateFunction func)  {
	  super(func, COMPARE_FUNCTION.LATEST);
	}

	@Override
	public AggregateValue getSeed() {
	  return TimeAndValAggregateValue.getInstance(TimeAndValAggregateValue.COMPARE_FUNCTION.LATEST);
	}


	protected static void write(OutputStream os, LatestAggregator aggr) throws IOException {
	  int funcType = aggr.function().ordinal();
	  Utils.write(os, funcType);
	}

	/**
	 * Likewise, LATEST and LATEST_TIME can both be read back.
	 */
	protected static LatestAggregator read(InputStream is) throws IOException {
	  int funcType = Utils.readInt(is);
	  if (funcType == AggregateFunction.LATEST.ordinal()) {
		AggregateFunction func = AggregateFunction.LATEST;
		return new LatestAggregator(func);
	  }
	  if (funcType == AggregateFunction.LATEST_TIME.ordinal()) {
		return new LatestAggregator(AggregateFunction.LATEST_TIME);
	  }
	  throw new RuntimeException(String.format("latest aggregator: unsupported aggregate function: %d", funcType));
	}
  }

  /**
   * Shared finalize for the earliest and latest aggregators. The accumulated value pairs a time
   * with the value seen at that time.
   */
  public abstract static class TimeValueAggregator extends BaseAggregator  {

	public enum COMPARE_FUNCTION  {EARLIEST, LATEST; };

	private COMPARE_FUNCTION compareFunction;
	TimeValueAggregator(AggregateFunction func, COMPARE_FUNCTION compareFunction)
	{
	  super(func);
	  this.compareFunction = compareFunction;
	}

	@Override
	public  Object finalize(AggregateValue aggregateValue)
	{
	  assert (aggregateValue instanceof TimeAndValAggregateValue);
	  Pair<Double, Object> timeValPair = (Pair<Double, Object>)aggregateValue.getValue();
	  if(function().toString().toLowerCase().endsWith("_time"))
		// *_time functions return the formatted timestamp instead of the value
		{
		  try
			{
			  // A null time fails to unbox in the comparison, and that exception is caught below
			  // and returns null. A time equal to either extreme constant also returns null.
			  Double thresholdTime =  timeValPair.first();
			  if(thresholdTime == Double.MAX_VALUE || thresholdTime == Double.MIN_VALUE)
				{
				  return null;
				}
			  else
				{
					// Formats with six decimal places, so 12.5 becomes "12.500000". DecimalFormat
					// follows the default locale, so the decimal separator can vary.
					return new DecimalFormat("0.000000").format(thresholdTime);
				}
			}
		  catch (Exception e)
			{
			  return null;
			}
		}
	  return timeValPair.second();
	}
  }

  /**
   * Serves FIRST and LAST by mapping the function to an OrderAggregateValue comparison mode. Any
   * other function is rejected in the constructor.
   */
  public static class OrderedValuesAggregator  extends BaseAggregator {
	OrderAggregateValue.COMPARE_FUNCTION compareFunction;

	OrderedValuesAggregator(AggregateFunction func) {
	  super(func);
	  if (func == AggregateFunction.FIRST)
		{
		  compareFunction = OrderAggregateValue.COMPARE_FUNCTION.FIRST;
		}
	  else if (func == AggregateFunction.LAST)
		{
		  compareFunction = OrderAggregateValue.COMPARE_FUNCTION.LAST;
		}
	  else
		{
		  // Because the factory's constructor builds these eagerly, this exception would surface
		  // while the singleton is being created.
		  throw new IllegalArgumentException(String.format("Unsupported Aggregate Function specified %s", func.toString()));
		}
	}

	@Override
	public AggregateValue getSeed() {
	  return OrderAggregateValue.getInstance(compareFunction);
	}

	@Override
	public Object finalize(AggregateValue aggregateValue) {
	  assert (aggregateValue instanceof OrderAggregateValue);
	  return aggregateValue.getValue();
	}
  }

  /**
   * Common base for the MIN and MAX aggregators. Subclasses choose a ThresholdAggregateValue seed,
   * and the inherited finalize returns its value as is.
   */
  public abstract static class ThresholdValueAggregator extends BaseAggregator  {

	public enum THRESHOLD_FUNCTION  {MIN, MAX}

    private THRESHOLD_FUNCTION compareFunction;

	ThresholdValueAggregator(AggregateFunction func, THRESHOLD_FUNCTION compareFunction) {
	  super(func);
	  this.compareFunction = compareFunction;
	}
  }

  public static class MaxAggregator extends ThresholdValueAggregator {
	MaxAggregator(AggregateFunction func) {
	  super(func, THRESHOLD_FUNCTION.MAX);
	}

	@Override
	public AggregateValue getSeed() {
	  return ThresholdAggregateValue.getInstance(ThresholdAggregateValue.THRESHOLD_FUNCTION.MAX);
	}


	public static void write(OutputStream os, MaxAggregator aggr) throws IOException {
	  Utils.write(os, aggr.function().ordinal());
	}

	/**
	 * Accepts only MAX's ordinal. MinAggregator.read mirrors this for MIN.
	 */
	public static MaxAggregator read(InputStream is) throws IOException {
	  int funcType = Utils.readInt(is);
	  if (funcType == AggregateFunction.MAX.ordinal()) {
		AggregateFunction func = AggregateFunction.MAX;
		return new MaxAggregator(func);
	  }
	  throw new RuntimeException(String.format("%d aggregate function type not supported", funcType));
	}

  }

  public static class MinAggregator extends ThresholdValueAggregator {
	MinAggregator(AggregateFunction func) {
	  super(func, THRESHOLD_FUNCTION.MIN);
	}

	@Override
	public AggregateValue getSeed() {
	  return ThresholdAggregateValue.getInstance(ThresholdAggregateValue.THRESHOLD_FUNCTION.MIN);
	}

	public static void write(OutputStream os, MinAggregator aggr) throws IOException {
	  Utils.write(os, aggr.function().ordinal());
	}

	public static MinAggregator read(InputStream is) throws IOException {
	  int funcType = Utils.readInt(is);
	  if (funcType == AggregateFunction.MIN.ordinal()) {
		AggregateFunction func = AggregateFunction.MIN;
		return new MinAggregator(func);
	  }
	  throw new RuntimeException(String.format("%d aggregate function type not supported", funcType));
	}
  }

  /**
   * The accumulated value is a min/max Pair of Doubles. For example, min 3.0 and max 10.0 give
   * 7.0, and the result is null when either bound is missing.
   */
  public static class RangeAggregator extends BaseAggregator {
    RangeAggregator(AggregateFunction func) {
      super(func);
    }

    @Override
    public Object finalize(AggregateValue aggregateValue) {
      Pair<Double, Double> minMaxPair = (Pair<Double, Double>)aggregateValue.getValue();
      if (null == minMaxPair.first() || null == minMaxPair.second()) {
        return null;
      } else {
        return minMaxPair.second() - minMaxPair.first();
      }
    }

    @Override
    public AggregateValue getSeed()
    {
      return new RangeAggregateValue();
    }
  }

  /**
   * Maps an aggregator to its serialization tag. Only these eight classes can be written, and any
   * other aggregator, such as a sparkline or list aggregator, throws here.
   */
  private static AggregatorType getAggregatorType(Aggregator aggr) {
	if (aggr instanceof CountAggregator) {
	  return AggregatorType.COUNT_AGGREGATOR;
	}
	if (aggr instanceof DistinctCountAggregator) {
	  return AggregatorType.DC_AGGREGATOR;
	}
	if (aggr instanceof CountAndSumAggregator) {
	  return AggregatorType.COUNT_SUM_AGGREGATOR;
	}
	if (aggr instanceof EarliestAggregator) {
	  return AggregatorType.EARLIEST_AGGREGATOR;
	}
	if (aggr instanceof LatestAggregator) {
	  return AggregatorType.LATEST_AGGREGATOR;
	}
	if (aggr instanceof MaxAggregator) {
	  return AggregatorType.MAX_AGGREGATOR;
	}
	if (aggr instanceof MinAggregator) {
	  return AggregatorType.MIN_AGGREGATOR;
	}
	if (aggr instanceof  QuantileAggregator) {
	  return AggregatorType.QUANTILE_AGGREGATOR;
	}
	throw new RuntimeException(String.format("aggregator: %s value: %s cannot be serialized", aggr.getClass().getName(), aggr.toString()));
  }

  /**
   * Emits two integers: the AggregatorType tag and then the function ordinal written by the
   * concrete class. For example, a COUNT aggregator writes COUNT_AGGREGATOR's ordinal, 0, followed
   * by COUNT's ordinal.
   */
  public static void write(OutputStream os, Aggregator aggr) throws IOException {
	int aggrType = getAggregatorType(aggr).ordinal();
	Utils.write(os, aggrType);
	if (aggrType == AggregatorType.COUNT_AGGREGATOR.ordinal()) {
	  CountAggregator.write(os, (CountAggregator) aggr);
	  return;
	}
	if (aggrType == AggregatorType.DC_AGGREGATOR.ordinal()) {
	  DistinctCountAggregator.write(os, (DistinctCountAggregator) aggr);
	  return;
	}
	if (aggrType == AggregatorType.COUNT_SUM_AGGREGATOR.ordinal()) {
	  CountAndSumAggregator.write(os, (CountAndSumAggregator) aggr);
	  return;
	}
	if (aggrType == AggregatorType.EARLIEST_AGGREGATOR.ordinal()) {
	  EarliestAggregator.write(os, (EarliestAggregator) aggr);
	  return;
	}
	if (aggrType == AggregatorType.LATEST_AGGREGATOR.ordinal()) {
	  LatestAggregator.write(os, (LatestAggregator) aggr);
	  return;
	}
	if (aggrType == AggregatorType.MAX_AGGREGATOR.ordinal()) {
	  MaxAggregator.write(os, (MaxAggregator) aggr);
	  return;
	}
	if (aggrType == AggregatorType.MIN_AGGREGATOR.ordinal()) {
	  MinAggregator.write(os, (MinAggregator)aggr);
	  return;
	}
	if (aggrType == AggregatorType.QUANTILE_AGGREGATOR.ordinal()) {
	  QuantileAggregator.write(os, (QuantileAggregator)aggr);
	  return;
	}
	throw new RuntimeException(String.format("%s cannot be serialized", aggr.getClass().getName()));
  }

  /**
   * Reads the tag written by write and hands the rest of the stream to the matching class's read,
   * which consumes the function ordinal. An unknown tag throws before anything else is read.
   */
  public static Aggregator readAggregator(InputStream is) throws IOException {
	int aggrType = Utils.readInt(is);
	if (aggrType == AggregatorType.COUNT_AGGREGATOR.ordinal()) {
	  return CountAggregator.read(is);
	}
	if (aggrType == AggregatorType.DC_AGGREGATOR.ordinal()) {
	  return DistinctCountAggregator.read(is);
	}
	if (aggrType == AggregatorType.COUNT_SUM_AGGREGATOR.ordinal()) {
	  return CountAndSumAggregator.read(is);
	}
	if (aggrType == AggregatorType.EARLIEST_AGGREGATOR.ordinal()) {
	  return EarliestAggregator.read(is);
	}
	if (aggrType == AggregatorType.LATEST_AGGREGATOR.ordinal()) {
	  return LatestAggregator.read(is);
	}
	if (aggrType == AggregatorType.MAX_AGGREGATOR.ordinal()) {
	  return MaxAggregator.read(is);
	}
	if (aggrType == AggregatorType.MIN_AGGREGATOR.ordinal()) {
	  return MinAggregator.read(is);
	}
	if (aggrType == AggregatorType.QUANTILE_AGGREGATOR.ordinal()) {
	  return QuantileAggregator.read(is);
	}
	throw new RuntimeException(String.format("aggregator type: %d not supported", aggrType));
  }

  /**
   * Reads the AggregateValueType tag and lets the matching value class read its own payload. It
   * covers only the six value types that getAggregateValueType can tag.
   */
  public static AggregateValue readAggregatorValue(InputStream is) throws IOException {
	int aggrValType = Utils.readInt(is);
	if (aggrValType == AggregateValueType.COUNT_AGGREGATE_VALUE.ordinal()) {
	  return CountAggregateValue.read(is);
	}
	if (aggrValType == AggregateValueType.DC_AGGREGATE_VALUE.ordinal()) {
	  return DistinctCountAggregateValue.read(is);
	}
	if (aggrValType == AggregateValueType.COUNT_SUM_AGGREGATE_VALUE.ordinal()) {
	  return CountAndSumAggregateValue.read(is);
	}
	if (aggrValType == AggregateValueType.TIME_AND_VALUE_AGGREGATE_VALUE.ordinal()) {
	  return TimeAndValAggregateValue.read(is);
	}
	if (aggrValType == AggregateValueType.THRESHOLD_AGGREGATE_VALUE.ordinal()) {
	  return ThresholdAggregateValue.read(is);
	}
	if (aggrValType == AggregateValueType.QUANTILE_VALUE.ordinal()) {
	  return QuantileValue.read(is);
	}
	throw new RuntimeException(String.format("cannot deserilize aggregate value type: %d", aggrValType));
  }

  /**
   * Chooses the serialization tag by runtime class. Value types not listed here, such as sets,
   * lists or sketches, cannot be written and throw.
   */
  private static AggregateValueType getAggregateValueType(AggregateValue aggrVal) {
	if (aggrVal instanceof CountAggregateValue) {
	  return AggregateValueType.COUNT_AGGREGATE_VALUE;
	}
	if (aggrVal instanceof DistinctCountAggregateValue) {
	  return AggregateValueType.DC_AGGREGATE_VALUE;
	}
	if (aggrVal instanceof CountAndSumAggregateValue) {
	  return AggregateValueType.COUNT_SUM_AGGREGATE_VALUE;
	}
	if (aggrVal instanceof TimeAndValAggregateValue) {
	  return AggregateValueType.TIME_AND_VALUE_AGGREGATE_VALUE;
	}
	if (aggrVal instanceof ThresholdAggregateValue) {
	  return AggregateValueType.THRESHOLD_AGGREGATE_VALUE;
	}
	if (aggrVal instanceof QuantileValue) {
	  return AggregateValueType.QUANTILE_VALUE;
	}
	throw new RuntimeException(String.format("aggregate value: %s not supported", aggrVal.getClass().getName()));
  }

  /**
   * Writes the value-type tag first, then delegates the payload to the value class, so
   * readAggregatorValue can pick the reader from the first integer.
   */
  public static void write(OutputStream os, AggregateValue aggrVal) throws IOException {
	int aggrValType = getAggregateValueType(aggrVal).ordinal();
	Utils.write(os, aggrValType);
	if (aggrValType == AggregateValueType.COUNT_AGGREGATE_VALUE.ordinal()) {
	  CountAggregateValue.write(os, (CountAggregateValue) aggrVal);
	  return;
	}
	if (aggrValType == AggregateValueType.DC_AGGREGATE_VALUE.ordinal()) {
	  DistinctCountAggregateValue.write(os, (DistinctCountAggregateValue)aggrVal);
	  return;
    }
	if (aggrValType == AggregateValueType.COUNT_SUM_AGGREGATE_VALUE.ordinal()) {
	  CountAndSumAggregateValue.write(os, (CountAndSumAggregateValue)aggrVal);
	  return;
	}
	if (aggrValType == AggregateValueType.TIME_AND_VALUE_AGGREGATE_VALUE.ordinal()) {
	  TimeAndValAggregateValue.write(os, (TimeAndValAggregateValue)aggrVal);
	  return;
	}
	if (aggrValType == AggregateValueType.THRESHOLD_AGGREGATE_VALUE.ordinal()) {
	  ThresholdAggregateValue.write(os, (ThresholdAggregateValue)aggrVal);
	  return;
	}
	if (aggrValType == AggregateValueType.QUANTILE_VALUE.ordinal()) {
	  QuantileValue.write(os, (QuantileValue)aggrVal);
	  return;
	}
	throw new RuntimeException(String.format("cannot serialize %s", aggrVal.getClass().getName()));

  }

}
