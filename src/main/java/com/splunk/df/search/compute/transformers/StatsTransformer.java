/*
 * Implements the stats command as a distributed reduction. It first runs the upstream command,
 * either through the base transformer that reads the initial results or through the transformer
 * registered for the source command, and then hands the resulting dataset a Reducer built here.
 * The Reducer's splits turn each input row into (key row, value row) pairs: the key holds the
 * by-field values, with multi-valued fields expanded into every combination, and each value holds
 * one Pair of aggregator and partial aggregate value. reduce combines partial values that share a
 * key, downProcess and downReduce serve functions that first group on an intermediary value, and
 * merge finalizes each aggregate into the output row together with an encoded multivalue companion
 * field. The aggregate list from getAggregates, the by-field arrays and the extraction hint are
 * computed once in _transform and captured as final locals, so every Reducer callback shares them.
 */
package com.splunk.df.search.compute.transformers;

import com.splunk.commons.ast.matchers.TermMatcher;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.ISelection;
import com.splunk.commons.ast.nodes.commands.JoinCommand;
import com.splunk.commons.ast.nodes.commands.StatsCommand;
import com.splunk.commons.ast.nodes.expressions.AggregateFunction;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.FunctionNode;
import com.splunk.commons.ast.nodes.search.IGroupBy;
import com.splunk.df.ast.AggregateNode;
import com.splunk.df.ast.PercentageAggregateNode;
import com.splunk.df.ast.SparklineAggregateNode;
import com.splunk.df.search.compute.ComputeEngineConstants;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.Reducer;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResult.FieldMeta;
import com.splunk.df.search.compute.SearchResult.SRHashMap;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.Transformer;
import com.splunk.df.search.compute.TransformerRegistry;
import com.splunk.df.search.compute.objects.SearchObject;
import com.splunk.df.search.compute.objects._Long;
import com.splunk.df.search.compute.objects._String;
import com.splunk.df.search.compute.sdk.Pair;
import com.splunk.df.search.compute.transformers.FieldExtractor.ExtractionHint;
import com.splunk.df.search.compute.transformers.aggregatevalues.AggregateValue;
import com.splunk.df.search.compute.transformers.aggregatevalues.DistinctCountAggregateValue;
import com.splunk.df.search.compute.transformers.aggregatevalues.SparklineAggregateValue;
import com.splunk.df.util.MultiValueFieldParser;
import com.splunk.df.util.StatsAggregateNode;
import com.splunk.df.util.Utils;
import com.splunk.df.visitors.DfsSplFormatter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import scala.Tuple2;

/**
 * Holds no per-command state besides the static logger; everything a single stats command needs
 * lives in locals of _transform and in the anonymous Reducer it creates.
 */
public class StatsTransformer implements Transformer, ComputeEngineConstants {
  final static Logger logger = Logger.getLogger(StatsTransformer.class);
    
  public StatsTransformer() {}

  @Override
  public DistributedDataset transform(DistributedDataset dd, CommandNode qcmd, boolean streaming, ComputeEngineContext ctx) {
    // The cast means this transformer only handles StatsCommand nodes; any other CommandNode fails
    // with ClassCastException, and the streaming flag is not used.
    return _transform(ctx, dd, (StatsCommand)qcmd);
  }

  /**
   * Collects the by-field names into the set the Reducer reports from reduceByFields; a null array
   * yields an empty set, and repeated names collapse to one entry.
   */
  private static HashSet<FieldMeta> getFields(FieldNode[] fieldNodes) {
    if(fieldNodes == null) return new HashSet<FieldMeta>();
    HashSet<FieldMeta> fields = new HashSet<FieldMeta>();
    for(int i = 0; i < fieldNodes.length; i++) {
      FieldNode fn = fieldNodes[i];
      String field = fn.getFieldName();
      fields.add(FieldMeta.newFieldMeta(field));
    }
    return fields;
  }
    
  /**
   * Pushes the parameters a function needs at aggregation time into the aggregator's compute
   * context: for sparkline the inner function name and time span as strings, for the three
   * percentile variants the percentage as a long. Every function also gets the list size limit.
   */
  private static void contextIfy(Aggregator aggregator, AggregateNode aggregateNode, ComputeEngineContext ctx) {
    AggregateFunction aggregateFunction = aggregateNode.getFunction();
    switch(aggregateFunction) {
    case SPARKLINE: 
      SparklineAggregateNode node = (SparklineAggregateNode)aggregateNode;
      SearchObject searchObjectAggFunction = new _String(node.getSparklineAggregateFunction().toString());
      SearchObject searchObjectTimeInterval = new _String(node.getTimeSpan().toString());
      aggregator.addToComputeContext(ComputeEngineConstants.AGGREGATOR_FUNCTION, searchObjectAggFunction);
      aggregator.addToComputeContext(ComputeEngineConstants.SPARKLINE_INTERVAL, searchObjectTimeInterval);
      break;

    case PERC_X:
    case UPPERPERC_X:
    case EXACTPERC_X:
      PercentageAggregateNode pnode = (PercentageAggregateNode)aggregateNode;
      // The cast to long drops any fractional part of the percentage before it is stored as a
      // _Long.
      SearchObject searchObj = new _Long((long)pnode.getPercentage());
      aggregator.addToComputeContext(ComputeEngineConstants.PERC_VALUE, searchObj);
      break;
      
    default:
      break;      
    }
    // The context value must be a String or this cast throws; when the key is absent the default
    // list size is used as its decimal text.
    String listMaxSize = (String)ctx.getOrDefault("splunkConf/limits.conf/stats/list_maxsize", Integer.toString(DEFAULT_LIST_SIZE));
    aggregator.addToComputeContext(ComputeEngineConstants.LIST_MAX_SIZE, new _String(listMaxSize));
  }

  /**
   * Pairs one aggregate with the aggregator that computes it and whether its field pattern
   * contains '*'. It is Serializable like StatsAggrInfos, since both are captured by the anonymous
   * Reducer in _transform.
   */
  private static class StatsAggrInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final StatsAggregateNode node;
    private final Aggregator aggregator;
    
    private boolean containsWildCard = false;
    
    StatsAggrInfo(StatsAggregateNode node, Aggregator aggregator, boolean containsWildCard) {
      this.node = node;
      this.aggregator = aggregator;
      this.containsWildCard = containsWildCard;
    }
    
    public StatsAggregateNode node() {
      return node;
    }
    
    public boolean containsWildCard() {
      return containsWildCard;
    }
    
    public Aggregator aggregator() {
      return aggregator;
    }
    
