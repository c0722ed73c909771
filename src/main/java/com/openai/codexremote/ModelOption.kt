/*
 * Describes one selectable model: ids, text, default and supported reasoning efforts, optional
 * service tiers, default flag.
 */
package com.openai.codexremote

data class ModelOption(
    val id: String,
    val displayName: String,
    val description: String,
    val defaultReasoningEffort: String?,
    val supportedReasoningEfforts: List<String>,
    val serviceTiers: List<ServiceTierOption> = emptyList(),
    val isDefault: Boolean,
)
