/*
 * Holds one thread's summary: id, title, working directory and status are required, while
 * timestamps, model settings, goal, token usage, git details and diff stats are optional.
 */
package com.openai.codexremote

/**
 * Omitted fields default to 0L for updatedAt, false for archived and null for the rest.
 */
data class ThreadSummary(
    val id: String,
    val title: String,
    val cwd: String,
    val status: String,
    val updatedAt: Long = 0L,
    val createdAt: Long? = null,
    val projectId: String? = null,
    val model: String? = null,
    val reasoningEffort: String? = null,
    val memoryMode: String? = null,
    val activeTurnId: String? = null,
    val goal: ThreadGoal? = null,
    val tokenUsage: TokenUsage? = null,
    val gitBranch: String? = null,
    val gitSha: String? = null,
    val gitOriginUrl: String? = null,
    val diffStats: DiffStats? = null,
    val archived: Boolean = false
) {
    // The project the thread belongs to, or its working directory when it has none.
    val workspaceId: String
        get() = projectId ?: cwd
}