    @Override
    public String toString() {
      return String.format("node: %s, aggregator: %s, contains wildcard: %b", node.toString(), aggregator.toString(), containsWildCard);
    }
  }
  
  /**
   * containsWC is true when at least one entry has containsWildCard set; createSplits skips
   * wildcard expansion entirely when it is false.
   */
  private static class StatsAggrInfos implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<StatsAggrInfo> infos;
    private boolean containsWC;
    
    StatsAggrInfos(List<StatsAggrInfo> infos, boolean containsWC) {
      this.infos = infos;
      this.containsWC = containsWC;
    }
    
    public List<StatsAggrInfo> infos() {
      return infos;
    }
    
    public boolean containsWC() {
      return containsWC;
    }
    
    public int size() {
      return infos.size();
    }
  }
  
  /**
   * Builds one StatsAggrInfo per aggregate selection in the command's order. Each selection is
   * cast to AggregateNode, gets an aggregator from the factory for its function, and gets its
   * compute context filled by contextIfy before any data is seen.
   */
  private static StatsAggrInfos getAggregates(StatsCommand cmd, ComputeEngineContext ctx) {
    List<StatsAggrInfo> statsAggrNodes = new ArrayList<StatsAggrInfo>();
    boolean containsWC = false;
    for(ISelection s : cmd.getAggregates()) {
      AggregateNode aggregateNode = (AggregateNode)s;
      StatsAggregateNode aggrNode = new StatsAggregateNode(aggregateNode, aggregateNode.getAsName());
      AggregateFunction aggregateFunction = aggrNode.getFunction();
      Aggregator aggregator = AggregatorFactory.getInstance().getAggregator(aggregateFunction);
      contextIfy(aggregator, aggrNode.getAggregateNode(), ctx);
      // The name tested for a wildcard is the aggregate's field name, or its as-name when the
      // aggregate has no field, as for a bare count; if both are null the command is rejected with
      // a RuntimeException.
      FieldMeta fieldName = null;
      if (aggrNode.getField() != null) {
        fieldName = aggrNode.getFieldName();
      } else {
        fieldName = aggrNode.getAsName();
        logger.debug(String.format("could not find field for aggregator node: %s hence using as-name: %s", aggrNode.getDefaultName(), fieldName));
      }
      
      if(fieldName == null) {
        throw new RuntimeException(String.format("could not find field name in the aggregate node: %s", aggrNode.getDefaultName()));
      }
      // A plain substring test: any '*' in the chosen name marks the aggregate for wildcard
      // expansion in createSplits.
      boolean containsWCLoc = fieldName.fieldName().contains("*");
      StatsAggrInfo info = new StatsAggrInfo(aggrNode, aggregator, containsWCLoc);
      if(containsWCLoc) containsWC = true;
      statsAggrNodes.add(info);
    }
    return new StatsAggrInfos(statsAggrNodes, containsWC);
  }

  /**
   * Produces the field order for a reduced row: every lhs field in its own order, then the rhs
   * fields absent from lhs in rhs order. For example lhs [a, b] and rhs [b, c] give [a, b, c].
   * Membership is tested against the lhs data map rather than the lhs name array.
   */
  private static FieldMeta[] mergeFields(SearchResult lhs, SearchResult rhs) {
    FieldMeta[] lhsFieldNames = lhs.getFieldNames();
    FieldMeta[] rhsFieldNames = rhs.getFieldNames();
    ArrayList<FieldMeta> filtered = new ArrayList<FieldMeta>(rhsFieldNames.length);
    int rhsLen = rhsFieldNames.length;
    HashMap<FieldMeta, Object> lhsData = lhs.getDataMap();
    for(int i = 0 ; i < rhsLen ; ++i) {
      FieldMeta rhsFieldName = rhsFieldNames[i];
      if(!lhsData.containsKey(rhsFieldName)) {
        filtered.add(rhsFieldName);
      }
    }

    int filteredLen = filtered.size();
    int lhsLen = lhsFieldNames.length;
    FieldMeta[] ret = new FieldMeta[lhsLen + filteredLen];
    System.arraycopy(lhsFieldNames, 0, ret, 0, lhsLen);
    for(int i = 0 ; i < filteredLen ; ++i) {
      ret[lhsLen + i] = filtered.get(i); 
    }
    return ret;
  }


  /**
   * Runs the upstream command, settles the extraction hint, then wraps the dataset in the stats
   * Reducer. When the command has no by-fields, it also materializes the single result row.
   */
  private static DistributedDataset _transform(ComputeEngineContext ctx, DistributedDataset dd, StatsCommand statsCmd) {
    DistributedDataset outputdd = dd;
    CommandNode sourceCmd = statsCmd.getSource();
    // executeExternal is the negation of canExecuteExternal. When the factory reports false, the
    // base transformer reads the initial results here; otherwise the registered transformer of the
    // source command runs.
    boolean executeExternal = !BaseTransformerFactory.getInstance().canExecuteExternal(statsCmd, sourceCmd);
    // The flag is visible only while the upstream transform runs and is removed right after it, so
    // later commands do not see it.
    ctx.addContext("retain.multi.value.fields", true);


    Double sriStartTime = (Double)ctx.get(ComputeEngineConstants.SRI_START_TIME.toString());
    Double sriEndTime = (Double)ctx.get(ComputeEngineConstants.SRI_END_TIME.toString());
    if(sriStartTime != null && sriEndTime != null) {
      logger.debug("Query range: startTime: " + sriStartTime + "; endTime: " + sriEndTime);
    } else {
      logger.debug("Query range: all time selected");
    }
    if(executeExternal) {
      logger.info("Stats transformer: looks like no reporting command is present in upstream command list: " +
                 sourceCmd.getCommandName() + ", hence triggering base transformer to read the initial srs");
      CommandNode customCommand = statsCmd;
      // In prestaged mode the base transformer is given the prestats form of this command instead
      // of the command itself.
      if(BaseTransformerFactory.getInstance().isPreStaged(ctx)) {
        customCommand = statsCmd.convertToPrestats(sourceCmd);
      }
      outputdd = BaseTransformerFactory.getInstance().transform(outputdd, customCommand, ctx);
      // After the base transformer an UNKNOWN hint becomes PRECOMPUTED_PRE_STAGED, so the UNKNOWN
      // test further down can only still match after the registry branch.
      if (outputdd.fieldExtractionHint().equals(ExtractionHint.UNKNOWN)) {
        outputdd = outputdd.setExtractionHint(ExtractionHint.PRECOMPUTED_PRE_STAGED);
        logger.debug("changing the extraction hint to precomputed and prestaged since stats transformer triggered the base transformer");
      }
    } else {
      logger.info("Stats transformer: reporting command found upstream: " +
                  sourceCmd.getCommandName() +
                  ", hence running the parent transformers");
      Transformer t = ((TransformerRegistry)ctx.get("dfs.dataset.transformer.registry")).getTransformer(sourceCmd);
      outputdd = t.transform(dd, sourceCmd, false, ctx);
    }
    // Order matters: an UNKNOWN hint becomes NOT_PRECOMPUTED; otherwise a precomputed command
    // forces PRECOMPUTED_PRE_STAGED, overriding whatever the upstream transform returned.
    if (outputdd.fieldExtractionHint().equals(ExtractionHint.UNKNOWN)) {
      outputdd = outputdd.setExtractionHint(ExtractionHint.NOT_PRECOMPUTED);
      logger.debug("Changing the extraction hint to non precomputed since stats transformer did not trigger base transformer");
    } else if (statsCmd.isPreComputed()) {
      outputdd = outputdd.setExtractionHint(ExtractionHint.PRECOMPUTED_PRE_STAGED);
    }
    ctx.addContext("command.node", statsCmd);
    ctx.removeContext("retain.multi.value.fields");

    // Captured as final so the Reducer and createSplits see the hint that was settled above, not
    // later changes to the dataset.
    final ExtractionHint fieldExtractionHint = outputdd.fieldExtractionHint();
    List<IGroupBy> groupByList = statsCmd.getByFields();
    IGroupBy[] groupByFields = null;
    if(groupByList != null) {
      groupByFields = (IGroupBy[])groupByList.toArray(new IGroupBy[0]);
    }

    // The copy into a FieldNode[] requires every group-by entry to be a FieldNode; any other
    // IGroupBy makes Arrays.copyOf throw ArrayStoreException. byfields stays null when the command
    // has no by-field list.
    final FieldNode[] byfields = groupByFields == null ? null : Arrays.copyOf(groupByFields, groupByFields.length, FieldNode[].class);
    int byfieldslen = 0;
    if(byfields != null) {
      byfieldslen = byfields.length;
    }
    // fieldsMeta is parallel to byfields by index, and createSplits reads the key values through
    // it.
    final FieldMeta[] fieldsMeta = new FieldMeta[byfieldslen];
    for (int i=0; i<byfieldslen; ++i)
      fieldsMeta[i] = FieldMeta.newFieldMeta(byfields[i].getFieldName());
    final HashSet<FieldMeta> reducedByFields = getFields(byfields);
    final StatsAggrInfos aggrNodes = getAggregates(statsCmd, ctx);
    int numFields = byfieldslen + aggrNodes.size();
    // numfields counts by-fields plus aggregates before wildcard expansion. For example two
    // by-fields and three aggregates store 5.
    ctx.addContext("numfields", numFields);

    boolean postJoin = false;
    // postJoin reflects only the direct source command; a join further upstream does not set it.
    if(statsCmd.getSource() instanceof JoinCommand) {
      postJoin = true;
    }

    final boolean finalPostJoin = postJoin;

    DistributedDataset reducedd = outputdd.transform(new Reducer() {
	private static final long serialVersionUID = 1L;

	@Override
	public boolean limitResultset() {
	  // Limits the result set only for a single list aggregate on data that is not precomputed;
	  // any other function, a second aggregate or a precomputed hint turns it off.
	  return (fieldExtractionHint == ExtractionHint.NOT_PRECOMPUTED &&
		  aggrNodes.infos().size() == 1 &&
		  aggrNodes.infos().get(0).node().getFunction().equals(AggregateFunction.LIST));
	}

	@Override
	public boolean metadataRequired() {
	  // Only sparkline aggregates need metadata; it is gathered by gatherMetadataOnReducedData and
	  // combined by finalizeMetadata.
	  boolean result = false;
	  for(StatsAggrInfo aggregateNode : aggrNodes.infos()) {
	    AggregateNode agNode = aggregateNode.node().getAggregateNode();
	    if(agNode instanceof SparklineAggregateNode) {
	      result = true;
	      break;
	    }
	  }
	  return result;
	}

	@Override
	public SearchResult reduce(SearchResult lhs, SearchResult rhs) {
	  // Combines two partial rows for the same key field by field over the union of their field
	  // names. The aggregator comes from lhs when present, else from rhs, and computeIntermediate
	  // decides whether to keep one side or aggregate both. Results are written back into the map
	  // returned by lhs.getDataMap() and into a fresh value array.
	  FieldMeta[] fieldNames = StatsTransformer.mergeFields(lhs, rhs);
	  int totalSize = fieldNames.length;
	  SRHashMap<FieldMeta, Object> data = lhs.getDataMap();
	  Object fieldValues[] = new Object[totalSize];

	  for(int i = 0; i < totalSize; ++i) {
	    FieldMeta asName = fieldNames[i];
	    Aggregator aggregator = null;
	    AggregateValue lhsVal = null;
	    AggregateValue rhsVal = null;
	    Object lhsFieldValue = lhs.getFieldValue(asName);
	    if (lhsFieldValue != null) {
	      // Every non-null field value in a split row is expected to be a Pair of aggregator and
	      // partial value, as built by createSplits; anything else fails this cast.
	      Pair<Aggregator, AggregateValue> computeIntermediateLhs = (Pair<Aggregator, AggregateValue>)lhsFieldValue;
	      aggregator = computeIntermediateLhs.first();
	      lhsVal = computeIntermediateLhs.second();
	    }
	    Object rhsFieldValue = rhs.getFieldValue(asName);
	    if (rhsFieldValue != null) {
	      Pair<Aggregator, AggregateValue> computeIntermediateRhs = (Pair<Aggregator, AggregateValue>)rhsFieldValue;
	      if(aggregator == null) {
		aggregator = computeIntermediateRhs.first();
	      }
	      rhsVal = computeIntermediateRhs.second();
	    }

	    Pair<Aggregator, AggregateValue> computeIntermediateRet = computeIntermediate(aggregator, lhsVal, rhsVal);
	    fieldValues[i] = computeIntermediateRet;
	    data.put(asName, computeIntermediateRet);
	  }

	  SearchResult ret = SearchResultFactory.getInstance().createSearchResult(data, fieldNames, fieldValues);
	  return ret;
	}

	@Override
	public List<Pair<SearchResult, SearchResult>> splits(SearchResult sr) {      
	  List<Pair<SearchResult, SearchResult>> splits = createSplits(sr, aggrNodes, byfields, fieldsMeta, fieldExtractionHint);
	  return splits;
	}

	@Override
	public Iterator<Tuple2<FieldMeta, SearchResult>> gatherMetadataOnReducedData(SearchResult key, SearchResult value) {

	  // For each sparkline value whose time map is not empty, emits two tuples: the first map key
	  // as earliest time seen and the last key as latest. Non-sparkline fields contribute nothing,
	  // but every field value must be a non-null Pair or the cast or second() fails.
	  FieldMeta[] valFields = value.getFieldNames();
	  int valLen = valFields.length;
	  List<Tuple2<FieldMeta, SearchResult>> results = new ArrayList<Tuple2<FieldMeta, SearchResult>>();

	  for(int i = 0 ; i < valLen; i++) {
	    Object valVal = value.getFieldValues()[i];
	    Pair<Aggregator, AggregateValue> intermediate = (Pair<Aggregator, AggregateValue>)valVal;
	    if(intermediate.second() instanceof SparklineAggregateValue) {
	      SparklineAggregateValue sparklineAggregateValue = (SparklineAggregateValue)intermediate.second();
	      TreeMap<Long, String> slValues = (TreeMap<Long, String>)(sparklineAggregateValue.getValue());
	      if(!slValues.isEmpty()) {
		results.add(new Tuple2<FieldMeta, SearchResult>(EARLIEST_TIME_SEEN, SearchResultFactory.getInstance().createSearchResult(EARLIEST_TIME_SEEN, slValues.firstEntry().getKey())));
		results.add(new Tuple2<FieldMeta, SearchResult>(LATEST_TIME_SEEN, SearchResultFactory.getInstance().createSearchResult(LATEST_TIME_SEEN, slValues.lastEntry().getKey())));
	      }
	    }
	  }
	  return results.iterator();
	}

	@Override
	public SearchResult finalizeMetadata(SearchResult sr1, SearchResult sr2) {
	  // Keeps the row with the smaller earliest time or the larger latest time, ties going to sr1.
	  // It assumes sr2 carries the same field as sr1, and returns an empty result when sr1 has
	  // neither field.
	  SearchResult result = SearchResultFactory.getInstance().emptyResult();
	  if(sr1.containsField(EARLIEST_TIME_SEEN)) {
	    result = ((Long)sr1.getFieldValue(EARLIEST_TIME_SEEN) <= (Long)sr2.getFieldValue(EARLIEST_TIME_SEEN)) ? sr1 : sr2;
	  } else if(sr1.containsField(LATEST_TIME_SEEN)) {
	    result = ((Long)sr1.getFieldValue(LATEST_TIME_SEEN) >= (Long)sr2.getFieldValue(LATEST_TIME_SEEN)) ? sr1 : sr2;
	  }
	  return result;
	}

	@Override
	public SearchResult merge(SearchResult key, SearchResult value, Map<FieldMeta, SearchObject> context) {

	  // Builds the final output row: the key fields come first, then each value field finalized by
	  // its aggregator, then one "__mv_" companion field for every array-valued aggregate that was
	  // kept.
	  FieldMeta[] keyFields = key.getFieldNames();
	  Object[] keyVals = key.getFieldValues();
	  int keyLen = keyFields.length;

	  SRHashMap<FieldMeta, Object> retData = key.getDataMap();

	  FieldMeta[] valFields = value.getFieldNames();
	  Object[] valVals = value.getFieldValues();
	  int valLen = valFields.length;

	  int retLen = keyLen + valLen;

	  FieldMeta[] retFields = new FieldMeta[retLen];
	  Object[] retVals = new Object[retLen];

	  System.arraycopy(keyFields, 0, retFields, 0, keyLen);
	  System.arraycopy(keyVals, 0, retVals, 0, keyLen);
	  int retIdx = keyLen;

	  List<FieldMeta> mvFieldsList = new ArrayList<FieldMeta>();
	  List<String> mvValuesList = new ArrayList<String>();
	  for(int i = 0; i < valLen; i++) {
	    FieldMeta valField = valFields[i];
	    Object valVal = valVals[i];
	    if(valVal == null) {
	      // A null partial value is still emitted as a null field, unlike a null finalized value
	      // below, which is dropped when there are no by-fields.
	      retData.put(valField, null);
	      retFields[retIdx] = valField;
	      retVals[retIdx++] = null;
	    } else {
	      Pair<Aggregator, AggregateValue> intermediate = (Pair<Aggregator, AggregateValue>)valVal;
	      Aggregator aggregator = intermediate.first();
	      AggregateValue intermediateVal = intermediate.second();
	      // The caller's context entries are copied into the aggregator's compute context before
	      // finalizing, so they add to or overwrite the entries contextIfy stored.
	      for(Map.Entry<FieldMeta, SearchObject> entry : context.entrySet()) {
		aggregator.addToComputeContext(entry.getKey(), entry.getValue());
	      }
	      Object aggrValue = null;
	      // Any exception from finalizing is swallowed and leaves aggrValue null, which is then
	      // treated exactly like an empty result.
	      try {
		aggrValue = combineIntermediate(aggregator, intermediateVal);
	      } catch (Exception e) {}
	      FieldMeta mvField = null;
	      String mvValue = null;
	      // Array results get an encoded companion value: each element becomes "$element$" with
	      // every '$' inside it doubled, and the elements are joined by ';' once the trailing
	      // separator is cut off. For example ["a", "b$c"] encodes as "$a$;$b$$c$". An empty array
	      // gives an empty companion string and a null main value.
	      if (aggrValue instanceof Object[]) {
		Object [] aggrValueStrArray = (Object[]) aggrValue;
		StringBuilder sb = new StringBuilder();
		for(Object s : aggrValueStrArray) {
		  sb.append("$");
		  sb.append(s.toString().replace("$", "$$"));
		  sb.append("$;");
		}
		mvField = valField.prepend("__mv_");
		if(sb.length() > 0) {
		  mvValue = sb.substring(0, sb.length() - 1);
		} else {
		  mvValue = sb.toString();
		}

		if(aggrValueStrArray.length == 0) {
		  aggrValue = null;
		}
	      }

	      // With no by-fields, null aggregates are left out of the row entirely; with by-fields
	      // they stay as null so every keyed row keeps the same columns. The companion field is
	      // added only when its main field is kept.
	      if(aggrValue != null || byfields != null && byfields.length != 0) {
		retData.put(valField, aggrValue);
		retFields[retIdx] = valField;
		retVals[retIdx++] = aggrValue;
		if (mvField != null) {
		  mvFieldsList.add(mvField);
		  mvValuesList.add(mvValue);
		}
	      }
	    }
	  }

	  // Trims the arrays when fields were dropped, so the names and values stay the same length as
	  // the number of fields actually written.
	  if(retIdx < retLen) {
	    retFields = Arrays.copyOf(retFields, retIdx);
	    retVals = Arrays.copyOf(retVals, retIdx);
	  }
	  // Companion fields go after all regular fields, in the order their main fields appeared, and
	  // are also put into the data map.
	  if(mvFieldsList.size() > 0) {
	    List<FieldMeta> retFieldsList = new ArrayList<FieldMeta>();
	    retFieldsList.addAll(Arrays.asList(retFields));
	    List retValsList = new ArrayList();
	    retValsList.addAll(Arrays.asList(retVals));

	    for(int i = 0 ; i < mvFieldsList.size(); ++i) {
	      retFieldsList.add(mvFieldsList.get(i));
	      retValsList.add(mvValuesList.get(i));
	      retData.put(mvFieldsList.get(i), mvValuesList.get(i));
	    }
	    retFields = retFieldsList.toArray(new FieldMeta[0]);
	    retVals = retValsList.toArray();
	  }
	  SearchResult ret = SearchResultFactory.getInstance().createSearchResult(retData, retFields, retVals);
	  return ret;
	}

	@Override
	public ExtractionHint fieldExtractionHint() {
	  // The Reducer reports NOT_PRECOMPUTED regardless of the dataset's hint, which describes its
	  // reduced output rather than its input.
	  return ExtractionHint.NOT_PRECOMPUTED;
	}

	@Override
	public HashSet<FieldMeta> reduceByFields() {
	  return reducedByFields;
	}

	@Override
	public boolean postJoin() {
	  return finalPostJoin;
	}

	@Override
	public Pair<SearchResult, SearchResult> downProcess(SearchResult keySr, SearchResult valSr) {
	  // Used between the two reduce stages: the key loses the intermediary fields that
	  // createSplits appended, and every Pair in the value keeps its aggregator but has its
	  // partial value replaced by floor(). Non-Pair values pass through unchanged.
	  SearchResult newKeySr = SearchResultFactory.getInstance().removeIntermediaries(keySr);
	  FieldMeta[] valFields = valSr.getFieldNames();
	  int valSize = valFields.length;
	  Object[] valVals = valSr.getFieldValues();
	  SRHashMap<FieldMeta, Object> downValData = new SRHashMap <FieldMeta, Object>(valSize*2);
	  FieldMeta[] newValFields = new FieldMeta[valSize];
	  Object[] newValVals = new Object[valSize];

	  for(int i = 0 ; i < valSize; i++) {
	    FieldMeta valField = valFields[i];
	    Object valVal = valVals[i];
	    Object newValVal = valVal;
	    if(newValVal instanceof Pair) {
	      Pair<Aggregator, AggregateValue> aggrVal = (Pair<Aggregator, AggregateValue>)valVal;
	      Aggregator aggr = aggrVal.first();
	      AggregateValue val = aggrVal.second();
	      val = val.floor();
	      Pair<Aggregator, AggregateValue> newAggrVal = new Pair<Aggregator, AggregateValue>(aggr, val);
	      newValVal = newAggrVal;
	    }
	    newValFields[i] = valField;
	    newValVals[i] = newValVal;
	    downValData.put(valField, newValVal);
	  }

	  SearchResult newValSr = SearchResultFactory.getInstance().createSearchResult(downValData, newValFields, newValVals);
	  return new Pair<SearchResult, SearchResult>(newKeySr, newValSr);
	}

	@Override
	public boolean downReduce() {
	  // The second reduce stage is enabled when at least one aggregate's function is reported by
	  // Utils.requireDownProcessing; the same test in computeValues decides which functions emit
	  // intermediaries.
	  aggrNodes.infos();
	  for(StatsAggrInfo statsAggrInfo : aggrNodes.infos()) {
	    AggregateFunction func = statsAggrInfo.node().getFunction();
	    if(requiresDownProcessing(func)) return true;
	  }
	  return false;
	}

	@Override
	public String desc() {
	  return "statsTransformerReduceProcessing";
	}
      });


    String sid = (String)ctx.get("sid");
    // The eager path runs only when there are no by-fields and at least one aggregate, so a
    // keyless stats always yields at least one row.
    if(emptyByFields(byfields) && !emptyAggrs(aggrNodes)) {
      ArrayList<String> aggrNames = getAggrNames(aggrNodes);
      logger.info(String.format("Will retrieve a single search result since there are no byfields for this search: %s, dag executed: \n%s", sid, reducedd.toString()));
      Iterator<SearchResult> srsIter = reducedd.retrieve();
      List<SearchResult> srs = new ArrayList<>();
      while(srsIter.hasNext()) {
	SearchResult sr = srsIter.next();
	srs.add(sr);
      }
      // When nothing was retrieved, builds one row where every aggregate, named by its as-name or
      // else its default name, is 0L whatever its function.
      if(srs.isEmpty()) {
	srs = new ArrayList<>();
	int size = aggrNames.size();
	FieldMeta[] fields = new FieldMeta[size];
	Object[] vals = new Object[size];
	for(int i = 0; i < size; i++) {
	  fields[i] = FieldMeta.newFieldMeta(aggrNames.get(i));
	  vals[i] = 0L;
	}
	SearchResult sr = SearchResultFactory.getInstance().createSearchResult(fields, vals);
	srs.add(sr);
	logger.info(String.format("constructed a dummy search result since no result could be retrieved, most probably no event in the index or for the given et-lt"));
      }
      // The dataset is replaced by the materialized rows, so later commands read this list and do
      // not run the reduction again.
      reducedd = reducedd.resetSearchResults(srs, srs.size());
    } else {
      logger.info(String.format("stats with by-fields: sid: %s, by-fields: %s", sid, printByFields(byfields)));
    }
    return reducedd;
  }
    
  /**
   * Formats by-field names as "[a,b]"; a null array gives "[null]" and an empty one gives "[]".
   */
  private static String printByFields(FieldNode [] byFields) {
    if(byFields == null) return "[null]";
    StringBuilder sb = new StringBuilder("[");
    for(int i = 0 ; i < byFields.length; i++) { 
      FieldNode field = byFields[i];
      sb.append(field.getFieldName());
      if(i < byFields.length - 1) sb.append(",");
    }
    sb.append("]");
    return sb.toString();
  }

  /**
   * Uses the unexpanded aggregates, so a wildcard aggregate contributes its pattern-based name
   * rather than one name per matched field.
   */
  private static ArrayList<String> getAggrNames(StatsAggrInfos aggrNodes) {
    ArrayList<String> aggrNames = new ArrayList<>();
    int size = aggrNodes.size();
    for(int i = 0; i < size; i++) {
      AggregateNode aggr = aggrNodes.infos().get(i).node().getAggregateNode();
      String aggrName = aggr.getAsName();
      if (aggrName == null)
	aggrName = aggr.getDefaultName();
      aggrNames.add(aggrName);
    }
    return aggrNames;
  }

  private static boolean emptyByFields(FieldNode [] byfields) {
    return byfields == null || byfields.length == 0;
  }

  private static boolean emptyAggrs(StatsAggrInfos aggrNodes) {
    return aggrNodes == null || aggrNodes.size() == 0;
  }

  /**
   * Finalizes a partial value into the user-visible result; any exception the aggregator throws
   * propagates to merge, which swallows it.
   */
  private static Object combineIntermediate(Aggregator aggregator, AggregateValue intermediateVal) {
    return aggregator.finalize(intermediateVal);
  }
    
  /**
   * A null aggregator means neither side held the field, and gives null. If one side is null the
   * other is kept as is, so when both values are null the result is a Pair holding the aggregator
   * and null. Only when both are present is aggregate called.
   */
  private static Pair<Aggregator, AggregateValue> computeIntermediate(Aggregator aggregator, AggregateValue lhsVal, AggregateValue rhsVal) {
    if(aggregator == null) return null;
    if(lhsVal == null) return new Pair<Aggregator, AggregateValue>(aggregator, rhsVal);
    if(rhsVal == null) return new Pair<Aggregator, AggregateValue>(aggregator, lhsVal);
    return new Pair<Aggregator, AggregateValue>(aggregator, aggregator.aggregate(lhsVal, rhsVal));
  }
    
  /**
   * Builds a concrete aggregate for one field matched by a wildcard pattern, copying the
   * function's parameters: inner function and time span for sparkline, percentage for percentiles.
   * When asName is null the default name for that function and field is used. The result is always
   * flagged as a wildcard entry and keeps the original wildcard as-name.
   */
  private static StatsAggrInfo createNewAggregateNode(StatsAggregateNode aggrNode, FieldMeta field, FieldMeta asName, Aggregator aggregator) {
    FieldNode fieldNode = new FieldNode(field.fieldName());

    FieldMeta as = asName;

    if(aggrNode.getFunction() == AggregateFunction.SPARKLINE) {
      SparklineAggregateNode an = (SparklineAggregateNode)(aggrNode.getAggregateNode());
      if(asName == null)  {
	as = FieldMeta.newFieldMeta(SparklineAggregateNode.createDefaultName(an.getSparklineAggregateFunction(),
									     fieldNode,
									     an.getTimeSpan().toString()));
      }
      return new StatsAggrInfo(new StatsAggregateNode(new SparklineAggregateNode(an.getSparklineAggregateFunction(),
										 fieldNode,
										 an.getTimeSpan().toString(),
										 as.fieldName()), aggrNode.getWcAsName()),
			       aggregator, true);
    } else if(aggrNode.getFunction() == AggregateFunction.EXACTPERC_X ||
	      aggrNode.getFunction() == AggregateFunction.UPPERPERC_X ||
	      aggrNode.getFunction() == AggregateFunction.PERC_X) {
      PercentageAggregateNode an = (PercentageAggregateNode)(aggrNode.getAggregateNode());
				
      if(asName == null)  {
	as = FieldMeta.newFieldMeta(PercentageAggregateNode.createDefaultName(an.getFunction(),
									      fieldNode,
									      an.getPercentage()));
      }
      return new StatsAggrInfo(new StatsAggregateNode(new PercentageAggregateNode(an.getFunction(),
										  fieldNode,
										  as.fieldName(),
										  an.getPercentage()), aggrNode.getWcAsName()), aggregator, true);
    } else {
      AggregateNode an = aggrNode.getAggregateNode();
      if(asName == null) {
	as = FieldMeta.newFieldMeta(AggregateNode.createDefaultName(an.getFunction(), fieldNode));
      }
      return new StatsAggrInfo(new StatsAggregateNode(new AggregateNode(aggrNode.getFunction(), fieldNode, as.fieldName()), aggrNode.getWcAsName()), aggregator, true);
    }
  }
    
  /**
   * Turns one input row into the (key row, value row) pairs for the reduction. It builds key rows
   * from the by-fields, expands wildcard aggregates against the row's own fields, then emits one
   * pair per key row per aggregate, or one per extracted intermediary for functions that need down
   * processing.
   */
  private static List<Pair<SearchResult, SearchResult>> createSplits(SearchResult sr, StatsAggrInfos aggrNodes, FieldNode[] byfields, FieldMeta[] fieldsMeta, ExtractionHint fieldExtractionHint) {

    List<SearchResult> keySrList = new ArrayList<SearchResult>(1);
    ArrayList<Pair<SearchResult, SearchResult>> retList = new ArrayList<Pair<SearchResult, SearchResult>>(1);
    ArrayList<FieldMeta> keyFieldNames = new ArrayList<>();
    if(byfields != null) {
      int byFieldsLen = byfields.length;
      // Sizes the key map so that byFieldsLen entries fit under the default 0.75 load factor with
      // two spare slots; three by-fields give (int)(4.0 + 2) = 6.
      int initialCapacity = (int)(byFieldsLen/.75 + 2);
      SRHashMap<FieldMeta, Object> keySrData = new SRHashMap<FieldMeta, Object>(initialCapacity);
      boolean containMultiVal = false;
      boolean isMultiVal = false;
      keyFieldNames = new ArrayList<>(byFieldsLen);
      ArrayList<Object> keyFieldValues = new ArrayList<Object>(byFieldsLen);
      for(int i  = 0 ; i < byFieldsLen ; ++i) {
	FieldMeta fieldName = fieldsMeta[i];
	Object val = sr.getFieldValue(fieldName);
	// A missing by-field value drops the whole row. The caller gets a single (null, null) pair
	// rather than an empty list.
	if(val == null) {
	  Pair<SearchResult, SearchResult> ret = new Pair<SearchResult, SearchResult>(null, null);
	  retList.add(ret);
	  return retList;
	} else {
	  isMultiVal = false;
	  FieldMeta mvFieldName = fieldName.getMvName();
	  Object[] mvVal = null;
	  // A value is multi-valued when it is already an Object[], or when a non-empty companion
	  // field named by getMvName exists, which is parsed into an array.
	  if (val instanceof Object[]) {
	    isMultiVal = true;
	    mvVal = (Object[]) val;
	  }
	  else if (sr.containsField(mvFieldName)) {
	    Object mvFieldValue = sr.getFieldValue(mvFieldName);
	    if (mvFieldValue != null && mvFieldValue.toString().length() > 0)
	      {
		mvVal = MultiValueFieldParser.parse(mvFieldValue.toString());
		isMultiVal = true;
	      }
	  }

	  // Multi-valued fields go only into keyFieldValues, never into keySrData. They are combined
	  // into separate key rows below, while single values also fill keySrData for the one-key
	  // case.
	  if (isMultiVal) {
	    containMultiVal = true;
	    keyFieldValues.add(mvVal);
	    keyFieldNames.add(fieldName);
	  }
	  else {
	    keySrData.put(fieldName, val);
	    keyFieldNames.add(fieldName);
	    keyFieldValues.add(val);
	  }
	}
      }

      // Every combination of multi-value elements gets its own key row with the same field names.
      // For example host [a, b] and user x produce keys (a, x) and (b, x), and each aggregate is
      // then emitted once per key.
      if (containMultiVal) {
	ArrayList<ArrayList<Object> > keyFieldValuesList = getKeyFieldValuelist(keyFieldValues);

	for (int i = 0 ; i < keyFieldValuesList.size() ; i++) {
	  ArrayList<Object> keyFieldVal = keyFieldValuesList.get(i);
	  SRHashMap<FieldMeta, Object> curKeySrData = new SRHashMap<FieldMeta, Object>(initialCapacity);
	  for (int j = 0 ; j < keyFieldVal.size() ; j++) {
	    curKeySrData.put(keyFieldNames.get(j), keyFieldVal.get(j));
	  }

	  keySrList.add(SearchResultFactory.getInstance().createSearchResult(curKeySrData, keyFieldNames, keyFieldVal));

	}
      }
      else {
	keySrList.add(SearchResultFactory.getInstance().createSearchResult(keySrData, keyFieldNames, keyFieldValues));
      }

      // Short circuit: when every key search result holds only null values,
      // no split is emitted since we cannot aggregate along null fields.
      if (byFieldsLen != 0) {
	boolean isShortCircuit = true;
	for (int i = 0 ; i < keySrList.size(); i++) {
	  if(!SearchResultFactory.getInstance().containsOnlyNullVals(keySrList.get(i)))
	    isShortCircuit = false;
	}
	if (isShortCircuit)
	  return retList;
      }
    }

    List<StatsAggrInfo> newAggrNodes;
    // Wildcard candidates are the row's fields minus the by-fields and the internal fields that
    // Utils marks for suppression.
    if(aggrNodes.containsWC()) {
      FieldMeta[] tmpFlds = sr.getFieldNames();
      List<FieldMeta> retFieldsList = new ArrayList<FieldMeta>(tmpFlds.length);

      for (FieldMeta fieldMeta : tmpFlds) {
	if (!keyFieldNames.contains(fieldMeta) && !Utils.isInternalFieldToSuppress(false, fieldMeta)) {
	  retFieldsList.add(fieldMeta);
	} else {
	  logger.debug("Suppressing internal field : " + fieldMeta.fieldName());
	}
      }

      FieldMeta[] retFlds = retFieldsList.toArray(new FieldMeta[0]);
      int aggrNodesLen = aggrNodes.size();
      int newAggrNodesLen = aggrNodesLen * retFlds.length;
      newAggrNodes = new ArrayList<StatsAggrInfo>(newAggrNodesLen);
      HashMap<String, String> wcMapping = new HashMap<String, String>(retFlds.length);

      for(int i = 0; i < aggrNodesLen; i++) {

	StatsAggrInfo info = aggrNodes.infos().get(i);
	StatsAggregateNode aggrNode = info.node();
	// Only entries that have a field and contain a wildcard are expanded; any other aggregate is
	// kept unchanged. Matching is case-insensitive.
	if(aggrNode.getField() != null && info.containsWildCard()) {
	  String aggrNodeFieldName = aggrNode.getField().getFieldName();
	  TermMatcher fromName = TermMatcher.case_insensitive(aggrNodeFieldName);

	  for(int f = 0; f < retFlds.length; f++) {
	    FieldMeta field = retFlds[f];
	    if (fieldExtractionHint == ExtractionHint.PRECOMPUTED_PRE_STAGED) {
	      // prestaged field names carry a prefix and a name segment; match on the remainder
	      int fieldpos = -1;
	      boolean hasPrefix = true;
	      // The longer "__mv_psrsvd_" prefix must be tested before "__mv_" because it also starts
	      // with "__mv_". For example "psrsvd_ct_bytes" finds the next '_' at index 9 and matches
	      // on "bytes". A name with no further '_' or nothing after it is skipped.
	      if (field.fieldName().startsWith("__mv_psrsvd_")) {
		fieldpos = field.fieldName().indexOf('_', ("__mv_".length() + "psrsvd_".length()));
	      }
	      else if (field.fieldName().startsWith("__mv_")) {
		fieldpos = field.fieldName().indexOf('_', "__mv_".length());
	      }
	      else if (field.fieldName().startsWith("psrsvd_")) {
		fieldpos = field.fieldName().indexOf('_', "psrsvd_".length());
	      }
	      else {
		hasPrefix = false;
	      }
	      if (hasPrefix) {
		if (fieldpos == -1 || fieldpos + 1>= field.fieldName().length()) {
		  continue;
		}
		  
		field = field.reset(field.fieldName().substring(fieldpos + 1));
	      }
	    }
	    if(fromName.match(field.fieldName())) {
	      StatsAggrInfo newAggrNode = null;
	      // With a default as-name the new aggregate gets its default name; otherwise each
	      // non-empty part of the field pattern is replaced by the part at the same index of the
	      // as-name pattern, and unequal part counts reject the command.
	      if(aggrNode.hasDefaultAsName()) {
		newAggrNode = createNewAggregateNode(aggrNode, field, null, info.aggregator());
	      } else {
		TermMatcher toName = TermMatcher.case_insensitive(aggrNode.getAsName().fieldName());
		String[] fromParts = Utils.getNonEmpty(fromName.parts());
		String[] toParts = Utils.getNonEmpty(toName.parts());
		if(fromParts.length != toParts.length) {
		  throw new IllegalArgumentException("Wildcard mismatch '" + aggrNodeFieldName + "' as '" + aggrNode.getAsName()+"'.");
		}
		String toField = StringUtils.replaceEach(field.fieldName(), fromParts, toParts);
		newAggrNode = createNewAggregateNode(aggrNode, field, FieldMeta.newFieldMeta(toField), info.aggregator());
	      }
	      // Deduplicates by the new aggregate's default name so two candidate fields that reduce
	      // to the same name, for instance after prefix stripping, add only the first aggregate.
	      if(!wcMapping.containsKey(newAggrNode.node().getDefaultName())) {
		newAggrNodes.add(newAggrNode);
		wcMapping.put(newAggrNode.node().getDefaultName(), field.fieldName());
	      }
	    }
	  }
	} else {
	  newAggrNodes.add(info);
	}
      }
    } else {
      newAggrNodes = aggrNodes.infos();
    }

    int newAggrNodesLen = newAggrNodes.size();
    for(int k = 0; k < keySrList.size(); k++) {
      for(int i = 0; i < newAggrNodesLen; i++) {
	StatsAggrInfo info = newAggrNodes.get(i);
	Aggregator aggregator = info.aggregator();
	StatsAggregateNode aggrNode = info.node();
	FieldMeta asName = aggrNode.getAsName();
	FieldMeta fieldName = aggrNode.getFieldName();
	// An aggregate over an expression has no field name, so the expression is formatted back to
	// SPL text and that text is used as the field name.
	if (fieldName == null) {
	  FunctionNode evalFunc = aggrNode.getAggregateNode().getEvalFunc();
	  if (evalFunc != null) {
	    fieldName = FieldMeta.newFieldMeta(evalFunc.accept(new DfsSplFormatter()));
	  }
	}
	Object computedValue = computeValues(sr, aggrNode.getAggregateNode(), aggregator, fieldName, fieldExtractionHint);
	if(computedValue != null) {
	  if(computedValue instanceof List) {
	    List<Pair<Object, Pair<Aggregator, AggregateValue>>> intermediateAndValPairs =
	      (List<Pair<Object, Pair<Aggregator, AggregateValue>>>)computedValue;
	    int size = intermediateAndValPairs.size();
	    for(int j = 0 ; j < size; ++j) {
	      Pair<Object, Pair<Aggregator, AggregateValue>> intermediateAndValPair =
		intermediateAndValPairs.get(j);
	      Pair<Aggregator, AggregateValue> aggrValPair = intermediateAndValPair.second();
	      Object intermediary = intermediateAndValPair.first();
	      SearchResult aggrKeySr =  keySrList.get(k);
	      // Each intermediary is appended to the key as a field flagged as intermediary, so reduce
	      // groups on it; downProcess later removes it via removeIntermediaries.
	      if (fieldName != null && intermediary != null) {
		aggrKeySr =
		  SearchResultFactory.getInstance().appendToSearchResult(keySrList.get(k), fieldName.setIsIntermediary(true), intermediary);
	      }
	      SearchResult aggrValSr = SearchResultFactory.getInstance().createSearchResult(asName, aggrValPair);
	      retList.add(new Pair<SearchResult, SearchResult>(aggrKeySr, aggrValSr));
	    }
	  } else{
	    Pair<Object, Pair<Aggregator, AggregateValue>> value = (Pair<Object, Pair<Aggregator, AggregateValue>>)computedValue;
	    Pair<Aggregator, AggregateValue> aggrValPair = value.second();
	    SearchResult aggrValSr = SearchResultFactory.getInstance().createSearchResult(asName, aggrValPair);
	    retList.add(new Pair<SearchResult, SearchResult>(keySrList.get(k), aggrValSr));
	  }
	}
      }
    }
    return retList;
  }

  /**
   * Builds the cartesian product of the key values in field order, treating a single value as a
   * one-element array. [[a, b], [x, y]] gives [a, x], [b, x], [a, y], [b, y], and an empty array
   * anywhere gives an empty product.
   */
  private static ArrayList<ArrayList<Object> > getKeyFieldValuelist(ArrayList<Object> keyFieldValues) {
    ArrayList<ArrayList<Object> > resultList = new ArrayList<>();
    resultList.add(new ArrayList<Object>());

    for (int i = 0 ; i < keyFieldValues.size() ; i++) {
      Object val = keyFieldValues.get(i);
      Object[] arr = null;
      if (!(val instanceof Object[])) {
	arr = new Object[1];
	arr[0] = val;
      }
      else {
	arr = (Object[])val;
      }
      ArrayList<ArrayList<Object> > curResultList = new ArrayList<>();
      for (int j = 0 ; j < arr.length ; j++) {
	for (int k = 0 ; k < resultList.size() ; k++) {
	  ArrayList<Object> tmp = new ArrayList<Object>(resultList.get(k));
	  tmp.add(arr[j]);
	  curResultList.add(tmp);
	}
      }
      resultList = curResultList;
    }
	    
    return resultList;
  }

  private static boolean requiresDownProcessing(AggregateFunction func) {
    return Utils.requireDownProcessing(func);
  }

  /**
   * Extracts the aggregate's input from the row with the extractor for its function and seeds a
   * fresh partial value with it. A null extraction yields null, and no split is emitted for that
   * aggregate.
   */
  private static Object computeValues(SearchResult sr,
				      AggregateNode aggrNode,
				      Aggregator aggregator,
				      FieldMeta field,
				      ExtractionHint fieldExtractionHint) {
    AggregateFunction aggregateFunction = aggrNode.getFunction();
    FieldExtractor fieldExtractor = FieldExtractorFactory.getInstance().getFieldExtractor(aggregateFunction);
    Object extract = fieldExtractor.extract(sr, aggrNode, field, fieldExtractionHint);
    if(extract == null) return null;
    // For down-processing functions a collection becomes one seeded partial value per element,
    // each paired with its element as the intermediary key. An empty collection yields no pairs,
    // except that dc and distinct_count emit a single zero count with a null intermediary.
    if(requiresDownProcessing(aggregateFunction) && extract instanceof Collection) {
      Collection<Object> extracts = (Collection<Object>)extract;
      ArrayList<Pair<Object, Pair<Aggregator, AggregateValue>>> ret = new ArrayList<Pair<Object, Pair<Aggregator, AggregateValue>>>(extracts.size() + 1);
      Iterator<Object> extractsIter = extracts.iterator();
      while(extractsIter.hasNext()) {
	Object extractObj = extractsIter.next();
	AggregateValue aggregateValue = aggregator.getSeed();
	Pair<Aggregator, AggregateValue> aggrVal = new Pair<Aggregator, AggregateValue>(aggregator, aggregator.aggregate(aggregateValue, extractObj));
	Pair<Object, Pair<Aggregator, AggregateValue>> pair = new Pair<Object, Pair<Aggregator, AggregateValue>>(extractObj, aggrVal);
	ret.add(pair);
      }

      if(ret.size() == 0 &&
	 (aggregateFunction == AggregateFunction.DC ||
	  aggregateFunction == AggregateFunction.DISTINCT_COUNT)) {
	Pair<Aggregator, AggregateValue> aggrVal =
	  new Pair<Aggregator, AggregateValue>(aggregator, new DistinctCountAggregateValue(0L));
	ret.add(new Pair<Object, Pair<Aggregator, AggregateValue>>(null, aggrVal));
      }
      return ret;
    }
    // Every other case, including a collection for a function without down processing, seeds one
    // partial value with the whole extraction and uses no intermediary.
    AggregateValue aggregateValue = aggregator.getSeed();
    Pair<Aggregator, AggregateValue> aggrVal = new Pair<Aggregator, AggregateValue>(aggregator, aggregator.aggregate(aggregateValue, extract));
    Pair<Object, Pair<Aggregator, AggregateValue>> pair = new Pair<Object, Pair<Aggregator, AggregateValue>>(null, aggrVal);
    return pair;
  }

  @Override
  public String name() {
    // Reports the simple class name, "StatsTransformer", as this transformer's name.
    return StatsTransformer.class.getSimpleName();
  }
}
