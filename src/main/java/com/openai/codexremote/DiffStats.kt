/*
 * Holds added and removed counts with no path; both default to zero.
 */
package com.openai.codexremote

data class DiffStats(
    val added: Int = 0,
    val removed: Int = 0,
)
