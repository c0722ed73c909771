/*
 * Two display choices, Chat and Terminal; no other values exist.
 */
package com.openai.codexremote

enum class MobileThreadView {
    Chat,
    Terminal,
}
