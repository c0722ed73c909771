package com.openai.codexremote

class QueuedPromptCreatedAtComparator : Comparator<QueuedPrompt> {
    // Prompts without a creation time are ordered after all timestamped ones.
    override fun compare(a: QueuedPrompt, b: QueuedPrompt): Int {
        // Zero or negative createdAt counts as missing, so missing values compare equal.
        val left = a.createdAt.takeIf { it > 0 } ?: Long.MAX_VALUE
        val right = b.createdAt.takeIf { it > 0 } ?: Long.MAX_VALUE
        return compareValues(left, right)
    }
}
