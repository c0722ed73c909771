/*
 * Holds per-thread settings in which each field may be null and null means unset. The profile
 * extension builds a new settings value by laying a profile's non-null values over the current
 * ones, and never changes the receiver. A small string helper turns a reasoning-effort value into
 * a display label.
 */
package com.openai.codexremote

/**
 * Each field defaults to null, so ThreadSettings() sets nothing, and the profile merge reads null
 * as "leave the other side's value".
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

/**
 * Applies a profile: its settings replace these wherever the profile sets them, and profile
 * becomes the profile's id.
 */
fun ThreadSettings.withProfile(profile: ConfigProfileOption): ThreadSettings {
    /**
     * Each field below takes the preset value when it is non-null, so a profile can set a field
     * but can never clear one back to null. For example, if the preset model is null and the
     * current model is "a", the result keeps "a". The preset's own profile field is ignored.
     */
    val preset = profile.settings
    /**
     * An empty webSearchAllowedDomains list in the preset is not null, so it replaces the current
     * list.
     */
    return copy(
        model = preset.model ?: model,
        modelProvider = preset.modelProvider ?: modelProvider,
        reviewModel = preset.reviewModel ?: reviewModel,
        profile = profile.id,
        reasoningEffort = preset.reasoningEffort ?: reasoningEffort,
        reasoningSummary = preset.reasoningSummary ?: reasoningSummary,
        verbosity = preset.verbosity ?: verbosity,
        webSearch = preset.webSearch ?: webSearch,
        webSearchContextSize = preset.webSearchContextSize ?: webSearchContextSize,
        webSearchAllowedDomains = preset.webSearchAllowedDomains ?: webSearchAllowedDomains,
        viewImage = preset.viewImage ?: viewImage,
        baseInstructions = preset.baseInstructions ?: baseInstructions,
        developerInstructions = preset.developerInstructions ?: developerInstructions,
        approvalPolicy = preset.approvalPolicy ?: approvalPolicy,
        approvalsReviewer = preset.approvalsReviewer ?: approvalsReviewer,
        sandboxMode = preset.sandboxMode ?: sandboxMode,
        networkAccess = preset.networkAccess ?: networkAccess,
        serviceTier = preset.serviceTier ?: serviceTier,
        personality = preset.personality ?: personality,
        memoryMode = preset.memoryMode ?: memoryMode,
        collaborationMode = preset.collaborationMode ?: collaborationMode,
    )
}

/**
 * Short label of a reasoning effort: "xhigh" reads "Extra high", others are capitalised ("low"
 * reads "Low").
 */
fun String.intelligenceShortLabel(): String =
    if (this == "xhigh") "Extra high" else replaceFirstChar { it.uppercase() }
