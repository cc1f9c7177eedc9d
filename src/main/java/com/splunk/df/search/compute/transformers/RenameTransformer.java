package com.splunk.df.search.compute.transformers;

import com.splunk.commons.ast.matchers.TermMatcher;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.RenameCommand;
import com.splunk.commons.ast.nodes.commands.RenameNode;
import com.splunk.df.search.compute.ComputeEngineContext;
import com.splunk.df.search.compute.DistributedDataset;
import com.splunk.df.search.compute.Mapper;
import com.splunk.df.search.compute.SearchResult;
import com.splunk.df.search.compute.SearchResultFactory;
import com.splunk.df.search.compute.Transformer;
import com.splunk.df.search.compute.TransformerRegistry;
import com.splunk.df.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class RenameTransformer implements Transformer {
    final static Logger logger = Logger.getLogger(RenameTransformer.class);

    @Override
    public DistributedDataset transform(DistributedDataset dd , CommandNode cmd, boolean streaming, ComputeEngineContext ctx) {
        return _transform(ctx, dd, cmd, streaming);
    }

    private static DistributedDataset _transform(ComputeEngineContext ctx,
                                                 DistributedDataset dd, CommandNode cmd, boolean streaming) {
        DistributedDataset outputdd = dd;
        CommandNode srcCmd = cmd.getSource();
        boolean executeExternal = !BaseTransformerFactory.getInstance().canExecuteExternal(cmd, srcCmd);
        if( executeExternal ) {
            logger.debug("Will execute base transformer to input create dataset");
            outputdd = BaseTransformerFactory.getInstance().transform(outputdd, cmd, ctx);
        }else{
            String cmdName = srcCmd.getCommandName();
            Transformer t = ((TransformerRegistry) ctx.get("dfs.dataset.transformer.registry")).getTransformer(srcCmd);
            outputdd = t.transform(outputdd, srcCmd, streaming, ctx);
            logger.debug("Will apply rename processing on output of transformer "+cmdName);
        }

        final RenameCommand rcmd = (RenameCommand)cmd;
        final List<RenameNode> renames = rcmd.getRenames();
        // With no renames the source output is returned without adding a mapping step.
        if (renames.isEmpty())
            return outputdd;

        final List<TermMatcher> fromNameArr = new ArrayList<TermMatcher>();
        final List<TermMatcher> toNameArr = new ArrayList<TermMatcher>();
        Utils.renameArgsCheckAndTermMatcherCreation(renames, fromNameArr, toNameArr);

        outputdd = outputdd.transform(new Mapper() {
            private static final long serialVersionUID = 1L;

            @Override
            public SearchResult map(SearchResult sr) {
                final int len = renames.size();
                final SearchResult.SRHashMap<SearchResult.FieldMeta, Object> data = sr.getDataMap();
                // Cleared so only the data map is used from here; the result is rebuilt from it at
                // the end.
                sr = null;
                Map<String, SearchResult.FieldMeta> fieldMap = new HashMap<String, SearchResult.FieldMeta>();
                for (int i = 0; i < len; i++) {
                    if (renames.get(i) == null) {
                        logger.warn("Nothing to rename, skipping.");
                        continue;
                    }
                    //to handle overwriting of simple fields, we need to detect whether the field exists
                    //keep all fields in the search result, to support renames which include partial matches/wildcards in the field names
                    for (SearchResult.FieldMeta field : data.keySet()) {
                        if (field != null && field.fieldName() != null) {
                            fieldMap.put(field.fieldName(), field);
                        }
                    }
                    // A single-part matcher means a plain name with no wildcard.
                    boolean exactMatch = fromNameArr.get(i).parts().length == 1;
                    //if we are not doing any wildcard matching
                    if (exactMatch) {
                        //check the new field name
                        RenameNode renameNode = renames.get(i);
                        //if the field being renamed does not exist
                        if (!fieldMap.containsKey(renameNode.getFieldName())) {
                            //if the field that the from field is being renamed to exists
                            if (fieldMap.containsKey(renameNode.getNewFieldName())) {
                                //remove it
                                //this is what overwriting a regular field refers to
                                data.remove(fieldMap.get(renameNode.getNewFieldName()));
                            }
                            //skip out of this rename operation
                            continue;
                        }
                    }
                    //actual rename of field(s) happens here
                    //iterate through each field
                    for (String fieldName : fieldMap.keySet()) {
                        SearchResult.FieldMeta fm = fieldMap.get(fieldName);
                        //if the search result no longer contains this field
                        if (!data.containsKey(fm)) {
                            //nothing to move, skip over field
                            continue;
                        }
                        // Null means this field name doesn't match the from pattern.
                        String toField = Utils.getRenameField(fieldName, fromNameArr.get(i), toNameArr.get(i));
                        if (toField == null) {
                            //if there was no modification to the field, move on
                            continue;
                        }
                        //the actual rename operation
                        //put under to field name
                        data.put(SearchResult.FieldMeta.newFieldMeta(toField), data.get(fm));
                        //remove the 'from' field, since it is being renamed
                        data.remove(fm);
                    }
                }
                return SearchResultFactory.getInstance().createSearchResult(data);
            }

            @Override
            public boolean repartition() {
                // Renaming changes only field names, so partitioning is kept.
                return false;
            }

            @Override
            public FieldExtractor.ExtractionHint fieldExtractionHint() {
                return FieldExtractor.ExtractionHint.UNKNOWN;
            }

            @Override
            public String desc() {
                return "renameTransformerProcessing";
            }
        });
        return outputdd;
    }

    @Override
    public String name() {
        return "RenameTransformer";
    }
}
