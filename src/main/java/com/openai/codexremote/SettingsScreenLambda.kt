/*
 * Lets SettingsScreen run from a plain Function2. SettingsScreenLambda stores the screen's fifteen
 * arguments with star-projected function types, and invoke casts the composer and changed
 * arguments before forwarding everything in order to settingsScreenLambda. That function casts
 * each callback back to its typed form inside a composable lambda holding the SettingsScreen call.
 * It then runs that lambda with the supplied Composer and changed value.
 */
package com.openai.codexremote

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Argument order must match settingsScreenLambda exactly. Many fields share the star-projected
 * Function0 or Function1 types, so a swap still compiles.
 */
class SettingsScreenLambda(
    val uiState: UiState,
    val themeMode: String,
    val onThemeModeChange: Function1<*, *>,
    val onSetBackgroundRelayEnabled: Function1<*, *>,
    val onClose: Function0<*>,
    val onStartLogin: Function0<*>,
    val onInstallPlugin: Function1<*, *>,
    val onUninstallPlugin: Function1<*, *>,
    val onCancelLogin: Function0<*>,
    val onLogout: Function0<*>,
    val onOpenUrl: Function1<*, *>,
    val onRequestNotificationPermission: Function0<*>,
    val onForgetPairing: Function0<*>,
    val resettingMemories: Boolean,
    val onResettingMemoriesChange: Function1<*, *>,
    val mask1: Int,
    val mask2: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * Both casts throw if given null or any other type.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        // Passes the fields in declaration order with composer and changed appended, and returns
        // the Unit that settingsScreenLambda produces.
        return settingsScreenLambda(
            uiState,
            themeMode,
            onThemeModeChange,
            onSetBackgroundRelayEnabled,
            onClose,
            onStartLogin,
            onInstallPlugin,
            onUninstallPlugin,
            onCancelLogin,
            onLogout,
            onOpenUrl,
            onRequestNotificationPermission,
            onForgetPairing,
            resettingMemories,
            onResettingMemoriesChange,
            mask1,
            mask2,
            composer as Composer,
            changed as Int,
        )
    }
}

/**
 * Composes SettingsScreen with the captured values; mask1 and mask2 are the captured call's
 * masks and are not passed on.
 */
@Suppress("UNCHECKED_CAST")
fun settingsScreenLambda(
    uiState: UiState,
    themeMode: String,
    onThemeModeChange: Function1<*, *>,
    onSetBackgroundRelayEnabled: Function1<*, *>,
    onClose: Function0<*>,
    onStartLogin: Function0<*>,
    onInstallPlugin: Function1<*, *>,
    onUninstallPlugin: Function1<*, *>,
    onCancelLogin: Function0<*>,
    onLogout: Function0<*>,
    onOpenUrl: Function1<*, *>,
    onRequestNotificationPermission: Function0<*>,
    onForgetPairing: Function0<*>,
    resettingMemories: Boolean,
    onResettingMemoriesChange: Function1<*, *>,
    mask1: Int,
    mask2: Int,
    composer: Composer,
    changed: Int,
) {
    // Function-type casts check only that the object is a Function0 or Function1, not its
    // parameter types. A swapped callback therefore passes here and fails only when it is invoked.
    // The lambda is called through a (Composer, Int) cast because, at runtime, a composable lambda
    // takes the composer and changed flags as parameters.
    val content: @Composable () -> Unit = {
        SettingsScreen(
            uiState,
            themeMode,
            onThemeModeChange as (AppThemeMode) -> Unit,
            onSetBackgroundRelayEnabled as (Boolean) -> Unit,
            onClose as () -> Unit,
            onStartLogin as () -> Unit,
            onInstallPlugin as (String) -> Unit,
            onUninstallPlugin as (String) -> Unit,
            onCancelLogin as () -> Unit,
            onLogout as () -> Unit,
            onOpenUrl as (String) -> Unit,
            onRequestNotificationPermission as () -> Unit,
            onForgetPairing as () -> Unit,
            resettingMemories,
            onResettingMemoriesChange as (Boolean) -> Unit,
        )
    }
    (content as (Composer, Int) -> Unit)(composer, changed)
}
