package com.splunk.df.search.compute.sdk;

import java.io.Serializable;
import java.util.Objects;

/**
 * Immutable pair with value equality; either element may be null.
 */
public class Pair<A, B> implements Serializable {
	private static final long serialVersionUID = 1L;
	private final A first;
	private final B second;

	// For Kryo's field serializer (KryoTest), which creates the object before setting its fields.
	private Pair() {
		// Final fields must be assigned in every constructor, so the no-argument constructor
		// passes nulls through the main one.
		this(null, null);
	}

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public A first() {
		return first;
	}

	public B second() {
		return second;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Pair)) {
			return false;
		}
		Pair<?, ?> p = (Pair<?, ?>) o;
		// Objects.equals treats two nulls as equal, so (null, "x") equals (null, "x").
		return Objects.equals(first, p.first) && Objects.equals(second, p.second);
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, so equal pairs always hash alike.
		return Objects.hash(first, second);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
