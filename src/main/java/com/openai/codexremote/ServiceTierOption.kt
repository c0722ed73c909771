/*
 * Describes one selectable service tier by id, display name and description.
 */
package com.openai.codexremote

data class ServiceTierOption(
    val id: String,
    val name: String,
    val description: String,
)
