/*
 * Projects each record of a command's input onto the fields listed in a table command, keeping
 * them in their listed order. The input comes from the command's source: either the base
 * transformer factory transforms the whole command, or the registered transformer for the source
 * command runs it. A mapper then rebuilds every record from only those fields, as both a map and
 * parallel field and value arrays.
 */
package com.splunk.df.search.compute.transformers;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.TableCommand;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.Mapper;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.Transformer;
import com.splunk.df.search.compute.TransformerRegistry;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class TableTransformer implements Transformer {
  static final Logger logger = Logger.getLogger(FieldsTransformer.class);
  private ComputeEngineContext ctx;

  @Override
  public DistributedDataset transform(
      DistributedDataset dd,
      CommandNode cmd,
      boolean streaming,
      final ComputeEngineContext ctx) {
    return TableTransformer._transform(ctx, dd, cmd, streaming);
  }

  private static DistributedDataset _transform(
      final ComputeEngineContext ctx, DistributedDataset dd, CommandNode cmd, boolean streaming) {
    DistributedDataset outputdd = dd;
    CommandNode srcCmd = cmd.getSource();
    // execute the source command first
    boolean executeExternal =
        !BaseTransformerFactory.getInstance().canExecuteExternal(cmd, srcCmd);
    if (executeExternal) {
      // internal execution
      outputdd = BaseTransformerFactory.getInstance().transform(outputdd, cmd, ctx);
    } else {
      Transformer t =
          ((TransformerRegistry) ctx.get("dfs.dataset.transformer.registry"))
              .getTransformer(srcCmd);
      outputdd = t.transform(outputdd, srcCmd, streaming, ctx);
    }

    final TableCommand tcmd = (TableCommand) cmd;
    final List<FieldNode> fields = tcmd.getFields();
    // The field descriptors are built once here, outside the mapper, so every record reuses them
    // instead of creating new ones for each row.
    final List<SearchResult.FieldMeta> fieldsMeta = new ArrayList<>();
    for (FieldNode fieldNode : fields) {
      fieldsMeta.add(SearchResult.FieldMeta.newFieldMeta(fieldNode.getFieldName()));
    }
    // process the table command
    outputdd =
        outputdd.transform(
            new Mapper() {
              private static final long serialVersionUID = 1L;

              @Override
              public SearchResult map(SearchResult sr) {
                int len = fields.size();
                // the output
                SearchResult.SRHashMap<SearchResult.FieldMeta, Object> data =
                    new SearchResult.SRHashMap<>(len + 1, 1.0f);

                SearchResult.FieldMeta[] retFlds = new SearchResult.FieldMeta[len];
                Object[] retVals = new Object[len];
                // For a table of a and b and a record holding a = 1 and c = 3, the output lists a
                // and then b with their looked-up values, and c is left out.
                for (int i = 0; i < len; i++) {
                  FieldNode field = fields.get(i);
                  SearchResult.FieldMeta fieldName = fieldsMeta.get(i);
                  Object fieldVal = sr.getFieldValue(fieldName);
                  data.put(fieldName, fieldVal);
                  retFlds[i] = fieldName;
                  retVals[i] = fieldVal;
                }
                return SearchResultFactory.getInstance().createSearchResult(data, retFlds, retVals);
              }

              @Override
              public boolean repartition() {
                // A repartition is requested only when the run is not streaming.
                return !streaming;
              }

              @Override
              public FieldExtractor.ExtractionHint fieldExtractionHint() {
                return FieldExtractor.ExtractionHint.UNKNOWN;
              }

              @Override
              public String desc() {
                return "tailTransformerProcessing";
              }
            });
    return outputdd;
  }

  @Override
  public String name() {
    return "TableTransformer";
  }
}
