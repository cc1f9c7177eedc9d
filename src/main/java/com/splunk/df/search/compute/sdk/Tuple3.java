/*
 * Holds three values, any of which may be null, that compare and hash by value, so equal triples
 * can serve as keys in hash maps and sets.
 */
package com.splunk.df.search.compute.sdk;

import java.io.Serializable;
import java.util.Objects;

/**
 * Immutable triple with value equality; any element may be null.
 */
public class Tuple3<A, B, C> implements Serializable {
	private static final long serialVersionUID = 1L;
	private final A first;
	private final B second;
	private final C third;

	public Tuple3(A first, B second, C third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}

	public A first() {
		return first;
	}

	public B second() {
		return second;
	}

	public C third() {
		return third;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Tuple3)) {
			return false;
		}
		Tuple3<?, ?, ?> t = (Tuple3<?, ?, ?>) o;
		// Equal only to another Tuple3, whatever its type arguments, whose three elements all
		// match by Objects.equals, so two nulls in the same position count as equal.
		return Objects.equals(first, t.first) && Objects.equals(second, t.second) && Objects.equals(third, t.third);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second, third);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ", " + third + ")";
	}
}
