/*
 * An aggregate node whose function is always SPARKLINE. It also carries an inner aggregate
 * function, an optional field and a time span, which defaults to "1s". The inner function defaults
 * to COUNT when null. The default output name depends on which parts are present. With no function
 * and no field, the name is just "sparkline". With the default span it is sparkline(F) or
 * sparkline(F(x)), where F is the function text. With any other span, such as 5m, it is
 * sparkline(F(x), 5m).
 */
package com.splunk.df.ast;

import com.splunk.commons.ast.nodes.expressions.AggregateFunction;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.StringNode;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.df.visitors.DfsNodeVisitor;
import com.splunk.df.visitors.DfsSplFormatter;

import java.util.Arrays;
import java.util.List;

public class SparklineAggregateNode extends AggregateNode {
    private static final String SPARKLINE_NAME = "sparkline";
    /**
     * This is one shared instance. Spans are matched against it by value, not by reference.
     */
    public static final StringNode DefaultTimeSpan = new StringNode("1s");
    public static final AggregateFunction DefaultSparklineAggFunction = AggregateFunction.COUNT;

    private final StringNode timeSpan;
    private final AggregateFunction sparklineAggregateFunction;
    private final boolean asFieldDefaulted;

    private static final DfsSplFormatter formatter = new DfsSplFormatter();

    public SparklineAggregateNode(AggregateFunction sparklineAggregateFunction, FieldNode field, StringNode timeSpan,
                                  FieldNode asField) {
        // The default name is worked out from the raw arguments before super runs, and a null span
        // counts as the default span.
        super(AggregateFunction.SPARKLINE, field,
                (asField != null ? asField : createDefaultAsField(sparklineAggregateFunction, field,
                        (timeSpan == null) ? DefaultTimeSpan.getValue() : timeSpan.getValue())) /* asField */ ,
                null, null
        );
        this.sparklineAggregateFunction = sparklineAggregateFunction;
        // Because a null span is replaced here, getTimeSpan never returns null once construction
        // is done.
        this.timeSpan = (timeSpan == null) ? DefaultTimeSpan : timeSpan;
        // A name counts as defaulted if it is exactly "sparkline" or equals the computed default.
        // So an explicit "sparkline" is treated as defaulted even when a function and field are
        // given.
        if (!this.asField.getFieldName().equals(SPARKLINE_NAME) && !this.asField.equals(createDefaultAsField(sparklineAggregateFunction, field, this.timeSpan.getValue()))) {
            this.asFieldDefaulted = false;
        } else {
            this.asFieldDefaulted = true;
        }

        // The base function is always SPARKLINE because the super call passes it directly. This
        // assert, and the one below, run only with -ea.
        assertFunctionIsValid(function);
        // A null inner function is allowed and stands for count, so the supported-function check
        // is skipped for it.
        if (sparklineAggregateFunction != null) {
            assertSparklineAggregateFunctionIsSupported(sparklineAggregateFunction);
        }
    }

    public SparklineAggregateNode(AggregateFunction sparklineAggregateFunction, FieldNode field, StringNode timeSpan) {
        this(sparklineAggregateFunction, field, timeSpan, null);
    }

    public SparklineAggregateNode(AggregateFunction sparklineAggregateFunction, FieldNode field, String timeInterval,
                                  String asName) {
        // Both strings are wrapped without a null check, so a null asName becomes a FieldNode
        // holding null rather than falling back to the default.
        this(sparklineAggregateFunction, field, new StringNode(timeInterval), new FieldNode(asName));
    }

    public SparklineAggregateNode(AggregateFunction sparklineAggregateFunction, FieldNode field, String asName) {
        this(sparklineAggregateFunction, field, DefaultTimeSpan /* time-span */, new FieldNode(asName));
    }

    public SparklineAggregateNode(AggregateFunction sparklineAggregateFunction) {
        // The casts select the FieldNode overload. The result is named "sparkline" and defaulted.
        this(sparklineAggregateFunction, (FieldNode) null /* field */, DefaultTimeSpan /* time-span */, (FieldNode) null);
    }

