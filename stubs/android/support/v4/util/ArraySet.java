// Stand-in for the support library's ArraySet: a plain java.util set.
package android.support.v4.util;

import java.util.HashSet;

/**
 * A HashSet here, unlike the support ArraySet, which keeps its items in arrays rather than a hash
 * table.
 */
public class ArraySet<E> extends HashSet<E> {
}
