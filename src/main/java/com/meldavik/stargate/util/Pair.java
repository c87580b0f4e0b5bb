package com.meldavik.stargate.util;

import com.google.common.base.Objects;

/**
 * Immutable pair of two values. Pairs with equal values are equal, so a pair can key a map or a
 * cache.
 */
public final class Pair<FIRST, SECOND> {

	private final FIRST first;
	private final SECOND second;

	private Pair(FIRST first, SECOND second) {
		this.first = first;
		this.second = second;
	}

	public static <FIRST, SECOND> Pair<FIRST, SECOND> createPair(FIRST first, SECOND second) {
		return new Pair<FIRST, SECOND>(first, second);
	}

	public FIRST getFirst() {
		return first;
	}

	public SECOND getSecond() {
		return second;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Pair)) {
			return false;
		}
		Pair<?, ?> pair = (Pair<?, ?>) other;
		return Objects.equal(first, pair.first) && Objects.equal(second, pair.second);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(first, second);
	}
}
