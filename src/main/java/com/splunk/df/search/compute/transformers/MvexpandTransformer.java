/*
 * Implements the mvexpand command. It first builds the input dataset, either by handing the whole
 * command to the base transformer factory or by running the source command's registered
 * transformer. It then applies an MvExpander, which turns each record into one record per value of
 * the chosen field. Each output record carries one value of that field and a _mkv_child index
 * counting from 0. The number of records produced for each input record is capped by the command's
 * limit.
 */
package com.splunk.df.search.compute.transformers;

import com.google.common.collect.ImmutableList;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.MvexpandCommand;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.NumberNode;
import com.splunk.df.search.compute.ComputeEngineConstants;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.Exploder;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.Transformer;
import com.splunk.df.search.compute.TransformerRegistry;
import com.splunk.df.util.MultiValueFieldParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class MvexpandTransformer implements Transformer, ComputeEngineConstants {
  final static Logger logger = Logger.getLogger(MvexpandTransformer.class);
  /**
   * Name of the index field added to every exploded record; a record without the expanding field
   * gets 0.
   */
  private static final String mkvChild = "_mkv_child";

  @Override
  public DistributedDataset transform(DistributedDataset dd, CommandNode cmd, boolean streaming, ComputeEngineContext ctx) {
    return _transform(ctx, dd, streaming, (MvexpandCommand)cmd);
  }

  private static DistributedDataset _transform(ComputeEngineContext ctx, DistributedDataset dd, boolean streaming, MvexpandCommand mvexpandCmd) {
    DistributedDataset outputdd = dd;
    CommandNode srcCmd = mvexpandCmd.getSource();
    // The factory check is negated, so true means the base transformer factory builds the dataset
    // for the mvexpand command itself. Otherwise the source command's registered transformer runs
    // first.
    boolean executeExternal = !BaseTransformerFactory.getInstance().canExecuteExternal(mvexpandCmd, srcCmd);
    if( executeExternal ) {
      logger.debug("Will execute base transformer to input create dataset");
      outputdd = BaseTransformerFactory.getInstance().transform(outputdd, mvexpandCmd, ctx);
    }else {
      String cmdName = srcCmd.getCommandName();
      Transformer t = ((TransformerRegistry) ctx.get("dfs.dataset.transformer.registry")).getTransformer(srcCmd);
      outputdd = t.transform(outputdd, srcCmd, streaming, ctx);
      logger.debug(String.format("Will apply eval expression processing on output of %s transformer", cmdName));
    }

    // Expansion is applied after either branch, so the input dataset is always built before any
    // record is exploded.
    MvExpander me = new MvExpander(mvexpandCmd.getFieldNode(), mvexpandCmd.getLimit());
    outputdd = outputdd.transform(me);
    return outputdd;
  }

  @Override
  public String name() {
    return "MvexpandTransformer";
  }

  private static class MvExpander implements Exploder {
    private final SearchResult.FieldMeta expandingFieldMeta;
    private final SearchResult.FieldMeta mvExpandingFieldMeta;
    private final SearchResult.FieldMeta mkvChildFieldMeta;
    private final long limit;
    /**
     * Single-slot array that explode reuses to wrap a value that is not multivalued, instead of
     * allocating one per record.
     */
    private final Object[] valAry = new Object[1];

    MvExpander(FieldNode expandingField, NumberNode limitNode) {
      expandingFieldMeta = SearchResult.FieldMeta.newFieldMeta(expandingField.getFieldName());
      mvExpandingFieldMeta = SearchResult.FieldMeta.newFieldMeta("__mv_" + expandingField.getFieldName());
      mkvChildFieldMeta = SearchResult.FieldMeta.newFieldMeta(mkvChild);
      // a missing or zero limit means no limit
      if (limitNode == null)
        limit = Long.MAX_VALUE;
      else {
        Number n = (Number)limitNode.getValue();
        limit = n.longValue() == 0 ? Long.MAX_VALUE: n.longValue();
      }
    }

    @Override
    public Iterator<SearchResult> explode(SearchResult sr) {
      // A record lacking the field is not dropped; it passes through as a copy with _mkv_child set
      // to 0.
      if (!sr.containsField(expandingFieldMeta)) {
        SearchResult paddedSr = SearchResultFactory.getInstance().cloneSearchResult(sr);
        paddedSr.setField(mkvChildFieldMeta, 0);
        return ImmutableList.of(paddedSr).iterator();
      }
      Object value = sr.getFieldValue(expandingFieldMeta);
      // Values are chosen in this order: an Object[] value as it is, then the non-empty string of
      // the __mv_ companion field parsed into values, and otherwise the plain value as a
      // one-element array.
      if(value instanceof Object[])
        return expandMultiValue((Object[]) value, sr);
      else if(sr.containsField(mvExpandingFieldMeta)){
        Object multiFieldVal = sr.getFieldValue(mvExpandingFieldMeta);
        if(!multiFieldVal.toString().isEmpty())
          return expandMultiValue(MultiValueFieldParser.parse(multiFieldVal.toString()), sr);
      }
      valAry[0] = value;
      return expandMultiValue(valAry, sr);
    }

    private Iterator<SearchResult> expandMultiValue(Object[] multiValue, SearchResult sr) {
      // The expanded field, its __mv_ companion and any old _mkv_child are removed so each appears
      // once, in the last two slots. For a record {host, x} expanding x, the fields become [host,
      // x, _mkv_child].
      LinkedHashMap<SearchResult.FieldMeta, Object> srDataMap = sr.getLinkedDataMap();
      srDataMap.remove(mvExpandingFieldMeta);
      srDataMap.remove(expandingFieldMeta);
      srDataMap.remove(mkvChildFieldMeta);
      SearchResult.FieldMeta[] fields = new SearchResult.FieldMeta[srDataMap.size() + 2];
      Object[] values = new Object[srDataMap.size() + 2];
      int i = 0;
      for (Map.Entry<SearchResult.FieldMeta, Object> e : srDataMap.entrySet()) {
        fields[i] = e.getKey();
        values[i] = e.getValue();
        i++;
      }
      int valIdx = i;
      int mkvChildIdx = i + 1;
      fields[valIdx] = expandingFieldMeta;
      fields[mkvChildIdx] = mkvChildFieldMeta;

      ArrayList<SearchResult> result = new ArrayList<>();
      long count = 0;
      for (Object val : multiValue) {
        // The first output reuses the values array and later outputs use clones, so each record
        // gets its own array; the two trailing slots are set for every value.
        Object[] values_copy = count == 0 ? values : values.clone();
        values_copy[valIdx] = val;
        values_copy[mkvChildIdx] = new Long(count);
        result.add(SearchResultFactory.getInstance().createSearchResult(fields, values_copy));
        // The count is checked after adding, so limit 2 on values [a, b, c] yields a and b with
        // _mkv_child 0 and 1. An empty value array yields no records.
        if (++count >= limit)
          break;
      }
      return result.iterator();
    }

    @Override
    public FieldExtractor.ExtractionHint fieldExtractionHint() {
      return FieldExtractor.ExtractionHint.UNKNOWN;
    }

    @Override
    public String desc() {
      return this.getClass().getSimpleName();
    }

  }
}
