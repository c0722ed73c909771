/*
 * One limit window's used percent, length in minutes and reset time, each nullable.
 */
package com.openai.codexremote

data class RateLimitWindow(
    val usedPercent: Int? = null,
    val windowDurationMins: Int? = null,
    val resetsAt: Long? = null
)
