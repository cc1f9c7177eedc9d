package com.splunk.df.ast;

import com.splunk.commons.ast.nodes.ISelection;
import com.splunk.commons.ast.nodes.expressions.AggregateFunction;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.FunctionNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.df.visitors.DfsNodeVisitor;
import com.splunk.df.visitors.DfsSplFormatter;

import org.jetbrains.annotations.NotNull;

public class AggregateNode extends FunctionNode implements ISelection {

    final AggregateFunction function;
    final FieldNode field;
    final FieldNode asField;
    private final boolean asFieldDefaulted;

    /**
     * The alias field used for wildcards. If no wildcard alias is given by the caller, this is the same as the
     * given 'as' field.
     */
    private final FieldNode wcAsField;
    private final FunctionNode evalFunc;


    private static final DfsSplFormatter formatter = new DfsSplFormatter();

    public AggregateNode(AggregateFunction function, FieldNode field, FieldNode asField, FieldNode wcAsField,
                         FunctionNode evalFunc) {
        super("aggregate");
        this.function = function;
        this.field = field;
        this.evalFunc = evalFunc;
        if (asField != null) {
            this.asField = asField;
            if (evalFunc != null) {
                // If there is an eval function, then the asField shouldn't be generated from the field-node.
                asFieldDefaulted = asField.equals(getDefaultAsField());
            } else {
                // Without an eval function, a quoted alias like 'count(a)' is parsed back so it
                // still counts as defaulted.
                asFieldDefaulted = isAsFieldDefaulted();
            }
        } else {
            // No alias given, so the alias is derived from function and field (or eval function)
            // and marked as defaulted.
            this.asField = getDefaultAsField();
            asFieldDefaulted = true;
        }
        if (wcAsField != null) {
            this.wcAsField = wcAsField;
        } else {
            // wcAsField should be the same as the asField unless it is explicitly specified otherwise by caller.
            this.wcAsField = this.asField;
        }
    }

    /**
     * Returns True if the 'asField' is the same as the default asField which depends on the function and field attributes.
     */
    private boolean isAsFieldDefaulted() {
        FieldNode targetDefaultAsField = getDefaultAsField();
        String inputAsFieldName = (String) asField.accept(formatter);
        FieldNode derivedDefaultAsField = null;

        // A quoted name such as 'count(a)' is split back into function and field, and the default asField name is
        // rebuilt from them to see if it matches the default.
        if (inputAsFieldName.endsWith(")'")) {
            int fieldNameIdx = inputAsFieldName.indexOf("(");
            if (fieldNameIdx > 0) {
                String functionCandidate = inputAsFieldName.substring(1, fieldNameIdx);
                if (function.toString().equals(functionCandidate)) {
                    // Drops the "(" and the trailing ")'" to recover the field name, e.g.
                    // "'count(a)'" gives "a".
                    String fieldNameCandidate = inputAsFieldName.substring(fieldNameIdx + 1, inputAsFieldName.length() - 2);
                    derivedDefaultAsField = createDefaultAsField(function, new FieldNode(fieldNameCandidate));
                }
            }
            // If the function prefix did not match, derivedDefaultAsField stays null and this
            // returns false.
            return targetDefaultAsField.equals(derivedDefaultAsField);
        }
        return targetDefaultAsField.equals(asField);
    }

    public AggregateNode(AggregateFunction function, FieldNode field) {
        this(function, field, null, null, null);
    }

    public AggregateNode(AggregateFunction function, FieldNode field, String asName) {
        this(function, field, (asName != null ? new FieldNode(asName) : null), null, null);
    }

    private AggregateNode(AggregateFunction function, FieldNode field, String asName, String wcAsName) {
        // Unlike the other constructors, wcAsName is always wrapped, even when it is null.
        this(function, field, (asName != null ? new FieldNode(asName) : null), new FieldNode(wcAsName), null);
    }

    public AggregateNode(AggregateFunction function, String fieldName, String asName) {
        this(function, new FieldNode(fieldName), asName);
    }

    public AggregateNode(AggregateFunction function, String fieldName, String asName, String wcAsName) {
        this(function, new FieldNode(fieldName), asName, wcAsName);
    }

    public AggregateNode(AggregateFunction function, FunctionNode evalFunc, String asName) {
        this(function, null, new FieldNode(asName), null, evalFunc);
    }

    public AggregateNode(AggregateFunction function, String fieldName) {
        this(function, new FieldNode(fieldName));
    }

    public static FieldNode createDefaultAsField(AggregateFunction function, FieldNode field) {
        String fieldName = "";
        if (field != null) fieldName = (String) field.accept(formatter);
        // In what follows, we would create a fieldNode object that contains the default asField name for a given function and
        // inputfield.
        String asFieldName;
        // An empty or null field yields just the function name, e.g. "count"; otherwise e.g.
        // "avg(A)".
        if (fieldName.isEmpty()) {
            // E.g. count has no field by default.
            asFieldName = String.format("%1$s", function.toString());
        } else {
            asFieldName = String.format("%1$s(%2$s)", function.toString(), fieldName);
        }

        return new FieldNode(asFieldName);
    }

    public static FieldNode createDefaultAsField(AggregateFunction function, FunctionNode evalFunc) {
        // The eval function is rendered through the formatter, so the name follows its SPL form,
        // e.g. "sum(<eval text>)".
        String asFieldName = String.format("%1$s(%2$s)", function.toString(), evalFunc.accept(formatter));
        return new FieldNode(asFieldName);
    }

    public static String createDefaultName(AggregateFunction function, FieldNode field) {
        return createDefaultAsField(function, field).getFieldName();
    }

    public static String createDefaultName(AggregateFunction function, FunctionNode evalFunc) {
        return createDefaultAsField(function, evalFunc).getFieldName();
    }

    public FieldNode getDefaultAsField() {
        if (this.evalFunc != null) return createDefaultAsField(function, evalFunc);
        else return createDefaultAsField(function, this.field);
    }

    public String getDefaultName() {
        // If the asField was explicitly specified, this method should return the same name as was specified.
        FieldNode defaultField = asFieldDefaulted ? this.asField : getDefaultAsField();
        return defaultField.getFieldName();
    }

    public AggregateFunction getFunction() {
        return function;
    }

    public FieldNode getField() {
        return field;
    }

    /**
     * Returns a Field node that contains the explicitly specified as name if any or the default as name.
     * Please note that default as name depends on the function and input field e.g avg(A)' whereas the explicitly
     * specified as name is just the name of the field. Use this to retrieve the as name an aggregate should output
     * data in.
     */
    public FieldNode getAsField() {
        return asField;
    }

    public FieldNode getWcAsField() {
        return this.wcAsField;
    }

    /**
     * Directly returns the name string of the as field.  This is equivalent to 'getAsField().getFieldName()'.
     */
    public String getAsName() {
        return this.asField.getFieldName();
    }

    public String getWcAsName() {
        return this.wcAsField.getFieldName();
    }

    public FunctionNode getEvalFunc() {
        return this.evalFunc;
    }

    public TypeNode getTypeNode() {
        return this;
    }

    @NotNull
    public FieldNode getOutputField() {
        return asField;
    }

    public boolean hasDefaultAsName() {
        return this.asFieldDefaulted;
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        T result;
        // DFS-specific visitors get the overload for this node type; other visitors fall back to
        // the generic visit.
        if (visitor instanceof DfsNodeVisitor) {
            result = ((DfsNodeVisitor<T>) visitor).visit(this);
        } else {
            result = visitor.visit(this);
        }
        return result;
    }
}
