/*
 * Lists the five kinds a ComposerSuggestion can carry in its kind field.
 */
package com.openai.codexremote

internal enum class ComposerSuggestionKind {
    File,
    Directory,
    Plugin,
    Skill,
    Command,
}
