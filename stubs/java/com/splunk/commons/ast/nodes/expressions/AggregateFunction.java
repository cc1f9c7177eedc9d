// Replacement for the missing AST library (com.splunk.commons), written from its callers in src/main/java: stats functions; toString() is the lower-case query name (perc/exactperc/upperperc for the _X forms).
package com.splunk.commons.ast.nodes.expressions;

public enum AggregateFunction {
	ALL, DEFAULT, AVG, COUNT, DC, DISTINCT_COUNT, EARLIEST, EARLIEST_TIME, ESTDC, ESTDC_ERROR, EXACTPERC_X, FIRST, LAST,
	LATEST, LATEST_TIME, LIST, MAX, MEAN, MEDIAN, MIN, MODE, PERC_X, RANGE, RATE, SPARKLINE, STDEV, STDEVP, SUM, SUMSQ,
	UPPERPERC_X, VALUES, VAR, VARP;

	/** The functions that ALL/DEFAULT expand to. */
	public static final AggregateFunction[] ALL_AGGFUNCTIONS = { AVG, COUNT, DC, DISTINCT_COUNT, EARLIEST, EARLIEST_TIME,
			ESTDC, ESTDC_ERROR, FIRST, LAST, LATEST, LATEST_TIME, LIST, MAX, MEAN, MEDIAN, MIN, MODE, RANGE, STDEV, STDEVP,
			SUM, SUMSQ, VALUES, VAR, VARP };

	@Override
	public String toString() {
		String n = name().toLowerCase();
		return n.endsWith("_x") ? n.substring(0, n.length() - 2) : n;
	}

	/** Inverse of toString(), case-insensitive; null for an unknown name. */
	public static AggregateFunction fromString(String name) {
		for (AggregateFunction f : values()) if (f.toString().equalsIgnoreCase(name)) return f;
		return null;
	}
}
