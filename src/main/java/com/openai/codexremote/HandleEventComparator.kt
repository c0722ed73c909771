/*
 * Ranks thread summaries by descending updatedAt, because compareValues receives b before a.
 */
package com.openai.codexremote

class HandleEventComparator : Comparator<ThreadSummary> {
    override fun compare(a: ThreadSummary, b: ThreadSummary): Int = compareValues(b.updatedAt, a.updatedAt)
}
