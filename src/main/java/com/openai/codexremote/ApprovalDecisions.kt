/*
 * Sorts approval decision strings by case-insensitive substring matches into approve,
 * session-scoped and deny kinds. The three checks are independent, so one string can match
 * several; for example, "acceptForSession" counts as both approve and session.
 */
package com.openai.codexremote

fun isApprovalApproveDecision(decision: String): Boolean =
    decision.contains("approve", ignoreCase = true) ||
        decision.contains("accept", ignoreCase = true) ||
        decision.contains("apply", ignoreCase = true)

fun isApprovalSessionDecision(decision: String): Boolean =
    decision.contains("session", ignoreCase = true)

fun isApprovalDenyDecision(decision: String): Boolean =
    decision.contains("deny", ignoreCase = true) ||
        decision.contains("decline", ignoreCase = true) ||
        decision.contains("abort", ignoreCase = true) ||
        decision.contains("cancel", ignoreCase = true)
