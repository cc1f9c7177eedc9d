// Replacement for the AST library's ExpressionEvaluator (stand-in written from the callers in src/main/java): evaluates
// eval, where and head expressions over a Row. Values are null (missing), String, Long, Double, Boolean or Object[]
// (multivalue); strings that look like numbers count as numbers.
package com.splunk.commons.visitors;

import com.splunk.commons.Row;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.expressions.BooleanNode;
import com.splunk.commons.ast.nodes.expressions.ComparisonNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.FunctionNode;
import com.splunk.commons.ast.nodes.expressions.NumberNode;
import com.splunk.commons.ast.nodes.expressions.StringNode;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ExpressionEvaluator implements Serializable {
	private static final long serialVersionUID = 1L;
	/** The functions of FunctionValidationVisitor's whitelist, plus mvcount/mvindex (stats eval() is not validated)
	 *  and eval, the wrapper of a stats aggregate's expression (sum(eval(x*2))). */
	private static final Set<String> FUNCTIONS = Set.of("+", "-", "*", "/", "%", ".", "AND", "OR", "XOR", "NOT", "like",
			"len", "lower", "ltrim", "rtrim", "substr", "trim", "upper", "urldecode", "replace", "spath", "case", "cidrmatch",
			"coalesce", "if", "in", "match", "nullif", "null", "searchmatch", "validate", "abs", "round", "sqrt", "floor",
			"ceiling", "ceil", "log", "exp", "ln", "pi", "pow", "exact", "split", "isbool", "isint", "isnotnull", "isnull",
			"isnum", "isstr", "typeof", "printf", "tostring", "tonumber", "random", "acos", "acosh", "asin", "asinh", "atan",
			"atan2", "atanh", "cos", "cosh", "hypot", "sin", "sinh", "tan", "tanh", "mvcount", "mvindex", "eval");
	/** Functions that give a Boolean, or null when an operand is null. */
	private static final Set<String> PREDICATES = Set.of("AND", "OR", "XOR", "NOT", "like", "match", "in", "cidrmatch");
	private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");
	private static final Pattern FORMAT = Pattern.compile("%([-+ 0#']*)(\\d*)(\\.\\d+)?([a-zA-Z%])");
	private static final Pattern JSON_INDEX = Pattern.compile("\\{(-?\\d*)\\}");
	private static final Pattern SEARCH_TERM = Pattern.compile("(?:[^\\s\"]|\"[^\"]*\")+");
	private static final Pattern SEARCH_COMPARISON = Pattern.compile("([^=!\"]+)(!=|=)(.*)");

	public ExpressionEvaluator() {}

	/** Checks once, before any row, that every function is supported; the node is then evaluated as it is. */
	public Node prepare(Node node) {
		check(node);
		return node;
	}

	/** The value of the expression; a predicate whose operands are null gives false. */
	public Object evaluate(Node node, Row row) {
		Object v = eval(node, row);
		return v == null && (node instanceof ComparisonNode
				|| node instanceof FunctionNode f && PREDICATES.contains(f.getFunctionName())) ? Boolean.FALSE : v;
	}

	/** As evaluate(node, row), but an expression that evaluates to null counts as nullIsMatch (head null=). */
	public Object evaluate(Node node, Row row, boolean nullIsMatch) {
		Object v = eval(node, row);
		return v == null ? Boolean.valueOf(nullIsMatch) : v;
	}

	private static void check(Node n) {
		if (n instanceof ComparisonNode c) {
			check(c.getLhs());
			check(c.getRhs());
		} else if (n instanceof FunctionNode f) {
			// Only the names in FUNCTIONS pass. SPL eval functions outside that set, such as now,
			// strftime or mvjoin, are rejected in this stub when the expression is prepared.
			if (!FUNCTIONS.contains(f.getFunctionName())) {
				throw new UnsupportedOperationException(String.format("Function '%s' is not supported.", f.getFunctionName()));
			}
			f.getArguments().forEach(ExpressionEvaluator::check);
		}
	}

	private Object eval(Node n, Row row) {
		if (n instanceof ComparisonNode c) {
			return compare(c.getOperator().toSplOperator(), eval(c.getLhs(), row), eval(c.getRhs(), row));
		}
		if (n instanceof FunctionNode f) return call(f.getFunctionName(), f.getArguments(), row);
		if (n instanceof FieldNode f) return field(row.get(f.getFieldName()));
		if (n instanceof StringNode s) return s.getValue();
		if (n instanceof NumberNode x) return num(x.getValue());
		if (n instanceof BooleanNode b) return b.getValue();
		return null; // NullNode
	}

	private static Object field(Object v) {
		if (v instanceof Object[] a) return a.length == 0 ? null : a;
		if (v == null || v instanceof String || v instanceof Boolean) return v;
		return v instanceof Number ? num(v) : v.toString();
	}

	private Object arg(List<? extends Node> args, int i, Row row) {
		return i < args.size() ? eval(args.get(i), row) : null;
	}

	private Object call(String name, List<? extends Node> args, Row row) {
		// Functions that evaluate their arguments lazily.
		switch (name) {
			case "AND", "OR": {
				boolean and = name.equals("AND");
				Boolean p = bool(arg(args, 0, row));
				if (p != null && p != and) return p;
				Boolean q = bool(arg(args, 1, row));
				if (q != null && q != and) return q;
				return p == null || q == null ? null : and;
			}
			case "eval":
				return arg(args, 0, row);
			case "if":
				return arg(args, Boolean.TRUE.equals(bool(arg(args, 0, row))) ? 1 : 2, row);
			case "case":
				for (int i = 0; i + 1 < args.size(); i += 2) {
					if (Boolean.TRUE.equals(bool(eval(args.get(i), row)))) return eval(args.get(i + 1), row);
				}
				return null;
			case "validate":
				for (int i = 0; i + 1 < args.size(); i += 2) {
					if (!Boolean.TRUE.equals(bool(eval(args.get(i), row)))) return eval(args.get(i + 1), row);
				}
				return null;
			case "coalesce":
				for (Node a : args) {
					Object v = eval(a, row);
					if (v != null) return v;
				}
				return null;
			case "searchmatch":
				return searchmatch(str(arg(args, 0, row)), row);
		}
		Object[] a = new Object[args.size()];
		for (int i = 0; i < a.length; i++) a[i] = eval(args.get(i), row);
		Object x = a.length > 0 ? a[0] : null, y = a.length > 1 ? a[1] : null, z = a.length > 2 ? a[2] : null;
		return switch (name) {
			case "+" -> a.length == 1 ? num(x) : plus(x, y);
			case "-" -> a.length == 1 ? arith('-', 0L, x) : arith('-', x, y);
			case "*", "/", "%" -> arith(name.charAt(0), x, y);
			case "." -> concat(a);
			case "XOR" -> bool(x) == null || bool(y) == null ? null : bool(x) ^ bool(y);
			case "NOT" -> bool(x) == null ? null : !bool(x);
			case "like" -> str(y) == null ? null : test(x, wildcard(str(y), '%', '_', 0).asMatchPredicate());
			case "match" -> {
				Pattern p = regex(str(y));
				yield p == null ? null : test(x, p.asPredicate());
			}
			case "cidrmatch" -> str(x) == null ? null : test(y, ip -> cidrmatch(str(x), ip));
			case "in" -> in(a);
			case "nullif" -> Boolean.TRUE.equals(compare("=", x, y)) ? null : x;
			case "null" -> null;
			case "len" -> str(x) == null ? null : (long) str(x).length();
			case "lower" -> str(x) == null ? null : str(x).toLowerCase(Locale.ROOT);
			case "upper" -> str(x) == null ? null : str(x).toUpperCase(Locale.ROOT);
			case "ltrim", "rtrim", "trim" -> trim(str(x), y == null ? " \t" : str(y), !name.equals("rtrim"), !name.equals("ltrim"));
			case "substr" -> substr(str(x), num(y), z == null ? Long.valueOf(Integer.MAX_VALUE) : num(z));
			case "urldecode" -> urldecode(str(x));
			case "replace" -> replace(str(x), regex(str(y)), str(z));
			case "spath" -> spath(str(x), str(y));
			case "abs" -> num(x) instanceof Long l ? (Object) Math.abs(l) : math(name, x, y);
			case "round" -> round(num(x), y == null ? Long.valueOf(0) : num(y));
			case "pi" -> Math.PI;
			case "exact" -> x;
			case "random" -> (long) ThreadLocalRandom.current().nextInt(Integer.MAX_VALUE);
			case "split" -> split(str(x), str(y));
			case "isbool" -> x instanceof Boolean;
			case "isint" -> num(x) instanceof Long;
			case "isnum" -> num(x) != null;
			case "isstr" -> x instanceof String && num(x) == null;
			case "isnull" -> x == null;
			case "isnotnull" -> x != null;
			case "typeof" -> x == null ? "Invalid" : x instanceof Boolean ? "Boolean" : x instanceof Object[] ? "Multivalue"
					: num(x) != null ? "Number" : "String";
			case "printf" -> printf(str(x), Arrays.copyOfRange(a, Math.min(1, a.length), a.length));
			case "tostring" -> tostring(x, str(y));
			case "tonumber" -> tonumber(scalar(x), num(y));
			case "mvcount" -> x == null ? null : x instanceof Object[] m ? (long) m.length : 1L;
			case "mvindex" -> mvindex(x, num(y), num(z), a.length > 2);
			case "sqrt", "floor", "ceiling", "ceil", "log", "exp", "ln", "pow", "acos", "acosh", "asin", "asinh", "atan",
					"atan2", "atanh", "cos", "cosh", "hypot", "sin", "sinh", "tan", "tanh" -> math(name, x, y);
			default -> null; // unsupported: rejected by prepare
		};
	}

	// ---- values ----

	/** A multivalue with one element counts as that element; with more it has no single value. */
	private static Object scalar(Object v) {
		return v instanceof Object[] a ? (a.length == 1 ? a[0] : null) : v;
	}

	private static Boolean bool(Object v) {
		return scalar(v) instanceof Boolean b ? b : null;
	}

	/** The number a value stands for (Long when integral, Double otherwise), or null. */
	private static Number num(Object v) {
		v = scalar(v);
		if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
		if (v instanceof Number n) return norm(n.doubleValue());
		if (v == null || v instanceof Boolean) return null;
		String s = v.toString().trim();
		if (!NUMBER.matcher(s).matches()) return null;
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return norm(Double.parseDouble(s));
		}
	}

	/** Long for integral doubles that fit exactly, null for NaN and infinities. */
	private static Number norm(double d) {
		if (Double.isNaN(d) || Double.isInfinite(d)) return null;
		return d == Math.rint(d) && Math.abs(d) < 9007199254740992.0 ? (Number) (long) d : (Number) d;
	}

	private static String str(Object v) {
		v = scalar(v);
		if (v instanceof Double d && !d.isNaN() && !d.isInfinite()) {
			return num(d) instanceof Long l ? l.toString() : BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
		}
		return v == null ? null : v.toString();
	}

	/** True when any value of x (a multivalue counts value by value) satisfies p; null for a null x. */
	private static Boolean test(Object x, Predicate<String> p) {
		if (x == null) return null;
		for (Object v : values(x)) if (v != null && p.test(str(v))) return true;
		return false;
	}

	private static Object[] values(Object v) {
		return v instanceof Object[] a ? a : new Object[] {v};
	}

	// ---- operators ----

	/** Numbers compare as numbers, anything else as case-sensitive text; a multivalue matches when any value does. */
	private static Boolean compare(String op, Object x, Object y) {
		if (x == null || y == null) return null;
		if (x instanceof Object[] || y instanceof Object[]) {
			for (Object p : values(x)) for (Object q : values(y)) if (Boolean.TRUE.equals(compare(op, p, q))) return true;
			return false;
		}
		Number p = num(x), q = num(y);
		int c = p == null || q == null ? str(x).compareTo(str(y))
				: p instanceof Long a && q instanceof Long b ? Long.compare(a, b) : Double.compare(p.doubleValue(), q.doubleValue());
		return switch (op) {
			case "=", "==" -> c == 0;
			case "!=" -> c != 0;
			case "<" -> c < 0;
			case "<=" -> c <= 0;
			case ">" -> c > 0;
			case ">=" -> c >= 0;
			default -> null;
		};
	}

	/** Numbers add; two strings concatenate. */
	private static Object plus(Object x, Object y) {
		if (num(x) != null && num(y) != null) return arith('+', x, y);
		return scalar(x) instanceof String s && scalar(y) instanceof String t ? s + t : null;
	}

	private static Object arith(char op, Object x, Object y) {
		Number p = num(x), q = num(y);
		if (p == null || q == null) return null;
		if (p instanceof Long a && q instanceof Long b && op != '/') {
			try {
				return switch (op) {
					case '+' -> Math.addExact(a, b);
					case '-' -> Math.subtractExact(a, b);
					case '*' -> Math.multiplyExact(a, b);
					default -> b == 0 ? null : (Object) (a % b);
				};
			} catch (ArithmeticException e) {
				// overflow: computed on doubles below
			}
		}
		double a = p.doubleValue(), b = q.doubleValue();
		return norm(switch (op) {
			case '+' -> a + b;
			case '-' -> a - b;
			case '*' -> a * b;
			case '/' -> a / b;
			default -> a % b;
		});
	}

	private static Object concat(Object[] a) {
		StringBuilder sb = new StringBuilder();
		for (Object v : a) {
			if (str(v) == null) return null;
			sb.append(str(v));
		}
		return sb.toString();
	}

	private static Object in(Object[] a) {
		if (a.length == 0 || a[0] == null) return null;
		for (int i = 1; i < a.length; i++) if (Boolean.TRUE.equals(compare("=", a[0], a[i]))) return true;
		return false;
	}

	// ---- text ----

	/** A pattern for a wildcard text: "many" matches any run of characters, "one" (0 for none) a single one. */
	private static Pattern wildcard(String pattern, char many, char one, int flags) {
		StringBuilder re = new StringBuilder();
		int literal = 0;
		for (int i = 0; i <= pattern.length(); i++) {
			char c = i < pattern.length() ? pattern.charAt(i) : 0;
			if (i == pattern.length() || c == many || (one != 0 && c == one)) {
				if (i > literal) re.append(Pattern.quote(pattern.substring(literal, i)));
				if (i < pattern.length()) re.append(c == many ? ".*" : ".");
				literal = i + 1;
			}
		}
		return Pattern.compile(re.toString(), flags | Pattern.DOTALL);
	}

	private static Pattern regex(String re) {
		try {
			return re == null ? null : Pattern.compile(re);
		} catch (PatternSyntaxException e) {
			return null;
		}
	}

	private static String trim(String s, String chars, boolean left, boolean right) {
		if (s == null || chars == null) return null;
		int b = 0, e = s.length();
		while (left && b < e && chars.indexOf(s.charAt(b)) >= 0) b++;
		while (right && e > b && chars.indexOf(s.charAt(e - 1)) >= 0) e--;
		return s.substring(b, e);
	}

	/** 1-based start; a negative start counts from the end. */
	private static String substr(String s, Number start, Number length) {
		if (s == null || start == null || length == null) return null;
		long n = s.length(), b = start.longValue();
		b = Math.min(n, b < 0 ? Math.max(0, n + b) : Math.max(0, b - 1));
		return s.substring((int) b, (int) Math.max(b, Math.min(n, b + length.longValue())));
	}

	private static String urldecode(String s) {
		try {
			return s == null ? null : URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** Regex replacement; "\1" in the replacement is the first group. */
	private static String replace(String s, Pattern p, String replacement) {
		if (s == null || p == null || replacement == null) return null;
		StringBuilder r = new StringBuilder();
		for (int i = 0; i < replacement.length(); i++) {
			char c = replacement.charAt(i);
			if (c == '\\' && i + 1 < replacement.length() && Character.isDigit(replacement.charAt(i + 1))) {
				r.append('$').append(replacement.charAt(++i));
			} else {
				r.append(c == '$' || c == '\\' ? "\\" + c : String.valueOf(c));
			}
		}
		try {
			return p.matcher(s).replaceAll(r.toString());
		} catch (IndexOutOfBoundsException | IllegalArgumentException e) {
			return null;
		}
	}

	private static Object split(String s, String delimiter) {
		if (s == null || delimiter == null) return null;
		return delimiter.isEmpty() ? s.split("") : s.split(Pattern.quote(delimiter), -1);
	}

	/** C-style format: %d %i %u %o %x %X %e %E %f %F %g %G %s %% with flags (' groups thousands). */
	private static String printf(String format, Object[] args) {
		if (format == null) return null;
		Matcher m = FORMAT.matcher(format);
		StringBuilder sb = new StringBuilder();
		int next = 0;
		try {
			while (m.find()) {
				char c = m.group(4).charAt(0);
				String spec = "%" + m.group(1).replace('\'', ',') + m.group(2) + (m.group(3) == null ? "" : m.group(3));
				Object v = "diuoxXeEfFgGs".indexOf(c) >= 0 && next < args.length ? args[next++] : null;
				String out = switch (c) {
					case '%' -> "%";
					case 'd', 'i', 'u', 'o', 'x', 'X' -> num(v) == null ? "" : String.format(Locale.ROOT,
							spec + (c == 'i' || c == 'u' ? 'd' : c), num(v).longValue());
					case 'e', 'E', 'f', 'F', 'g', 'G' -> num(v) == null ? "" : String.format(Locale.ROOT,
							spec + (c == 'F' ? 'f' : c), num(v).doubleValue());
					case 's' -> String.format(Locale.ROOT, spec + 's', str(v) == null ? "" : str(v));
					default -> m.group();
				};
				m.appendReplacement(sb, Matcher.quoteReplacement(out));
			}
		} catch (IllegalFormatException e) {
			return null;
		}
		return m.appendTail(sb).toString();
	}

	/** Formats "hex", "commas" and "duration" apply to numbers. */
	private static String tostring(Object x, String format) {
		Number n = num(x);
		if (format == null || n == null) return str(x);
		switch (format) {
			case "hex":
				return "0x" + Long.toHexString(n.longValue()).toUpperCase(Locale.ROOT);
			case "commas":
				return n instanceof Long ? String.format(Locale.ROOT, "%,d", n) : String.format(Locale.ROOT, "%,.2f", n.doubleValue());
			case "duration": {
				long t = n.longValue(), days = t / 86400;
				t %= 86400;
				String hms = String.format(Locale.ROOT, "%02d:%02d:%02d", t / 3600, t % 3600 / 60, t % 60);
				return days > 0 ? days + "+" + hms : hms;
			}
			default:
				return str(x);
		}
	}

	private static Number tonumber(Object v, Number base) {
		if (v == null) return null;
		if (base == null || base.longValue() == 10) return num(v);
		String s = str(v).trim();
		if (base.longValue() == 16 && s.toLowerCase(Locale.ROOT).startsWith("0x")) s = s.substring(2);
		try {
			return Long.parseLong(s, base.intValue());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	// ---- numbers ----

	private static Number math(String name, Object x, Object y) {
		Number n = num(x), m = num(y);
		if (n == null) return null;
		double p = n.doubleValue(), q = m == null ? Double.NaN : m.doubleValue();
		return norm(switch (name) {
			case "abs" -> Math.abs(p);
			case "sqrt" -> Math.sqrt(p);
			case "floor" -> Math.floor(p);
			case "ceiling", "ceil" -> Math.ceil(p);
			case "log" -> y == null ? Math.log10(p) : Math.log(p) / Math.log(q);
			case "exp" -> Math.exp(p);
			case "ln" -> Math.log(p);
			case "pow" -> Math.pow(p, q);
			case "acos" -> Math.acos(p);
			case "acosh" -> Math.log(p + Math.sqrt(p * p - 1));
			case "asin" -> Math.asin(p);
			case "asinh" -> Math.log(p + Math.sqrt(p * p + 1));
			case "atan" -> Math.atan(p);
			case "atan2" -> Math.atan2(p, q);
			case "atanh" -> 0.5 * Math.log((1 + p) / (1 - p));
			case "cos" -> Math.cos(p);
			case "cosh" -> Math.cosh(p);
			case "hypot" -> Math.hypot(p, q);
			case "sin" -> Math.sin(p);
			case "sinh" -> Math.sinh(p);
			case "tan" -> Math.tan(p);
			default -> Math.tanh(p);
		});
	}

	/** Half away from zero, to the given number of decimals. */
	private static Number round(Number x, Number digits) {
		if (x == null || digits == null) return null;
		if (x instanceof Long && digits.longValue() >= 0) return x;
		return norm(BigDecimal.valueOf(x.doubleValue()).setScale(digits.intValue(), RoundingMode.HALF_UP).doubleValue());
	}

	// ---- multivalues ----

	/** Element (or inclusive range) by 0-based index; negative indexes count from the end. */
	private static Object mvindex(Object x, Number start, Number end, boolean range) {
		if (x == null || start == null || (range && end == null)) return null;
		Object[] v = values(x);
		int n = v.length, b = (int) (start.longValue() < 0 ? start.longValue() + n : start.longValue());
		if (b < 0 || b >= n) return null;
		if (!range) return v[b];
		int e = (int) Math.min(n - 1, end.longValue() < 0 ? end.longValue() + n : end.longValue());
		if (e < b) return null;
		return e == b ? v[b] : Arrays.copyOfRange(v, b, e + 1);
	}

	// ---- other functions ----

	/** IPv4 "a.b.c.d/bits" membership. */
	private static boolean cidrmatch(String cidr, String ip) {
		int slash = cidr.indexOf('/');
		String bits = slash < 0 ? "32" : cidr.substring(slash + 1);
		long net = ipv4(slash < 0 ? cidr : cidr.substring(0, slash)), addr = ipv4(ip);
		if (net < 0 || addr < 0 || !bits.matches("\\d{1,2}") || Integer.parseInt(bits) > 32) return false;
		long mask = (0xFFFFFFFFL << (32 - Integer.parseInt(bits))) & 0xFFFFFFFFL;
		return (net & mask) == (addr & mask);
	}

	private static long ipv4(String s) {
		String[] parts = s.trim().split("\\.", -1);
		if (parts.length != 4) return -1;
		long r = 0;
		for (String p : parts) {
			if (!p.matches("\\d{1,3}") || Integer.parseInt(p) > 255) return -1;
			r = r << 8 | Integer.parseInt(p);
		}
		return r;
	}

	/** Values at a JSON path such as "a.b{1}.c" ({n} is the 1-based array element, {} all of them). */
	private static Object spath(String json, String path) {
		if (json == null || path == null) return null;
		List<Object> current = new ArrayList<>();
		try {
			current.add(new JSONTokener(json).nextValue());
		} catch (JSONException e) {
			return null;
		}
		for (String step : path.split("\\.")) {
			int brace = step.indexOf('{');
			String key = brace < 0 ? step : step.substring(0, brace);
			List<Object> next = new ArrayList<>();
			for (Object o : current) {
				if (key.isEmpty()) next.add(o);
				else if (o instanceof JSONObject j && j.has(key)) next.add(j.get(key));
			}
			for (Matcher m = JSON_INDEX.matcher(brace < 0 ? "" : step.substring(brace)); m.find(); ) {
				List<Object> elements = new ArrayList<>();
				for (Object o : next) {
					if (!(o instanceof JSONArray a)) continue;
					for (int i = 0; i < a.length(); i++) {
						if (m.group(1).isEmpty() || Integer.parseInt(m.group(1)) == i + 1
								|| Integer.parseInt(m.group(1)) == i - a.length()) elements.add(a.get(i));
					}
				}
				next = elements;
			}
			current = next;
		}
		current.removeIf(JSONObject.NULL::equals);
		if (current.isEmpty()) return null;
		return current.size() == 1 ? current.get(0).toString() : current.stream().map(Object::toString).toArray();
	}

	/**
	 * Matches the row against simple search terms, all of which must hold: field=value, field!=value (case-insensitive,
	 * with * wildcards) and free text found in _raw; NOT negates the next term.
	 */
	private static Boolean searchmatch(String search, Row row) {
		if (search == null) return null;
		boolean negate = false;
		// Unlike SPL search, OR, parentheses and < or > comparisons are not read as operators
		// here. OR and parenthesised terms are searched for as free text in _raw.
		for (Matcher m = SEARCH_TERM.matcher(search); m.find(); ) {
			String term = m.group();
			if (term.equals("AND")) continue;
			if (term.equals("NOT")) {
				negate = !negate;
				continue;
			}
			Matcher c = SEARCH_COMPARISON.matcher(term);
			boolean match;
			if (c.matches()) {
				Object v = field(row.get(c.group(1)));
				Boolean any = test(v, wildcard(c.group(3).replace("\"", ""), '*', (char) 0, Pattern.CASE_INSENSITIVE).asMatchPredicate());
				match = c.group(2).equals("=") ? Boolean.TRUE.equals(any) : Boolean.FALSE.equals(any);
			} else {
				// Free text matches as a substring anywhere in _raw, so "err" finds "error". SPL
				// search matches whole terms unless wildcards are given.
				Pattern p = wildcard("*" + term.replace("\"", "") + "*", '*', (char) 0, Pattern.CASE_INSENSITIVE);
				match = Boolean.TRUE.equals(test(field(row.get("_raw")), p.asMatchPredicate()));
			}
			if (match == negate) return false;
			negate = false;
		}
		return true;
	}
}
