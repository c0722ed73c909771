/*
 * A thread's goal with an optional status, token budget and timestamps; tokens and seconds used
 * start at zero.
 */
package com.openai.codexremote

data class ThreadGoal(
    val objective: String,
    val status: String? = null,
    val tokenBudget: Long? = null,
    val tokensUsed: Long = 0,
    val timeUsedSeconds: Long = 0,
    val createdAt: Long? = null,
    val updatedAt: Long? = null
)
