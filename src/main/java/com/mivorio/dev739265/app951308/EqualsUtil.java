/*
 * Compares two values that may be null without throwing, for field-by-field equality checks.
 */
package com.mivorio.dev739265.app951308;

/**
 * Null-safe field comparison.
 */
public class EqualsUtil {

    /** True when both are null or a.equals(b). Primitives arrive boxed. */
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
