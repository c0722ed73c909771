package com.openai.codexremote

class RollbackThreadUpdatedAtComparator : Comparator<ThreadSummary> {
    /**
     * Arguments are swapped, so later updatedAt sorts first.
     */
    override fun compare(a: ThreadSummary, b: ThreadSummary): Int = compareValues(b.updatedAt, a.updatedAt)
}
