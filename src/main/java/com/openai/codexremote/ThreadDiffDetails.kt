/*
 * Diff data for one thread: patch text, optional stats, per-file summaries and a truncation flag.
 */
package com.openai.codexremote

data class ThreadDiffDetails(
    val threadId: String,
    val title: String,
    val cwd: String? = null,
    val patch: String = "",
    val stats: DiffStats? = null,
    val files: List<DiffFileSummary> = emptyList(),
    val truncated: Boolean = false
)
