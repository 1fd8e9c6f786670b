/*
 * Static helpers for arrays; the private constructor throws, so no instance can be created.
 */
package com.seldetor.trace.utils;

public class ArrayUtils {

	private ArrayUtils() {
		throw new AssertionError();
	}

	public static <V> boolean isEmpty(V[] array) {
		return array == null || array.length == 0;
	}

}
