/*
 * Applies eval assignments to every SearchResult of a dataset. It first obtains the input dataset,
 * either from the base transformer factory when no listed command lies upstream or from the source
 * command's registered transformer. It then prepares each assignment expression once and wraps
 * them in a MapPartitioner that rewrites each row. Multivalue results are kept in hidden fields
 * named with the __mv_ prefix, holding an encoded string, and the field list is reordered so each
 * hidden field follows its visible field.
 */
package com.splunk.df.search.compute.transformers;

import com.splunk.commons.Row;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.EvalCommand;
import com.splunk.commons.ast.nodes.expressions.AssignmentNode;
import com.splunk.commons.ast.nodes.expressions.NullNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.visitors.ExpressionEvaluator;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.MapPartitioner;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.Transformer;
import com.splunk.df.search.compute.TransformerRegistry;
import com.splunk.df.search.compute.sdk.Pair;
import com.splunk.df.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class EvalTransformer implements Transformer {
    static final Logger logger = Logger.getLogger(EvalTransformer.class);

    @Override
    public DistributedDataset transform(DistributedDataset dd, CommandNode qcmd, boolean streaming, ComputeEngineContext ctx) {
        // Assumes the command is an EvalCommand; any other type fails the cast.
        EvalCommand upstreamCmd = (EvalCommand)qcmd;
        return _transform(ctx, dd, upstreamCmd, streaming);
    }

    private static DistributedDataset _transform(ComputeEngineContext ctx, DistributedDataset dd, EvalCommand evalCmd,
            boolean streaming) {
        DistributedDataset outputdd = dd;

        CommandNode srcCmd = evalCmd.getSource();
        BaseTransformerFactory transformer = BaseTransformerFactory.getInstance();

        // Negated result of canExecuteExternal: true means the base transformer reads the data and
        // receives the eval command itself.
        boolean executeExternal = !(transformer.canExecuteExternal(evalCmd, srcCmd));
        // looks like no reporting command is present in upstream command list, hence triggering base transformer to
        // read the initial srs
        if (executeExternal) {
            logger.debug("Will execute base transformer to input create dataset");
            outputdd = transformer.transform(outputdd, evalCmd, ctx);
        } else {
            // trigger the source command's transformer
            String cmdName = srcCmd.getCommandName();
            // The source's transformer runs with the same streaming flag, producing the dataset
            // the eval is then applied to.
            Transformer t = ((TransformerRegistry)ctx.get("dfs.dataset.transformer.registry")).getTransformer(srcCmd);
            outputdd = t.transform(outputdd, srcCmd, streaming, ctx);
            logger.debug(String.format("Will apply eval expression processing on output of %s transformer", cmdName));
        }

        // evaluator for expressions.
        ExpressionEvaluator expressionEvaluator = new ExpressionEvaluator();
        // Expressions are prepared once here, outside the partition function, and the prepared
        // AssignmentNodes are captured by the anonymous MapPartitioner, so every partition reuses
        // them with the same evaluator.
        List<AssignmentNode> assignmentNodes = (List<AssignmentNode>)evalCmd.getAssignments().stream()
                .map(assignmentNode -> {
                    return new AssignmentNode(assignmentNode.getField(),
                            (TypeNode) expressionEvaluator.prepare(assignmentNode.getExpression()));
                }).collect(Collectors.toList());

        MapPartitioner evalExpression = new MapPartitioner() {
            private static final long serialVersionUID = 1L;
            @Override
            public Iterator<SearchResult> mapPartitions(int partitionId, Iterator<SearchResult> iterator) {
                // Output rows are collected in order and returned as one iterator once the whole
                // partition has been read.
                LinkedList<SearchResult> fifo = new LinkedList<>();

                while (iterator.hasNext()) {
                    SearchResult searchResult = iterator.next();
                    Row row = convert(searchResult);
                    // A mutable copy of the row's field list; it decides which fields, and in what
                    // order, appear in the output SearchResult.
                    ArrayList<SearchResult.FieldMeta> names = new ArrayList<SearchResult.FieldMeta>(Arrays.asList(searchResult.getFieldNames()));

                    // Runs before the assignments, so expressions evaluate against the row after
                    // this conversion.
                    Utils.convertMultivalueFromStringToArray(searchResult, row);

                    // Assignments run in order and each writes into row, so a later assignment
                    // sees the value an earlier one produced.
                    for (AssignmentNode assignmentNode : assignmentNodes) {
                        String fieldName = assignmentNode.getField().getAssignmentField().getFieldName();
                        Object fieldValue;

                        // Assigning null yields an empty string when the field carries a
                        // multivalue marker, otherwise null, which later drops an existing field
                        // from the output.
                        if (assignmentNode.getExpression() instanceof NullNode) {
                            // empty string if the multivalue marker exists, otherwise null
                            fieldValue = (row.containsKey("__mv_" + fieldName))
                                    ? "" : null;
                        } else {
                            try { // null and empty string are essentially equivalent here
                                fieldValue = expressionEvaluator.evaluate(assignmentNode.getExpression(), row);
                            } catch (Exception e) {
                                // Any evaluation failure is logged at debug level and treated as a
                                // null result.
                                EvalTransformer.logger.debug(e.getMessage());
                                fieldValue = null;
                            }
                            // override missing vs evaluated null
                            if (fieldValue == null && row.containsKey(fieldName)) {
                                // force to be not Null but empty
                                fieldValue = "";
                                // obliterate multivalue presence
                                if (row.containsKey("__mv_" + fieldName)) {
                                    // The hidden field stays in names but now holds an empty
                                    // string.
                                    row.put("__mv_" + fieldName, "");
                                }
                            }
                        }
                        // For an existing field, a null value removes it from names and an array
                        // value adds the hidden __mv_ field holding its encoded form; a new field
                        // is listed only when its value is non-null. Either way the raw value is
                        // then stored under the field name itself.
                        if (row.containsKey(fieldName)) {
                            if (fieldValue == null) {
                                names.removeIf(fieldMeta -> fieldMeta.fieldName().equals(fieldName));
                            } else if (fieldValue instanceof Object[]) {
                                SearchResult.FieldMeta hiddenFieldMeta = SearchResult.FieldMeta.newFieldMeta("__mv_" + fieldName);
                                if (!names.contains(hiddenFieldMeta)) {
                                    names.add(hiddenFieldMeta);
                                }
                                row.put(hiddenFieldMeta.fieldName(), encode((Object[])fieldValue));
                            }
                        } else if (fieldValue != null) {
                            names.add(SearchResult.FieldMeta.newFieldMeta(fieldName));
                            if (fieldValue instanceof Object[]) {
                                SearchResult.FieldMeta hiddenFieldMeta = SearchResult.FieldMeta.newFieldMeta("__mv_" + fieldName);
                                if (!names.contains(hiddenFieldMeta)) {
                                    names.add(hiddenFieldMeta);
                                }
                                row.put(hiddenFieldMeta.fieldName(), encode((Object[])fieldValue));
                            }
                        }
                        row.put(fieldName, fieldValue);
                    }
                    // Only fields in names reach the output, so a removed field's value left in
                    // row is discarded.
                    fifo.add(convert(row, normalize(names)));
                }

                return fifo.iterator();
            }

            @Override
            public boolean repartition() {
                return !streaming;
            }

            @Override
            public FieldExtractor.ExtractionHint fieldExtractionHint() {
                return FieldExtractor.ExtractionHint.UNKNOWN;
            }

            private Row convert(SearchResult searchResult) {
                return new Row(SearchResultFactory.convert(searchResult.getDataMap()));
            }

            // Builds the result in names order, reading each value from row by field name.
            private SearchResult convert(Row row, List<SearchResult.FieldMeta> names) {
                List<Pair<SearchResult.FieldMeta, Object>> field = new ArrayList<>();
                for(SearchResult.FieldMeta fieldMeta : names) {
                    field.add(new Pair(fieldMeta, row.get(fieldMeta.fieldName())));
                }
                return SearchResultFactory.getInstance().createSearchResult(field);
            }

            // Wraps each element's toString in $ after doubling any $ inside, and joins the pieces
            // with ;. Example: [a, b$c] gives $a$;$b$$c$.
            private String encode(Object[] fieldValue) {
                StringBuffer encodedValue = new StringBuffer();
                String delimiter = "";
                String enclosure = "$";
                String escape = "$";
                for(Object value:fieldValue) {
                    StringBuffer formattedValue = new StringBuffer(value.toString().replace(enclosure, escape+enclosure));
                    formattedValue.insert(0, enclosure).append(enclosure);
                    formattedValue.insert(0, delimiter);
                    encodedValue.append(formattedValue);
                    delimiter = ";";
                }
                return encodedValue.toString();
            }

            // Visible fields keep their order and each hidden __mv_ field is appended in the order
            // of its base field; a hidden field whose base field is absent is dropped. Example:
            // [__mv_x, a, x] becomes [a, x, __mv_x].
            private ArrayList<SearchResult.FieldMeta> normalize(ArrayList<SearchResult.FieldMeta> names) {
                // force each multivalue field to be listed after its non-multivalue sibling
                ArrayList<SearchResult.FieldMeta> normalizedNames = new ArrayList<SearchResult.FieldMeta>();
                HashMap<String, SearchResult.FieldMeta> hiddenNames = new HashMap<>();
                names.forEach(name -> {
                    if (name.fieldName().startsWith("__mv_")) {
                        hiddenNames.put(name.fieldName(), name);
                    } else {
                        normalizedNames.add(name);
                    }
                });
                names.forEach(name -> {
                    if (hiddenNames.containsKey("__mv_" + name.fieldName())) {
                        normalizedNames.add(hiddenNames.remove("__mv_" + name.fieldName()));
                    }
                });
                return normalizedNames;
            }

            @Override
            public String desc() {
                return "evalTransformerProjection";
            }
        };

        // Applies the row rewrite to every partition of the input dataset.
        outputdd = outputdd.transform(evalExpression);

        return outputdd;
    }

    @Override
    public String name() {
        return "EvalTransformer";
    }
}
