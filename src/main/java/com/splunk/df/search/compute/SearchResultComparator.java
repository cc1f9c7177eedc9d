/*
 * Orders search results by a list of sort fields, each ascending or descending, and then by seed.
 * Both constructors reduce their input to parallel arrays of field metas and signs. compare walks
 * those arrays in order and returns the first nonzero signed comparison.
 */
package com.splunk.df.search.compute;

import com.splunk.commons.ast.nodes.IOrdering;
import com.splunk.commons.ast.nodes.expressions.SortNode;
import com.splunk.commons.ast.nodes.expressions.SortOrder;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class SearchResultComparator implements Comparator<SearchResult>, Serializable {
	private static final long serialVersionUID = 1L;
	private SearchResult.FieldMeta[] sortFields;
	private int[] sortOrders; // 1 represents ascending and -1 represents descending

	public SearchResultComparator(List<IOrdering> fields) {
		init(fields);
	}
	
	private void init(List<IOrdering> fields) {
		int len = fields.size();
		this.sortFields = new SearchResult.FieldMeta[len];
		this.sortOrders = new int[len];
		for (int i = 0; i < len; ++i) {
			IOrdering field = fields.get(i);
			String fieldName = field.getField().getFieldName();
			SortOrder sortOrder = field.getSortOrder();
			// Any order other than ASC counts as descending.
			int ordering = (sortOrder == SortOrder.ASC) ? 1: -1;
			sortFields[i] = SearchResult.FieldMeta.newFieldMeta(fieldName);
			sortOrders[i] = ordering;
		}
	}
	
	/**
	 * Applies one sort order to every field by wrapping each name in a SortNode.
	 */
	public SearchResultComparator(List<SearchResult.FieldMeta> sFields, SortOrder sortOrder) {
		List<IOrdering> fields = sFields.stream().map(ordering -> {
			return new SortNode(ordering.fieldName(), sortOrder);
		}).collect(Collectors.toList());
		init(fields);
	}
	@Override
	public int compare(SearchResult lhs, SearchResult rhs) {
		int len = this.sortFields.length;
		for (int i = 0; i < len; ++i) {
			SearchResult.FieldMeta fieldName = this.sortFields[i];
			int ordering = this.sortOrders[i];
			Object lhsVal = lhs.getFieldValue(fieldName);
			Object rhsVal = rhs.getFieldValue(fieldName);
			
			// Nulls sort below any value, so they come first when ascending and last when
			// descending. Example: descending with lhs null and rhs 5 returns -1 * -1 = 1, placing
			// lhs after rhs. Two nulls fall through to the next field.
			if (lhsVal != null || rhsVal != null) {
				if (lhsVal != null && rhsVal == null) {
					return 1 * ordering;
				} else if (lhsVal == null && rhsVal != null) {
					return -1 * ordering;
				} else if (lhsVal != null && rhsVal != null) {
					int ret = SearchResultFactory.getInstance().compareTo(lhsVal, rhsVal);
					if (ret != 0) {
						return ret * ordering;
					}
				}
			}
		}

		// The seed tie-break ignores the sort orders and is always ascending; if either seed is
		// null the results compare equal.
		Long lhsSeed = lhs.seed();
		Long rhsSeed = rhs.seed();
		if (lhsSeed != null && rhsSeed != null) {
			return lhsSeed.compareTo(rhsSeed);
		}
		
		return 0;
	}
}
