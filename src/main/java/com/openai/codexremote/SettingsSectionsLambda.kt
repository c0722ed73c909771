/*
 * Lets SettingsSections run from a plain Function2, in the same shape as the SettingsScreen
 * wrapper. SettingsSectionsLambda keeps the section values with star-projected list and function
 * types. invoke casts the composer and changed arguments and forwards every field in order to
 * settingsSectionsLambda. That function casts the lists and callbacks back inside a composable
 * lambda holding the SettingsSections call, and runs it with the given composer. SettingsScreen
 * builds a new wrapper each time it composes and invokes it inside its own Column.
 */
package com.openai.codexremote

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Forwards twenty-eight captured values to settingsSectionsLambda. The compiler checks only types,
 * so the four adjacent Boolean flags and the Function1 callbacks could be transposed unnoticed.
 * Keep the order in step with the target.
 */
class SettingsSectionsLambda(
    val themeMode: String,
    val accountLines: List<*>,
    val skills: List<*>,
    val settings: ThreadSettings,
    val snapshot: ExtensionSnapshot,
    val models: List<*>,
    val backgroundRelayDetail: String,
    val backgroundRelayEnabled: Boolean,
    val loginCode: String,
    val signInLinks: List<*>,
    val notificationPermissionGranted: Boolean,
    val resettingMemories: Boolean,
    val signedIn: Boolean,
    val loginPending: Boolean,
    val onThemeModeChange: Function1<*, *>,
    val onDone: Function0<*>,
    val onSetBackgroundRelayEnabled: Function1<*, *>,
    val onInstallPlugin: Function1<*, *>,
    val onUninstallPlugin: Function1<*, *>,
    val onOpenUrl: Function1<*, *>,
    val onResettingMemoriesChange: Function1<*, *>,
    val onStartLogin: Function0<*>,
    val onLogout: Function0<*>,
    val onCopyCode: Function1<*, *>,
    val onCopyLink: Function1<*, *>,
    val mask1: Int,
    val mask2: Int,
    val mask3: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * Both casts throw on null or a mismatched type.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        // Fields go out in declaration order with composer and changed last. SettingsScreen passes
        // currentComposer and 0, so these casts succeed on that path.
        return settingsSectionsLambda(
            themeMode,
            accountLines,
            skills,
            settings,
            snapshot,
            models,
            backgroundRelayDetail,
            backgroundRelayEnabled,
            loginCode,
            signInLinks,
            notificationPermissionGranted,
            resettingMemories,
            signedIn,
            loginPending,
            onThemeModeChange,
            onDone,
            onSetBackgroundRelayEnabled,
            onInstallPlugin,
            onUninstallPlugin,
            onOpenUrl,
            onResettingMemoriesChange,
            onStartLogin,
            onLogout,
            onCopyCode,
            onCopyLink,
            mask1,
            mask2,
            mask3,
            composer as Composer,
            changed as Int,
        )
    }
}

/**
 * Composes SettingsSections with the captured values; mask1 to mask3 are the captured call's
 * masks and are not passed on.
 */
@Suppress("UNCHECKED_CAST")
fun settingsSectionsLambda(
    themeMode: String,
    accountLines: List<*>,
    skills: List<*>,
    settings: ThreadSettings,
    snapshot: ExtensionSnapshot,
    models: List<*>,
    backgroundRelayDetail: String,
    backgroundRelayEnabled: Boolean,
    loginCode: String,
    signInLinks: List<*>,
    notificationPermissionGranted: Boolean,
    resettingMemories: Boolean,
    signedIn: Boolean,
    loginPending: Boolean,
    onThemeModeChange: Function1<*, *>,
    onDone: Function0<*>,
    onSetBackgroundRelayEnabled: Function1<*, *>,
    onInstallPlugin: Function1<*, *>,
    onUninstallPlugin: Function1<*, *>,
    onOpenUrl: Function1<*, *>,
    onResettingMemoriesChange: Function1<*, *>,
    onStartLogin: Function0<*>,
    onLogout: Function0<*>,
    onCopyCode: Function1<*, *>,
    onCopyLink: Function1<*, *>,
    mask1: Int,
    mask2: Int,
    mask3: Int,
    composer: Composer,
    changed: Int,
) {
    // List casts are unchecked, so a list of the wrong element type passes here and fails only
    // when SettingsSections reads an element, for example when accountLines or signInLinks are
    // drawn as Text. A swapped Function1 likewise passes the cast and fails only when its button
    // is pressed. The lambda then runs through the (Composer, Int) cast with the caller's changed
    // value.
    val content: @Composable () -> Unit = {
        SettingsSections(
            themeMode,
            accountLines as List<String>,
            skills as List<SkillSummary>,
            settings,
            snapshot,
            models as List<ModelOption>,
            backgroundRelayDetail,
            backgroundRelayEnabled,
            loginCode,
            signInLinks as List<String>,
            notificationPermissionGranted,
            resettingMemories,
            signedIn,
            loginPending,
            onThemeModeChange as (AppThemeMode) -> Unit,
            onDone as () -> Unit,
            onSetBackgroundRelayEnabled as (Boolean) -> Unit,
            onInstallPlugin as (String) -> Unit,
            onUninstallPlugin as (String) -> Unit,
            onOpenUrl as (String) -> Unit,
            onResettingMemoriesChange as (Boolean) -> Unit,
            onStartLogin as () -> Unit,
            onLogout as () -> Unit,
            onCopyCode as (String) -> Unit,
            onCopyLink as (String) -> Unit,
        )
    }
    (content as (Composer, Int) -> Unit)(composer, changed)
}
