/*
 * Generic tree node with data, an ordered child list and a parent link; each add method sets the
 * child's parent to this node, so parent links match the child lists.
 */
package com.splunk.df.util;

import java.util.ArrayList;
import java.util.List;

public class QueryNode<T> {

	private T data = null;

	private List<QueryNode> children = new ArrayList<QueryNode>();

	private QueryNode parent = null;

	public QueryNode() {
		this.data = null;
	}

	public QueryNode(T data) {
		this.data = data;
	}

	public void addChild(QueryNode child) {
		child.setParent(this);
		this.children.add(child);
	}

	public void addChild(T data) {
		QueryNode<T> newChild = new QueryNode<T>(data);
		newChild.setParent(this);
		children.add(newChild);
	}

	/**
	 * Parents are set before the nodes are appended; the list passed in is not kept, only its
	 * elements.
	 */
	public void addChildren(List<QueryNode> children) {
		for (QueryNode t : children) {
			t.setParent(this);
		}
		this.children.addAll(children);
	}

	public T getData() {
		return this.data;
	}

	public void setData(T data) {
		this.data = data;
	}

	public void setParent(QueryNode parent) {
		this.parent = parent;
	}

	public QueryNode getParent() {
		return this.parent;
	}
}
