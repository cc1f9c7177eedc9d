/*
 * Wraps an AggregateNode used in stats and stores FieldMeta forms of its AS name and its field
 * name next to a plain name string. The two constructors differ only in where wcAsName comes from.
 * The other getters hand back the wrapped node's own values.
 */
package com.splunk.df.util;

import com.splunk.commons.ast.nodes.expressions.AggregateFunction;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.df.ast.AggregateNode;
import com.splunk.df.search.compute.SearchResult.FieldMeta;

import java.io.Serializable;

/**
 * Serializing an instance also serializes the held AggregateNode and FieldMeta values.
 */
public class StatsAggregateNode implements Serializable{
    private final AggregateNode aggrNode;
    private final String wcAsName;  // aggregate function call signature with wildcards replaced
    // contains the `alias` `AS` for the aggr function ex. aggr(field) AS alias
    private final FieldMeta asName;

    // FieldName ex. aggr(`fieldName`)
    private final FieldMeta fieldName;

    /**
     * The caller's string becomes wcAsName, while asName is still built from the node's own AS
     * name, so the two can differ.
     */
    public StatsAggregateNode(AggregateNode aggrNode, String fieldName) {
        this.aggrNode = aggrNode;
        this.wcAsName = fieldName;
        this.asName = FieldMeta.newFieldMeta(aggrNode.getAsName());
        // fieldName is null for an aggregate with no field argument, so callers of getFieldName
        // must allow for null.
        if (aggrNode.getField() != null) {
            this.fieldName = FieldMeta.newFieldMeta(aggrNode.getField().getFieldName());
        } else {
            this.fieldName = null;
        }
    }

    @Override
    public String toString() {
        // String.valueOf prints "null" for an aggregate that has no field.
        return String.format("aggrNode: %s, wcAsName: %s, asName: %s, fieldName: %s",
                this.aggrNode.toString(), this.wcAsName, this.asName.toString(), String.valueOf(this.fieldName));
    }
    public StatsAggregateNode(AggregateNode aggrNode) {
        this.aggrNode = aggrNode;
        // Here wcAsName is the same AS name string that asName is built from.
        this.wcAsName = aggrNode.getAsName();
        this.asName = FieldMeta.newFieldMeta(aggrNode.getAsName());
        if (aggrNode.getField() != null) {
            this.fieldName = FieldMeta.newFieldMeta(aggrNode.getField().getFieldName());
        } else {
            this.fieldName = null;
        }
    }

    public FieldMeta getFieldName() {
        return this.fieldName;
    }

    public AggregateNode getAggregateNode() {
        return aggrNode;
    }

    public AggregateFunction getFunction() {
        return aggrNode.getFunction();
    }

    public FieldMeta getAsName() {
        return this.asName;
    }

    public String getWcAsName() {
        return this.wcAsName;
    }

    public FieldNode getField() {
        return this.aggrNode.getField();
    }

    /**
     * Returns the raw AS name string, not the FieldMeta copy held in asName.
     */
    public String getDefaultName() {
        return aggrNode.getAsName();
    }

    public boolean hasDefaultAsName() {
        return aggrNode.hasDefaultAsName();
    }
}
