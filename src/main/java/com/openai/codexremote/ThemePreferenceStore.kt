/*
 * Stores the app theme mode as a string in private shared preferences and reads it back through
 * AppThemeMode.fromStoredValue, defaulting to System's stored value when nothing was saved; an
 * extension turns a mode plus the system's dark setting into a dark or light choice.
 */
package com.openai.codexremote

import android.content.Context
import android.content.SharedPreferences

class ThemePreferenceStore(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE,
    )

    fun readMode(): AppThemeMode {
        val stored = prefs.getString(KEY_MODE, AppThemeMode.System.storedValue)
        return AppThemeMode.fromStoredValue(stored)
    }

    fun saveMode(mode: AppThemeMode) {
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // a readMode call right after this already returns the new mode.
        prefs.edit()
            .putString(KEY_MODE, mode.storedValue)
            .apply()
    }

    companion object {
        private const val PREFS_NAME = "threadline_appearance"
        private const val KEY_MODE = "theme_mode"
    }
}

fun AppThemeMode.resolveDarkTheme(systemDark: Boolean): Boolean {
    return when (this) {
        AppThemeMode.System -> systemDark
        AppThemeMode.Light -> false
        AppThemeMode.Dark -> true
    }
}
