/*
 * Bundles a suggestion's id, title, detail and kind with an optional attachment, file entry or
 * slash command, each null by default.
 */
package com.openai.codexremote

internal data class ComposerSuggestion(
    val id: String,
    val title: String,
    val detail: String,
    val kind: ComposerSuggestionKind,
    val attachment: PromptAttachment? = null,
    val fileEntry: ProjectFileEntry? = null,
    val slashCommand: ComposerSlashCommand? = null,
)
