/*
 * Puts later updatedAt values first; equal timestamps compare as zero (a tie).
 */
package com.openai.codexremote

class StartReviewUpdatedAtComparator : Comparator<ThreadSummary> {
    override fun compare(a: ThreadSummary, b: ThreadSummary): Int = compareValues(b.updatedAt, a.updatedAt)
}
