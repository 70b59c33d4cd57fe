/*
 * Null-tolerant equality, so callers can compare values that may be unset without checking for
 * null first.
 */
package com.prilezo.spanish.audio;

final class EqualityUtils {

    private EqualityUtils() {
    }

    /**
     * equals that takes nulls: two nulls are equal, a null and a non-null are not.
     */
    static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
