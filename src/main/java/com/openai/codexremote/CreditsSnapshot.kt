/*
 * Holds two nullable credit flags and a nullable balance string, all null by default.
 */
package com.openai.codexremote

data class CreditsSnapshot(
    val hasCredits: Boolean? = null,
    val unlimited: Boolean? = null,
    val balance: String? = null,
)
