/*
 * Orders thread summaries by updatedAt descending, so the most recently updated come first.
 */
package com.openai.codexremote

class CreateThreadComparator : Comparator<ThreadSummary> {
    override fun compare(a: ThreadSummary, b: ThreadSummary): Int = compareValues(b.updatedAt, a.updatedAt)
}
