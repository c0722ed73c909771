package com.openai.codexremote

class UnarchiveThreadUpdatedAtComparator<T> : Comparator<T> {
    /**
     * Arguments are swapped, so later updatedAt sorts first; elements must be ThreadSummary.
     */
    override fun compare(a: T, b: T): Int = kotlin.comparisons.compareValues((b as ThreadSummary).updatedAt, (a as ThreadSummary).updatedAt)
}