    public static FieldNode createDefaultAsField(AggregateFunction sparklineAggregateFunction, FieldNode field, String
            timeInterval) {
        String fieldName = "";
        // The field text comes from DfsSplFormatter, so it is the formatted form of the field
        // rather than its raw name.
        if (field != null) fieldName = (String) field.accept(formatter);
        // In what follows, we would create a fieldNode object that contains the default asField name for a given function
        // and inputfield.
        String asFieldName;

        // The bare name is used only when both the function and the field are absent. A field
        // given without a function falls through to the count default.
        if (sparklineAggregateFunction == null && fieldName.isEmpty()) {
            // sparkline aggregate is specified without any argument. For e.g. 'stats ... sparkline'. In this case, we simply
            // pick sparkline as the default name.
            return new FieldNode(SPARKLINE_NAME);
        }
        AggregateFunction aggregateFunc = AggregateFunction.COUNT; // default sparkline aggregate function is 'count'
        if (sparklineAggregateFunction != null) aggregateFunc = sparklineAggregateFunction;

        // An explicitly given "1s" also matches here by value, so it produces the short form
        // without a span.
        if (timeInterval.equals(DefaultTimeSpan.getValue())) {
            if (fieldName.isEmpty()) {
                // E.g. Sparkline with no field in args.
                asFieldName = String.format("%1$s(%2$s)", SPARKLINE_NAME, aggregateFunc.toString());
            } else {
                // Sparkline with aggregate function and specified field.
                asFieldName = String.format("%1$s(%2$s(%3$s))", SPARKLINE_NAME, aggregateFunc.toString(), fieldName);
            }
        } else {
            // With no field the parentheses stay empty, giving sparkline(F(), 5m).
            asFieldName = String.format("%1$s(%2$s(%3$s), %4$s)", SPARKLINE_NAME, aggregateFunc.toString(), fieldName, timeInterval);
        }

        return new FieldNode(asFieldName);
    }

    public static String createDefaultName(AggregateFunction sparklineAggregateFunction, FieldNode field, String timeInterval) {
        return createDefaultAsField(sparklineAggregateFunction, field, timeInterval).getFieldName();
    }

    @Override
    public FieldNode getDefaultAsField() {
        // The null check is only a guard; after construction timeSpan is never null.
        return createDefaultAsField(sparklineAggregateFunction, field, (timeSpan == null) ? DefaultTimeSpan.getValue() : timeSpan.getValue());
    }

    @Override
    public String getDefaultName() {
        // If the asField was explicitly specified, this method should return the same name as was specified.
        FieldNode defaultField = asFieldDefaulted ? this.asField : getDefaultAsField();
        return defaultField.getFieldName();
    }

    private static void assertFunctionIsValid(AggregateFunction function) {
        assert function.equals(AggregateFunction.SPARKLINE);
    }

    private static void assertSparklineAggregateFunctionIsSupported(AggregateFunction function) {
        // The list of supported functions is rebuilt on every call.
        List<AggregateFunction> supportedAggregateFunctions = Arrays.asList(new AggregateFunction[]{
                AggregateFunction.AVG, AggregateFunction.COUNT, AggregateFunction.SUM, AggregateFunction.STDEVP,
                AggregateFunction.STDEV, AggregateFunction.DC, AggregateFunction.ESTDC
        });
        assert supportedAggregateFunctions.contains(function);
    }

    public StringNode getTimeSpan() {
        return this.timeSpan;
    }

    public AggregateFunction getSparklineAggregateFunction() {
        return this.sparklineAggregateFunction;
    }

    @Override
    public boolean hasDefaultAsName() {
        return this.asFieldDefaulted;
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        T result;
        // As with the other aggregate nodes, DfsNodeVisitor gets its dedicated overload, and any
        // other visitor uses the overload that NodeVisitor resolves.
        if (visitor instanceof DfsNodeVisitor) {
            result = ((DfsNodeVisitor<T>) visitor).visit(this);
        } else {
            result = visitor.visit(this);
        }
        return result;
    }
}
