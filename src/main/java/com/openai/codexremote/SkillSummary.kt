/*
 * Immutable skill record: only name is required, and every other field defaults to empty or null.
 */
package com.openai.codexremote

data class SkillSummary(
    val name: String,
    val description: String = "",
    val path: String? = null,
    val scope: String? = null,
    val enabled: Boolean? = null,
    val cwd: String? = null
)
