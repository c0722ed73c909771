package com.openai.codexremote

/**
 * Every field is nullable and defaults to null, so ThreadSettings() holds no values; as a data
 * class it compares by value, and copy() changes single fields.
 */
data class ThreadSettings(
    val model: String? = null,
    val modelProvider: String? = null,
    val reviewModel: String? = null,
    val profile: String? = null,
    val reasoningEffort: String? = null,
    val reasoningSummary: String? = null,
    val verbosity: String? = null,
    val webSearch: String? = null,
    val webSearchContextSize: String? = null,
    val webSearchAllowedDomains: List<String>? = null,
    val viewImage: Boolean? = null,
    val baseInstructions: String? = null,
    val developerInstructions: String? = null,
    val approvalPolicy: String? = null,
    val approvalsReviewer: String? = null,
    val sandboxMode: String? = null,
    val networkAccess: Boolean? = null,
    val serviceTier: String? = null,
    val personality: String? = null,
    val memoryMode: String? = null,
    val collaborationMode: String? = null
)
