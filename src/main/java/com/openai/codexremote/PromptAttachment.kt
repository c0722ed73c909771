/*
 * Prompt attachment with a required type and label; url, path, base64 data and file fields default
 * to null.
 */
package com.openai.codexremote

data class PromptAttachment(
    val type: String,
    val label: String,
    val url: String? = null,
    val path: String? = null,
    val name: String? = null,
    val dataBase64: String? = null,
    val mimeType: String? = null,
    val fileName: String? = null,
)
