/*
 * Lists the theme choices, each with a persisted string and a label; null or unknown stored values
 * map back to System.
 */
package com.openai.codexremote

enum class AppThemeMode(
    val storedValue: String,
    val displayName: String,
) {
    System("system", "System"),
    Light("light", "Light"),
    Dark("dark", "Dark");

    companion object {
        fun fromStoredValue(value: String?): AppThemeMode {
            return entries.firstOrNull { it.storedValue == value } ?: System
        }
    }
}
