/*
 * Implements field selection. After the source pipeline produces a dataset, each record is mapped
 * to a new record. In keep mode the new record holds only the fields whose names match one of the
 * listed names, ignoring case. In remove mode it holds only the fields that don't match. The input
 * comes either from BaseTransformerFactory or from the registry's transformer for the source
 * command, as decided by canExecuteExternal. The number of listed names is then stored in the
 * context under "numfields", which JoinTransformer reads after running each join side.
 */
package com.splunk.df.search.compute.transformers;

import com.splunk.commons.ast.matchers.TermMatcher;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.FieldsCommand;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.Mapper;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.Transformer;
import com.splunk.df.search.compute.TransformerRegistry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class FieldsTransformer implements Transformer {
    static final Logger logger = Logger.getLogger(FieldsTransformer.class); 

    @Override
    public DistributedDataset transform(DistributedDataset dd, CommandNode cmd, boolean streaming, ComputeEngineContext ctx) {
        return _transform(ctx, dd, cmd, streaming);
    }
    
    private static DistributedDataset _transform(ComputeEngineContext ctx, DistributedDataset inputdd, CommandNode cmd, boolean streaming) {
        DistributedDataset outputdd = inputdd;

        // First apply the source pipeline 
        CommandNode srcCmd = cmd.getSource(); 
        // When the source can't run through the registry, the whole fields command, not just its
        // source, goes to the base factory. The field mapping below is applied in both branches.
        boolean executeExternal = !BaseTransformerFactory.getInstance().canExecuteExternal(cmd, srcCmd);
        if (executeExternal) {
            logger.debug("Will execute base transformer to input create dataset");
            outputdd = BaseTransformerFactory.getInstance().transform(outputdd, cmd, ctx);
        } else {
            String cmdName = srcCmd.getCommandName();
            Transformer t = ((TransformerRegistry) ctx.get("dfs.dataset.transformer.registry")).getTransformer(srcCmd);
            outputdd = t.transform(outputdd, srcCmd, streaming, ctx);
            logger.debug("Will apply fields processing on output of transformer " + cmdName);
        }
        // Now apply fields function on all the records
        FieldsCommand fcmd = (FieldsCommand) cmd; 
        List<FieldNode> fields = fcmd.getFields();
        // Matchers are built once, before the mapper is created, and are shared by every map call.
        // Because they are case-insensitive, a listed "Host" also selects a record field named
        // "host".
        List<TermMatcher> fldMatchers = new ArrayList<>(); 
        for (FieldNode field : fields) {
            fldMatchers.add(TermMatcher.case_insensitive(field.getFieldName()));
        }
        // This value serves only as the initial capacity of the matched-field set.
        final int fldLen = fields.size();
        boolean remove = fcmd.isRemoveFields();
        
        outputdd = outputdd.transform(new Mapper() {
            private static final long serialVersionUID = 1L;

            @Override
            public SearchResult map(SearchResult sr) {

                // Push matching fields that need to be kept in a set 
                int len = fldLen;
                // A set is used so that a field matched by several listed names is counted once.
                // For example, with record fields a, b and c and listed names "a" and "A", the set
                // holds only a, and its size is 1.
                Set<SearchResult.FieldMeta> matchedFields = new HashSet<SearchResult.FieldMeta>(len);
                SearchResult.FieldMeta[] srFlds = sr.getFieldNames();
                int srLen = srFlds.length;
                for (int i=0; i<srLen; ++i) {
                    SearchResult.FieldMeta srFld = srFlds[i];
                    for (TermMatcher tm : fldMatchers) {
                        if (tm.match(srFld.fieldName())) {
                            matchedFields.add(srFld);
                        }
                    }
                }
                // If rm then reset length 
                len = matchedFields.size();
                // len is the exact output size: the matched count in keep mode, or the total minus
                // the matched count in remove mode. For example, with 5 fields, 2 matched and
                // remove set, len is 3.
                if (remove) {
                    len = srFlds.length - len;
                }
                // Now based on keep / rm delete fields that do not match
                SearchResult.SRHashMap<SearchResult.FieldMeta, Object> data = new SearchResult.SRHashMap<SearchResult.FieldMeta, Object>(len+1, 1.00f);
                SearchResult.FieldMeta[] retFlds = new SearchResult.FieldMeta[len]; 
                Object[] retVals = new Object[len];
                int ri = 0;
                for (int i=0; i<srFlds.length; ++i) {
                    SearchResult.FieldMeta fieldName = srFlds[i];
                    // Membership is tested against the same set used to compute len, so the loop
                    // writes exactly len entries and ri never runs past the arrays.
                    boolean matchFound = matchedFields.contains(fieldName);
                    // These two skips keep matched fields in keep mode and unmatched fields in
                    // remove mode.
                    if (remove && matchFound) continue;
                    if (!remove && !matchFound) continue;
                    //Get value and set it 
                    Object fieldVal = sr.getFieldValue(fieldName);
                    data.put(fieldName, fieldVal);
                    retFlds[ri] = fieldName;
                    retVals[ri] = fieldVal;
                    ri++;
                }
                // The map and the parallel arrays keep the fields in the record's original order.
                return SearchResultFactory.getInstance().createSearchResult(data, retFlds, retVals);
            }

            @Override
            public boolean repartition() {
                // For streaming no need of repartition as not changing number of partitions
                // Else next step in dataset is like fillnull, where number of partition changes, you do not want fillnull giving empty results.
                return !streaming; 
            }

            @Override
            public FieldExtractor.ExtractionHint fieldExtractionHint() {
                return FieldExtractor.ExtractionHint.UNKNOWN;
            }

            @Override
            public String desc() {
                return "fieldsTransformerProcessing";
            }
        });
        // This stores the count of listed names, not the number of fields kept per record.
        // JoinTransformer sums this value across its two sides.
        ctx.addContext("numfields", fields.size());
        return outputdd;
    }

    @Override
    public String name() {
        return "FieldsTransformer";
    }

}
