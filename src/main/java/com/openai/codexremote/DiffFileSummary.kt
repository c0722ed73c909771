/*
 * Pairs a file path with added and removed counts, both defaulting to zero.
 */
package com.openai.codexremote

data class DiffFileSummary(
    val path: String,
    val added: Int = 0,
    val removed: Int = 0,
)
