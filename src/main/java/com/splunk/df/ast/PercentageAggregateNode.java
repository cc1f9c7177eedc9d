/*
 * An aggregate node for percentile functions that carries a whole-number percentage from 1 to 99.
 * Its default output name puts the percentage straight after the function text, followed by the
 * formatted field in parentheses. For example, 95 on field x gives the function text, then 95,
 * then (x).
 */
package com.splunk.df.ast;

import com.splunk.commons.ast.nodes.expressions.AggregateFunction;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.df.visitors.DfsNodeVisitor;
import com.splunk.df.visitors.DfsSplFormatter;

public class PercentageAggregateNode extends AggregateNode {

    private final int percentage;
    private final boolean asFieldDefaulted;

    private static final DfsSplFormatter formatter = new DfsSplFormatter();

    public PercentageAggregateNode(AggregateFunction function, FieldNode field, FieldNode asField, int percentage) {
        // When no name is given, the percentage-aware default is built before super runs, so the
        // base constructor always receives a non-null asField.
        super(
            function, field,
            (asField != null ? asField : createDefaultAsField(function, field, percentage)) /* asField */ ,
            null, null
        );
        // This class keeps its own asFieldDefaulted, which shadows the base flag. Both
        // getDefaultName and hasDefaultAsName here read this copy.
        if (this.asField.equals(createDefaultAsField(function, field, percentage))) {
            asFieldDefaulted = true;
        } else {
            asFieldDefaulted = false;
        }
        // The range check runs only after the base is built. A percentage of 0 or 100 throws
        // IllegalArgumentException.
        if (percentage >= 1 && percentage <= 99) {
            this.percentage = percentage;
        } else {
            throw new IllegalArgumentException("Invalid percentile number: " + percentage);
        }
        // This check runs only when Java assertions are enabled with -ea.
        assertFunctionIsValid(function);
    }

    public PercentageAggregateNode(AggregateFunction function, FieldNode field, int percentage) {
        this(function, field, (FieldNode) null, percentage);
    }

    public PercentageAggregateNode(AggregateFunction function, FieldNode field, String asName, int percentage) {
        this(function, field, new FieldNode(asName), percentage);
    }

    public static FieldNode createDefaultAsField(AggregateFunction function, FieldNode field, int percentage) {
        // The %2$d specifier writes the digits with no separator.
        String asFieldName = String.format("%1$s%2$d(%3$s)", function.toString(), percentage, field.accept(formatter));
        return new FieldNode(asFieldName);
    }

    public static String createDefaultName(AggregateFunction function, FieldNode field, int percentage) {
        return createDefaultAsField(function, field, percentage).getFieldName();
    }

    @Override
    public FieldNode getDefaultAsField() {
        return createDefaultAsField(function, field, percentage);
    }

    @Override
    public String getDefaultName() {
        // If the asField was explicitly specified, this method should return the same name as was specified.
        FieldNode defaultField = asFieldDefaulted ? this.asField : getDefaultAsField();
        // An explicit name is returned unchanged; otherwise the name is rebuilt from the function,
        // field and percentage.
        return defaultField.getFieldName();
    }

    private static void assertFunctionIsValid(AggregateFunction function) {
        assert function.equals(AggregateFunction.PERC_X) ||
               function.equals(AggregateFunction.EXACTPERC_X) ||
               function.equals(AggregateFunction.UPPERPERC_X);
    }

    public int getPercentage() {
        return percentage;
    }

    @Override
    public boolean hasDefaultAsName() {
        return this.asFieldDefaulted;
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        T result;
        // DfsNodeVisitor gets its overload for this type; other visitors resolve visit(this) among
        // the overloads NodeVisitor declares.
        if (visitor instanceof DfsNodeVisitor) {
            result = ((DfsNodeVisitor<T>) visitor).visit(this);
        } else {
            result = visitor.visit(this);
        }
        return result;
    }
}
