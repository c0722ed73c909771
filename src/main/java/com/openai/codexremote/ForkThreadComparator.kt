/*
 * Sorts thread summaries with later updatedAt values before earlier ones; equal timestamps compare
 * as zero.
 */
package com.openai.codexremote

class ForkThreadComparator : Comparator<ThreadSummary> {
    override fun compare(a: ThreadSummary, b: ThreadSummary): Int = compareValues(b.updatedAt, a.updatedAt)
}
