/*
 * Plain record for one home workspace entry; project id and path are optional.
 */
package com.openai.codexremote

internal data class HomeWorkspaceItem(
    val id: String,
    val title: String,
    val detail: String,
    val projectId: String? = null,
    val path: String? = null,
)
