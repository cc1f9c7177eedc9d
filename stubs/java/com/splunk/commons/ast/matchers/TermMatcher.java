// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: a case-insensitive field-name pattern where * matches any run of characters.
package com.splunk.commons.ast.matchers;

import java.io.Serializable;
import java.util.regex.Pattern;

public class TermMatcher implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String[] parts;
	private final Pattern pattern;

	private TermMatcher(String p) {
		parts = p.split("\\*", -1);
		StringBuilder re = new StringBuilder();
		for (int i = 0; i < parts.length; i++) re.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
		pattern = Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
	}

	public static TermMatcher case_insensitive(String pattern) { return new TermMatcher(pattern); }

	/** The literal segments around the wildcards (length 1: no wildcard). */
	public String[] parts() { return parts.clone(); }

	public boolean match(String s) { return s != null && pattern.matcher(s).matches(); }
}
