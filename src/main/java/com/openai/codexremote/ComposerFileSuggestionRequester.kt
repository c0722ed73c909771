/*
 * Wraps the composer's file-suggestion request as a one-argument function, binding UI state and
 * both project-file callbacks to each query.
 */
package com.openai.codexremote

internal class ComposerFileSuggestionRequester(
    private val state: UiState,
    private val onListProjectFiles: (String) -> Unit,
    private val onOpenProjectFiles: (String) -> Unit,
) : Function1<String, Unit> {
    override fun invoke(query: String) {
        requestComposerFileSuggestions(state, onListProjectFiles, onOpenProjectFiles, query)
    }

}
