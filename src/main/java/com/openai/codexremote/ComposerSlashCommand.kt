/*
 * Lists nine composer slash commands, one constant each, carrying no data.
 */
package com.openai.codexremote

enum class ComposerSlashCommand {
    CodeReview,
    Compact,
    Fast,
    Fork,
    Files,
    Mcp,
    Memories,
    Model,
    PlanMode,
}
