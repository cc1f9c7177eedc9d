/*
 * Walks a command pipeline from a command back through its sources and rejects expressions this
 * search cannot run. Where and head predicates, eval assignments and nested function arguments are
 * descended, and each function name is looked up in a fixed table built once per instance. An
 * unknown name, or an eval assignment whose target is a field template, ends the walk with an
 * UnsupportedOperationException; otherwise every visit returns null.
 */
package com.splunk.df.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.EvalCommand;
import com.splunk.commons.ast.nodes.commands.HeadCommand;
import com.splunk.commons.ast.nodes.commands.WhereCommand;
import com.splunk.commons.ast.nodes.expressions.AssignmentNode;
import com.splunk.commons.ast.nodes.expressions.ComparisonNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.FieldTemplateNode;
import com.splunk.commons.ast.nodes.expressions.FunctionNode;
import com.splunk.commons.visitors.NodeVisitor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * FunctionValidationVisitor checks if the functions present in a commands are supported. If a
 * function is not supported, it throws an UnsupportedOperationException
 *
 */

public class FunctionValidationVisitor extends NodeVisitor<Object> {

  static final Logger logger = Logger.getLogger(FunctionValidationVisitor.class);
  /**
   * Built in the constructor; checks use only key presence, so the Boolean values play no part in
   * validation here.
   */
  private Map<String, Boolean> supportedFunction;
  public static final String CURLY_BRACKET_NOT_SUPPORTED =
      "The \"eval\" command does not support curly brackets in Data Fabric Search.";

  public FunctionValidationVisitor() {
    supportedFunction = initializeSupportedFunction();
  }

  /**
   * Node types with no more specific overload here end the walk, so nothing beneath them is
   * inspected.
   */
  @Override
  public Object visit(Node node) {
    return null;
  }

  @Override
  public Object visit(CommandNode node) {
    // A generic command has no expressions checked here; only its sources are visited.
    checkElements(node.getSources());
    return null;
  }

  public Object visit(WhereCommand node) {
    // The predicate is checked before the upstream command, so a fault in this command is reported
    // before any fault further up the pipeline.
    if (node.getPredicate() != null) {
      node.getPredicate().getNode().accept(this);
    }
    node.getSource().accept(this);
    return null;
  }

  public Object visit(HeadCommand node) {
    if (node.getPredicate() != null) {
      node.getPredicate().getNode().accept(this);
    }
    node.getSource().accept(this);
    return null;
  }

  public Object visit(EvalCommand node) {
    // Each assignment is checked before moving upstream.
    checkElements(node.getAssignments());
    node.getSource().accept(this);
    return null;
  }

  @Override
  public Object visit(FunctionNode node) {
    // Lookup is exact and case-sensitive: "len" passes but "LEN" throws, and operators are stored
    // as "AND" or "OR" in upper case.
    if (!supportedFunction.containsKey(node.getFunctionName())) {
      throw new UnsupportedOperationException(
          String.format("Function '%s' is not supported.", node.getFunctionName()));
    }
    // Arguments are visited recursively, so in len(upper(x)) both len and upper are checked.
    checkElements(node.getArguments());
    return null;
  }

  @Override
  public Object visit(FieldNode node) {
    // A qualified field also has its source expression checked.
    if (node.getSource() != null) {
      node.getSource().getNode().accept(this);
    }
    return null;
  }

  public Object visit(ComparisonNode node) {
    node.getLhs().accept(this);
    node.getRhs().accept(this);
    return null;
  }

  public Object visit(AssignmentNode node) {
    // An assignment without an expression is accepted untouched; a field template target is
    // rejected only when an expression is present.
    if (node.getExpression() != null) {
      if (node.getField() instanceof FieldTemplateNode) {
        throw new UnsupportedOperationException(CURLY_BRACKET_NOT_SUPPORTED);
      }
      node.getExpression().accept(this);
    }
    return null;
  }

  /**
   * Visits elements in list order; the first unsupported one throws and the rest are not visited,
   * and an empty list does nothing.
   */
  protected <T extends Node> Object checkElements(List<T> args) {
    for (int i = 0; i < args.size(); i++) {
      args.get(i).accept(this);
    }
    return null;
  }

  /**
   * Keys cover arithmetic, string concatenation and logical operators as well as named eval
   * functions.
   */
  private static Map<String, Boolean> initializeSupportedFunction() {
    Map<String, Boolean> supportedFunction = new HashMap<>();

    supportedFunction.put("+", true);
    supportedFunction.put("-", true);
    supportedFunction.put("*", true);
    supportedFunction.put("/", true);
    supportedFunction.put("%", true);
    supportedFunction.put(".", true);
    supportedFunction.put("AND", true);
    supportedFunction.put("OR", true);
    supportedFunction.put("XOR", true);
    supportedFunction.put("NOT", true);
    supportedFunction.put("like", true);
    supportedFunction.put("len", true);
    supportedFunction.put("lower", true);
    supportedFunction.put("ltrim", true);
    supportedFunction.put("rtrim", true);
    supportedFunction.put("substr", true);
    supportedFunction.put("trim", true);
    supportedFunction.put("upper", true);
    supportedFunction.put("urldecode", true);
    supportedFunction.put("replace", true);
    supportedFunction.put("spath", true);
    supportedFunction.put("case", true);
    supportedFunction.put("cidrmatch", true);
    supportedFunction.put("coalesce", true);
    supportedFunction.put("if", true);
    supportedFunction.put("in", true);
    supportedFunction.put("match", true);
    supportedFunction.put("nullif", true);
    supportedFunction.put("null", true);
    supportedFunction.put("searchmatch", true);
    supportedFunction.put("validate", true);
    supportedFunction.put("abs", true);
    supportedFunction.put("round", true);
    supportedFunction.put("sqrt", true);
    supportedFunction.put("floor", true);
    supportedFunction.put("ceiling", true);
    supportedFunction.put("ceil", true);
    supportedFunction.put("log", true);
    supportedFunction.put("exp", true);
    supportedFunction.put("ln", true);
    supportedFunction.put("pi", true);
    supportedFunction.put("pow", true);
    supportedFunction.put("exact", true);
    supportedFunction.put("split", true);
    supportedFunction.put("isbool", true);
    supportedFunction.put("isint", true);
    supportedFunction.put("isnotnull", true);
    supportedFunction.put("isnull", true);
    supportedFunction.put("isnum", true);
    supportedFunction.put("isstr", true);
    supportedFunction.put("typeof", true);
    supportedFunction.put("printf", true);
    supportedFunction.put("tostring", true);
    supportedFunction.put("tonumber", true);
    supportedFunction.put("random", true);
    supportedFunction.put("acos", true);
    supportedFunction.put("acosh", true);
    supportedFunction.put("asin", true);
    supportedFunction.put("asinh", true);
    supportedFunction.put("atan", true);
    supportedFunction.put("atan2", true);
    supportedFunction.put("atanh", true);
    supportedFunction.put("cos", true);
    supportedFunction.put("cosh", true);
    supportedFunction.put("hypot", true);
    supportedFunction.put("sin", true);
    supportedFunction.put("sinh", true);
    supportedFunction.put("tan", true);
    supportedFunction.put("tanh", true);

    return supportedFunction;
  }

  /**
   * Returns the same map the checks use, so a caller that changes it changes which names this
   * instance accepts.
   */
  public Map<String, Boolean> getSupportedFunction() {
    return supportedFunction;
  }

}
