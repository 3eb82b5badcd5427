/*
 * Orders map entries by their Int value, largest first, by swapping the arguments to
 * compareValues; equal values compare as 0.
 */
package org.mibetec.mibetec.ui

/** Sorts entries from highest to lowest value (reverse of compareValues). */
class DescendingByValueComparator<T> : Comparator<Map.Entry<T, Int>> {
    override fun compare(a: Map.Entry<T, Int>, b: Map.Entry<T, Int>): Int =
        compareValues(b.value, a.value)
}
