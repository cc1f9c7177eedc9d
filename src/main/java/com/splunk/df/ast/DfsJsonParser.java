/*
 * Parses JSON with the base JsonParser and then rewrites the resulting tree by passing it through
 * a DfsReAggregator visitor, returning whatever node the visitor produces.
 */
package com.splunk.df.ast;

import com.splunk.commons.ast.JsonParser;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.df.visitors.DfsReAggregator;

import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

public class DfsJsonParser extends JsonParser {

    public DfsJsonParser() {
        super();
    }

    public DfsJsonParser(boolean enableDatasetSerializationShorthand, boolean enableByFieldsTypeNodeSerializationFormat) {
        super(enableDatasetSerializationShorthand, enableByFieldsTypeNodeSerializationFormat);
    }

    @Nullable
    @Override
    public Node parse(JSONObject source) {
        Node node = super.parse(source);
        // A null parse result is returned as is, since calling accept on it would throw.
        if (node == null) {
            return node;
        }
        return node.accept(new DfsReAggregator());
    }

}
