/*
 * Pairs a trigger character and query text with integer start and end positions.
 */
package com.openai.codexremote

internal data class ComposerTriggerQuery(
    val trigger: Char,
    val query: String,
    val start: Int,
    val end: Int,
)
