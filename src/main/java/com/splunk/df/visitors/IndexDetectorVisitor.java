/*
 * Walks a search command tree and works out which indexes a query reads and over what time spans.
 * Comparisons on index, earliest, latest and _time become small marker objects. Each function node
 * folds its arguments' markers and nested containers into one DateIndexContainer holding per-index
 * counts and a single time range, and each search command with a predicate appends its container
 * to a shared vector. getIndexSpecifierVector then builds one IndexSpecifier per index, filling
 * missing bounds from the global range, summing counts and merging overlapping intervals.
 * Traversal must finish before that first call, because the result is cached.
 */
package com.splunk.df.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.IPredicate;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.SearchCommand;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.Operator;
import com.splunk.commons.ast.nodes.expressions.StringNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.ast.nodes.search.SearchComparisonNode;
import com.splunk.commons.ast.nodes.search.SearchFunctionNode;
import com.splunk.commons.ast.nodes.search.SearchNode;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.df.util.TimeParser;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class IndexDetectorVisitor extends NodeVisitor<Object> {

	public static final String LATEST = "latest";
	public static final String EARLIEST = "earliest";
	/**
	 * Fallback bounds for containers that lack their own earliest or latest; globalNow is the
	 * reference instant passed to TimeParser for every time value in the query.
	 */
	private Date globalEarliest;
	private Date globalLatest;
	private Date globalNow;

	public static enum IndexType {
		EVENTS
	};

	/**
	 * One container per search command predicate that yielded index or time data; it is filled
	 * during traversal and read only by getIndexSpecifierVector.
	 */
	private Vector<DateIndexContainer> dateIndexContainerVector = new Vector<DateIndexContainer>();
	private Map<String, IndexSpecifier> indexSpecifierMap = new HashMap<String, IndexSpecifier>();
	/**
	 * Set once the specifier map is built; after that, getIndexSpecifierVector returns the map as
	 * it is and ignores containers added later.
	 */
	private boolean isIntervalsMerged = false;

	public Map<String, IndexSpecifier> getIndexSpecifierVector() {
		if (dateIndexContainerVector == null)
			return null;
		if (isIntervalsMerged && indexSpecifierMap != null)
			return indexSpecifierMap;

		assert (globalEarliest != null && globalLatest != null);
		// Each index entry gets its container's range, with any missing end taken from the global
		// bounds; an index seen in several containers gains one interval per container and a
		// summed count, e.g. a:1 in two containers gives count 2 and two intervals.
		for (DateIndexContainer container : dateIndexContainerVector) {
			Map<String, Integer> map = container.getMap();
			for (Map.Entry<String, Integer> entry : map.entrySet()) {
				Date earliest = (container.getEarliest() == null) ? globalEarliest
						: container.getEarliest();
				Date latest = (container.getLatest() == null) ? globalLatest
						: container.getLatest();
				if (!indexSpecifierMap.containsKey(entry.getKey())) {
					IndexSpecifier newObj = new IndexSpecifier(entry.getKey(),
							entry.getValue(), earliest, latest);
					indexSpecifierMap.put(entry.getKey(), newObj);
				} else {
					IndexSpecifier obj = indexSpecifierMap.get(entry.getKey());
					obj.addInterval(earliest, latest);
					obj.addCount(entry.getValue());
				}
			}
		}

		// Merging waits until every container is folded in, so overlaps between intervals from
		// different commands also collapse.
		for (Map.Entry<String, IndexSpecifier> entry : indexSpecifierMap.entrySet()) {
			IndexSpecifier indexSpecifier = entry.getValue();
			indexSpecifier.replaceMergedIntervals();
		}
		isIntervalsMerged = true;
		return indexSpecifierMap;
	}

	public IndexDetectorVisitor(Date earliest, Date latest) {
		globalEarliest = earliest;
		globalLatest = latest;
		globalNow = new Date();
	}

	public IndexDetectorVisitor() {
		// Without explicit bounds, the range runs from one millisecond after the epoch to the
		// moment of construction.
		globalEarliest = new Date(1);
		globalLatest = new Date();
		globalNow = new Date();
	}

	/**
	 * Per-index result: the name, the total number of index comparisons, and the time intervals it
	 * is read over, which replaceMergedIntervals sorts and merges.
	 */
	public static class IndexSpecifier {
		LinkedList<Interval> intervals;
		String indexName;
		@SuppressWarnings("unused")
		IndexType indexType;
		Integer count;

		public class Interval implements Comparable<Interval> {

			Date earliest;
			Date latest;

			public Interval(Date earliest, Date latest) {
				this.earliest = earliest;
				this.latest = latest;
			}

			// orders intervals by earliest, then by latest
			@Override
			public int compareTo(Interval other) {
				// An interval whose earliest is null sorts before the other.
				if (this.earliest == null)
					return -1;
				if (other.earliest == null)
					return 1;
				if (this.earliest.getTime() < other.earliest.getTime())
					return -1;
				else if (this.earliest.getTime() > other.earliest.getTime())
					return 1;
				else if (this.earliest.getTime() == other.earliest.getTime()) {
					// same start: the one ending first comes first
					if (this.latest.getTime() < other.latest.getTime())
						return -1;
					return 1;
				}
				return 1;
			}
		}

		boolean isIntervalsMerged = false;

		public IndexSpecifier(String index, Integer count, Date earliest,
				Date latest) {
			this.indexType = IndexType.EVENTS;
			this.indexName = index;
			this.count = count;
			// Starts the list with the first interval, using an instance initializer of an
			// anonymous LinkedList subclass.
			this.intervals = new LinkedList<Interval>() {
				{
					add(new Interval(earliest, latest));
				}
			};
		}

		public void addInterval(Date earliest, Date latest) {
			intervals.add(new Interval(earliest, latest));
		}

		// increment access count
		public void addCount(Integer increment) {
			this.count += increment;
		}

		// sorts the intervals and merges the overlapping ones
		private void replaceMergedIntervals() {

			Collections.sort(this.intervals);

			LinkedList<Interval> mergedlist = new LinkedList<Interval>();
			// Each pass takes the head and peeks at the next; on overlap the merged interval goes
			// back as the new head so it can absorb further intervals. E.g. sorted
			// [1,5],[3,8],[10,12]: [1,5] and [3,8] become [1,8], which stops at [10,12] since 8 <
			// 10, giving [1,8],[10,12].
			while (intervals.size() != 0) {
				Interval temp = intervals.poll();
				Interval top = intervals.peek();

				// since all the intervals are sorted by earliest.time(we
				// assume that latest.time much likely is a higher number than
				// earliest.time for each interval), we can safely consider that
				// if temp.latest <
				// top.earliest, no intersection exists between both the
				// intervals. If the previous condition fails, intersection
				// exits.
				if (top != null && temp.latest.getTime() >= top.earliest.getTime()) {
					Interval newtemp;
					// if temp.latest.getTime() is greater than top.latest.getTime(), temp
					// interval will comprise the entire interval
					if (temp.latest.getTime() > top.latest.getTime()) {
						newtemp = temp;
					} else {
						newtemp = new Interval(temp.earliest, top.latest);
					}
					// Drops the absorbed interval before putting the merged one back at the front.
					intervals.poll();
					intervals.addFirst(newtemp);
				} else {
					mergedlist.add(temp);
				}
			}
			this.intervals = mergedlist;
			this.isIntervalsMerged = true;
		}

	}

	HashSet<String> index = new HashSet<String>();

	public static class Index {
		String name;

		public Index(String name) {
			this.name = name;
		}

		public String get() {
			return name;
		}
	}

	/**
	 * Parses a time string against the given now through TimeParser; Latest below does the same
	 * for an upper bound.
	 */
	public static class Earliest {
		Date date;

		public Earliest(String value, Date now) {
			this.date = new TimeParser(value, now).getTime();
		}

		public Date get() {
			return date;
		}
	}

	public static class Latest {
		Date date;

		public Latest(String value, Date now) {
			this.date = new TimeParser(value, now).getTime();
		}

		public Date get() {
			return date;
		}
	}

	// Container for Index Tuple
	public static class DateIndexContainer {

		Map<String, Integer> map;
		Date earliest;
		Date latest;

		public DateIndexContainer() {
			map = new HashMap<String, Integer>();
		}

		public void add(String key) {
			add(key, 1);
		}

		/**
		 * Adds count to the key's running total, starting the total at count when the key is
		 * absent.
		 */
		public void add(String key, int count) {
			if (map.containsKey(key))
				map.put(key, map.get(key) + count);
			else
				map.put(key, count);
		}

		/**
		 * Keeps the smallest date seen; a null date is ignored unless no earliest is set yet, in
		 * which case the field stays null.
		 */
		public void addEarliest(Date date) {
			if (this.earliest == null)
				this.earliest = date;
			if (date != null && date.getTime() < this.earliest.getTime())
				this.earliest = date;
		}

		/**
		 * Keeps the largest date seen, with the same null handling as addEarliest.
		 */
		public void addLatest(Date date) {
			if (this.latest == null)
				this.latest = date;
			if (date != null && date.getTime() > this.latest.getTime())
				this.latest = date;
		}

		public Date getEarliest() {
			return this.earliest;
		}

		/**
		 * Private, yet still reachable from the enclosing visitor, which reads it in
		 * getIndexSpecifierVector.
		 */
		private Date getLatest() {
			return this.latest;
		}

		private Map<String, Integer> getMap() {
			return this.map;
		}

		/**
		 * Widens this range to cover the other's and adds the other's index counts, so nested
		 * function results fold into their parent.
		 */
		public void merge(DateIndexContainer other) {

			// Date merges
			addEarliest(other.getEarliest());
			addLatest(other.getLatest());

			// Map merges
			Map<String, Integer> otherMap = other.getMap();

			for (Map.Entry<String, Integer> entry : otherMap.entrySet()) {
				add(entry.getKey(), entry.getValue());
			}
		}
	}

	@Override
	public Object visit(Node node) {
		// Nodes handled here yield null, which the function visitor skips.
		return null;
	}

	@Override
	public CommandNode visit(CommandNode node) {
		// Recurses into each source command; nothing is collected here, because search commands
		// record their own results in the vector.
		for (CommandNode sourceNode : node.getSources()) {
			sourceNode.accept(this);
		}

		return null;
	}

	/**
	 * Only a container result is stored, so a bare marker returned directly by a top-level
	 * comparison is not recorded.
	 */
	public Object visit(SearchCommand node) {
		// A command with no predicate, generating or not, is skipped.
		IPredicate predicate = node.getPredicate();
		if (predicate == null) {
			return null;
		}
		Object obj = predicate.getNode().accept(this);

		if (obj instanceof DateIndexContainer) {
			dateIndexContainerVector.add((DateIndexContainer) obj);
		}

		return null;
	}

	public Object visit(SearchFunctionNode node) {

		List<SearchNode> arguments = node.getArguments();
		DateIndexContainer dateIndexContainer = new DateIndexContainer();
		// Tracks whether any argument gave index or time data, so a function with none returns
		// null and is left out of the vector.
		boolean dataindexpresent = false;

		for (int i = 0; i < arguments.size(); i++) {

			Object obj = arguments.get(i).accept(this);

			if (obj instanceof DateIndexContainer) {
				dateIndexContainer.merge((DateIndexContainer) obj);
				dataindexpresent = true;
			} else if (obj instanceof Index) {
				Index indexValue = (Index) obj;
				dateIndexContainer.add(indexValue.get());
				dataindexpresent = true;
			} else if (obj instanceof Earliest) {
				Earliest earliest = (Earliest) obj;
				dateIndexContainer.addEarliest(earliest.get());
				dataindexpresent = true;
			} else if (obj instanceof Latest) {
				Latest latest = (Latest) obj;
				dateIndexContainer.addLatest(latest.get());
				dataindexpresent = true;
			}
		}

		if (dataindexpresent) {
			return dateIndexContainer;
		} else {
			return null;
		}
	}

	public Object visit(SearchComparisonNode node) {

		FieldNode lhs = node.getLhs();
		TypeNode rhs = node.getRhs();
		Operator operator = node.getOperator();
		String fieldName = lhs.getFieldName();
		Object returnObject = null;

		// Only these four field names yield markers; any other field or an unmatched operator
		// returns null, and the right-hand side is always read as a StringNode.
		switch (fieldName) {
			case "_time":
				// On _time, < or <= sets an upper bound and > or >= sets a lower one, each parsed
				// relative to globalNow.
				switch (operator) {
				case LESS_THAN:
				case LESS_THAN_OR_EQUAL:
					returnObject = new Latest(((StringNode) rhs).getValue(),
							globalNow);
					break;

				case GREATER_THAN:
				case GREATER_THAN_OR_EQUAL:
					returnObject = new Earliest(((StringNode) rhs).getValue(),
							globalNow);
					break;

				}

				break;

			case "index":
				if (operator == Operator.EQUAL)
					returnObject = new Index(((StringNode) rhs).getValue());
				break;
			case "earliest":
				if (operator == Operator.EQUAL)
					returnObject = new Earliest(((StringNode) rhs).getValue(),
							globalNow);
				break;
			case "latest":
				if (operator == Operator.EQUAL)
					returnObject = new Latest(((StringNode) rhs).getValue(),
							globalNow);
				break;
		}

		return returnObject;
	}
}
