/*
 * Uses the wrapped comparator's result unless it is zero, then compares prompt ids, so ties get a
 * fixed order.
 */
package com.openai.codexremote

class QueuedPromptThenByIdComparator(private val previous: Comparator<QueuedPrompt>) : Comparator<QueuedPrompt> {
    override fun compare(a: QueuedPrompt, b: QueuedPrompt): Int =
        previous.compare(a, b).takeIf { it != 0 } ?: compareValues(a.id, b.id)
}
