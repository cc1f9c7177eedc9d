package com.splunk.df.search.processors;

import com.splunk.df.search.SplunkEvent;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * dfeval: sets a field on every event from an assignment without spaces,
 * {@code <field>=<operand>[<op><operand>]}, where an operand is a number or a field name and op is
 * +, -, * or /. A single operand is copied as it is; a computation whose operand is missing or not a
 * number gives an empty value, so every event keeps the same fields (a chunk is one CSV header).
 */
public class EvalProcessor implements EventingSearchProcessor {

	private static final long serialVersionUID = 1L;

	/**
	 * The field is everything before the first '='. The first operand may start with '-' and runs
	 * to the next operator. So "x=-3*y" gives "-3", "*" and "y". The second operand is the whole
	 * rest, so "x=a+b+c" looks up a field named "b+c".
	 */
	private static final Pattern ASSIGNMENT = Pattern.compile("([^=]+)=(-?[^-+*/]+)(?:([-+*/])(.+))?");

	private String name;
	private String field, lhs, op, rhs;

	@Override
	public void setArgs(String query) {
		Matcher m = ASSIGNMENT.matcher(query);
		if (!m.matches())
			throw new IllegalArgumentException("dfeval expects <field>=<operand>[<+|-|*|/><operand>], got: " + query);
		field = m.group(1);
		lhs = m.group(2);
		op = m.group(3);
		rhs = m.group(4);
	}

	@Override
	public List<SplunkEvent> process(List<SplunkEvent> events) {
		for (SplunkEvent event : events) {
			// A field that is absent from the event copies as an empty value.
			event.put(field, op == null ? text(event, lhs) : compute(event));
		}
		return events;
	}

	private String compute(SplunkEvent event) {
		// Numeric literals are tried before field names, so a field whose name parses as a number
		// cannot be referenced.
		Double a = number(text(event, lhs)), b = number(text(event, rhs));
		if (a == null || b == null)
			return "";
		double v = switch (op) {
			case "+" -> a + b;
			case "-" -> a - b;
			case "*" -> a * b;
			default -> a / b;
		};
		// Division by zero gives Infinity, or NaN for 0/0. Either becomes an empty value, like a
		// missing operand.
		if (!Double.isFinite(v))
			return "";
		// Whole results print without a fraction: 6/3 gives "2", while 7/2 gives "3.5".
		return v == Math.rint(v) ? Long.toString((long) v) : Double.toString(v);
	}

	private static String text(SplunkEvent event, String operand) {
		return number(operand) != null ? operand : event.getOrDefault(operand, "");
	}

	private static Double number(String text) {
		try {
			// Double.valueOf also accepts forms such as "1e3", "NaN" and "Infinity", and it
			// ignores surrounding whitespace.
			return Double.valueOf(text);
		} catch (NumberFormatException e) {
			return null;
		}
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
