package com.ixnora.ttsnote.common;

/**
 * Null-safe equality checks for single objects and object arrays.
 */
public class EqualityChecker {

	/**
	 * Checks if two objects are equal, treating two nulls as equal.
	 * 
	 * @param x
	 *            The first object to check the equality for.
	 * @param y
	 *            The second object to compare the equality with.
	 * @return True if the objects are equal, false otherwise.
	 */
    public synchronized static boolean check(Object x, Object y) {
		boolean result = true;
		// When x is non-null, the result follows x.equals(y), so x's equals implementation
		// decides.
		if (x != null) {
			result = x.equals(y);
		} else {
			// Two nulls count as equal.
			if (y == null) {
				return result;
			}
			// y is non-null here, so this is y.equals(null). It is false for any equals that keeps
			// the Object contract.
			result = y.equals(x);
		}
		return result;
	}

	public synchronized static boolean check(Object[] x, Object[] y) {
		boolean result = true;
		// A null array throws NullPointerException here. Arrays of different lengths are unequal
		// without comparing elements.
		if (x.length == y.length) {
			result = true;
		} else {
			result = false;
		}
		if (result) {
			for (int i = 0; i < x.length; i++) {
				Object x1 = x[i];
				Object y1 = y[i];
				if (x1 != null) {
					if (result) {
						result = x1.equals(y1);
					} else {
						result = x1.equals(y1);
					}
				} else {
					if (y1 != null) {
						if (result) {
							result = y1.equals(x1);
						} else {
							result = y1.equals(x1);
						}
					}
				}
				// Stops at the first unequal pair. Two empty arrays are equal.
				if (!result) {
					return result;
				}
			}
		}
		return result;
	}

}
