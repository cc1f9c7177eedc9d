/*
 * Reduces a search predicate to the comparisons that bound which data is read. A comparison
 * survives only when it is flagged indexed or its field is in a fixed set of index, time and
 * server names; every other comparison and every quotable term formats to an empty string. The OR
 * and AND visits then drop empty and "()" arguments, and an OR left with nothing widens to all
 * indexes.
 */
package com.splunk.df.visitors;

import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.Operator;
import com.splunk.commons.ast.nodes.expressions.StringNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.ast.nodes.search.SearchAndNode;
import com.splunk.commons.ast.nodes.search.SearchComparisonNode;
import com.splunk.commons.ast.nodes.search.SearchModifier;
import com.splunk.commons.ast.nodes.search.SearchOrNode;
import com.splunk.commons.ast.nodes.search.SearchQuotableNode;
import com.splunk.commons.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * DFS-specific formatter which keeps only indexed and index/time related comparisons and
 * returns "index=* OR index=_*" for an OR with no remaining arguments.
 *
 */
public class EstimateFederatedSplFormatter extends DfsSplFormatter {

  /**
   * Names kept even when the comparison is not flagged indexed; the lookup is exact and
   * case-sensitive, so "Index" is not kept.
   */
  private final static Set<String> set = new HashSet<String>() {
    {
      add("index");
      add("earliest");
      add("latest");
      add("_time");
      add("splunk_server");
      add("splunk_server_group");
    }
  };

  @Override
  public String visit(SearchComparisonNode node) {
    String lhs;
    TypeNode leftNode = node.getLhs();
    if (leftNode != null) {
      FieldNode fieldNode = (FieldNode) leftNode;
      // Anything else returns "" so the enclosing AND or OR discards it; e.g. with host not
      // indexed, index=main host=a reduces to index=main.
      if (node.isIndexed() || set.contains(fieldNode.getFieldName())) {

        // try to format the fieldNode similar to on :visit(ComparisonNode)
        String retVal = fieldNode.getFieldName();
        if (StringUtils.isQuoteNeeded(retVal)) {
          if (!retVal.startsWith("'")) {
            // A name already starting with a single quote is left as is, so the quoting is not
            // doubled.
            retVal = '\'' + retVal + '\'';
          }
        }

        if (fieldNode.getSource() != null) {
          retVal =
              (String) fieldNode.getSource().getNode().accept(this) + '.' + retVal;
        }
        lhs = retVal;

      } else {
        return "";
      }
    } else {
      lhs = (String) node.getLhs().accept(this);
    }

    // quote the LHS if requested -- the string representation
    // of the field will already be quoted if needed
    lhs = applyModifier(applyQuoting(lhs, node.isLhsQuoted()),
        SearchModifier.NONE);

    // A string right side contributes its raw value; any other expression is formatted by this
    // visitor.
    String rhs = node.getRhs() instanceof StringNode
        ? ((StringNode) node.getRhs()).getValue()
        : (String) node.getRhs().accept(this);
    rhs = applyModifier(applyQuoting(rhs, node.isRhsQuoted()),
        node.getModifier());

    String op = node.getOperator().toSplOperator();
    if (node.getOperator() == Operator.EQUAL) {
      op = Operator.EQUAL.toSplOperator();
    }

    // No spaces are inserted: lhs index, op = and rhs main give index=main.
    String retValue = String.format("%1$s%2$s%3$s", lhs, op, rhs);

    return applyNegation(retValue, node.isNegated());
  }

  /**
   * Adds double quotes only when asked and the text does not already begin and end with one; a
   * lone '"' counts as quoted because its first and last character coincide.
   */
  private static String applyQuoting(String spl, boolean quote) {
    // Check for emptiness first so the character lookups below can't throw
    // StringIndexOutOfBounds exception.
    boolean isPreQuoted =
        !spl.isEmpty() && spl.charAt(0) == '"' && spl.charAt(spl.length() - 1) == '"';

    if (quote && !isPreQuoted) {
      return '"' + spl + '"'; // avoid quoting if it's already quoted
    } else {
      return spl;
    }
  }

  @Override
  public String visit(SearchQuotableNode node) {
    return "";
  }

  @Override
  public String visit(SearchOrNode node) {
    List<String> args = asSplList(node.getArguments(), true);

    List<String> newargs = new ArrayList<>();
    for (String arg : args) {
      if (!arg.isEmpty() && !arg.equals("()")) {
        newargs.add(arg);
      }
    }

    // With every branch dropped the OR keeps no bound, so it matches all indexes, including those
    // whose names start with an underscore.
    if (newargs.size() == 0) {
      return "index=* OR index=_*";
    }

    if (newargs.size() == 1) {
      return newargs.get(0);
    }

    return StringUtils.join(" OR ", newargs);
  }

  @Override
  public String visit(SearchAndNode node) {
    List<String> args = asSplList(node.getArguments(), true);

    List<String> newargs = new ArrayList<>();
    for (String arg : args) {
      if (!arg.isEmpty() && !arg.equals("()")) {
        newargs.add(arg);
      }
    }

    // Unlike the OR case an empty AND yields ""; GeneratingSearchVisitor turns a wholly empty
    // predicate into all indexes.
    if (newargs.size() == 0) {
      return "";
    }

    if (newargs.size() == 1) {
      return newargs.get(0);
    }

    return StringUtils.join(" ", newargs);
  }


}
