@file:JvmName("ThemePreferenceStoreKt")

package com.openai.codexremote

/**
 * Only System depends on systemDark; Light and Dark ignore it.
 */
fun AppThemeMode.resolveDarkTheme(systemDark: Boolean): Boolean {
    return when (this) {
        AppThemeMode.System -> systemDark
        AppThemeMode.Light -> false
        AppThemeMode.Dark -> true
    }
}
