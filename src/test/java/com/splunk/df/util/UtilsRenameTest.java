/*
 * Builds the from and to matchers once from a single wildcard rename, a* to b*, then renames names
 * one by one. The text matched by the wildcard carries into the new name, a leading __mv_ prefix
 * is kept, and a name that does not begin with a gives null.
 */
package com.splunk.df.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.splunk.commons.ast.matchers.TermMatcher;
import com.splunk.commons.ast.nodes.commands.RenameNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** Wildcard renames as RenameTransformer applies them: matchers built once, then one name at a time. */
public class UtilsRenameTest {

	@Test
	public void wildcardRenameRewritesMatchingNamesOnly() {
		List<TermMatcher> from = new ArrayList<>();
		List<TermMatcher> to = new ArrayList<>();
		Utils.renameArgsCheckAndTermMatcherCreation(Collections.singletonList(new RenameNode(new FieldNode("a*"), "b*")), from, to);

		assertEquals("bbc", Utils.getRenameField("abc", from.get(0), to.get(0)));
		assertEquals("__mv_bbc", Utils.getRenameField("__mv_abc", from.get(0), to.get(0)));
		assertNull(Utils.getRenameField("xabc", from.get(0), to.get(0)));
	}
}
