package com.splunk.df.search.processors;

import com.splunk.df.search.SplunkEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * dfwhere: keeps the events whose field compares true with a value, from a comparison without
 * spaces, {@code <field><op><value>} with op one of =, !=, <, <=, >, >=. Two numbers compare as
 * numbers, anything else as strings; an event without the field is dropped.
 */
public class FilterProcessor implements EventingSearchProcessor {

	private static final long serialVersionUID = 1L;

	/**
	 * The field stops at the first =, !, < or >. Two-character operators come before "<" and ">"
	 * in the alternation, so "a<=5" gives "a", "<=" and "5". The value may be empty, so "a=" keeps
	 * events whose a is "".
	 */
	private static final Pattern COMPARISON = Pattern.compile("([^=!<>]+)(=|!=|<=|>=|<|>)(.*)");

	private String name;
	private String field, op, value;

	@Override
	public void setArgs(String query) {
		Matcher m = COMPARISON.matcher(query);
		if (!m.matches())
			throw new IllegalArgumentException("dfwhere expects <field><=|!=|<|<=|>|>=><value>, got: " + query);
		field = m.group(1);
		op = m.group(2);
		value = m.group(3);
	}

	@Override
	public List<SplunkEvent> process(List<SplunkEvent> events) {
		List<SplunkEvent> kept = new ArrayList<SplunkEvent>();
		for (SplunkEvent event : events) {
			String v = event.get(field);
			// An event without the field is dropped for every operator, != included.
			if (v != null && holds(compare(v)))
				kept.add(event);
		}
		return kept;
	}

	private int compare(String v) {
		try {
			// Both sides must parse as numbers; otherwise the comparison is by String.compareTo.
			// With value "9", the event value "10kb" compares as text and is less.
			return Double.compare(Double.parseDouble(v), Double.parseDouble(value));
		} catch (NumberFormatException e) {
			return v.compareTo(value);
		}
	}

	private boolean holds(int c) {
		return switch (op) {
			case "=" -> c == 0;
			case "!=" -> c != 0;
			case "<" -> c < 0;
			case "<=" -> c <= 0;
			case ">" -> c > 0;
			// The pattern admits only ">=" here.
			default -> c >= 0;
		};
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}
}
