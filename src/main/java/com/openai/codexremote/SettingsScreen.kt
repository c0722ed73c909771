/*
 * Renders the settings page. SettingsScreen reads the UiState and turns the account, rate limits,
 * login challenge and relay status into display strings. It hands these with its callbacks to
 * SettingsSections through a SettingsSectionsLambda wrapper, then draws the cancel-sign-in,
 * notification and pairing parts itself. SettingsSections takes only plain values and callbacks,
 * so its buttons just call back, and the page changes only when the caller passes new state.
 * rateLimitLine formats one usage window, and ExtensionRow lays out a skill, plugin or MCP server
 * with an optional trailing action.
 */
package com.openai.codexremote

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The app's settings over the home screen: pairing, notifications and a pending sign-in here, the
 * other sections through SettingsSections.
 */
@Composable
internal fun SettingsScreen(
    state: UiState,
    themeMode: String,
    onThemeModeChange: (AppThemeMode) -> Unit,
    onSetBackgroundRelayEnabled: (Boolean) -> Unit,
    onClose: () -> Unit,
    onStartLogin: () -> Unit,
    onInstallPlugin: (String) -> Unit,
    onUninstallPlugin: (String) -> Unit,
    onCancelLogin: () -> Unit,
    onLogout: () -> Unit,
    onOpenUrl: (String) -> Unit,
    onRequestNotificationPermission: () -> Unit,
    onForgetPairing: () -> Unit,
    resettingMemories: Boolean,
    onResettingMemoriesChange: (Boolean) -> Unit,
) {
    val clipboard = LocalClipboardManager.current
    val account = state.account
    val challenge = state.accountLoginChallenge
    // When signed in, this joins the email (or the type when the email is null) and the plan with
    // " · ", so email E and plan P give "E · P". Otherwise it falls back to accountError, then to
    // "Account not loaded" when no account object exists, else "Not signed in". A summary with
    // none of the three fields gives an empty string, which does not fall back.
    val accountLabel = account?.account?.let { summary ->
        listOfNotNull(summary.email ?: summary.type, summary.planType).joinToString(" · ")
    } ?: account?.accountError ?: if (account == null) "Account not loaded" else "Not signed in"
    // The top-level limit comes first, and distinctBy keeps the first entry per limitId, so it
    // wins over a map entry with the same id. Each limit adds up to three lines (primary window,
    // secondary window, reached type), labelled by limitName or limitId. rateLimitsError, if
    // present, goes last.
    val rateLimits = (listOfNotNull(account?.rateLimits) + account?.rateLimitsByLimitId?.values.orEmpty())
        .distinctBy { it.limitId }
        .flatMap { limit ->
            val name = limit.limitName ?: limit.limitId
            listOfNotNull(limit.primary?.let { rateLimitLine(name, it) }, limit.secondary?.let { rateLimitLine(name, it) }) +
                listOfNotNull(limit.rateLimitReachedType?.let { "$name: limit reached ($it)" })
        } + listOfNotNull(account?.rateLimitsError)
    // Without a pairing endpoint this is empty, and the Pairing section shows only its forget
    // button.
    val pairingLines = state.pairingEndpoint?.let { listOf("Relay: ${it.relayDisplay}", "Realm: ${it.realmId}", it.securityLabel) }.orEmpty()
    // The relay status text is built here, so SettingsSections gets a finished string instead of
    // the raw status and timestamps.
    val relayDetail = backgroundRelayDetail(
        enabled = state.backgroundRelayEnabled,
        notificationPermissionGranted = state.notificationPermissionGranted,
        serviceStatus = state.backgroundRelayStatus,
        lastEventAtMillis = state.backgroundRelayLastEventAtMillis,
        lastConnectedAtMillis = state.backgroundRelayLastConnectedAtMillis,
    )
    Surface(Modifier.fillMaxSize(), color = AppBackground, contentColor = TextPrimary) {
        // verticalScroll comes before padding, so the 16dp inset scrolls with the content.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight gives the title all leftover width, which pushes Close to the end of
                // the row.
                Text("Settings", Modifier.weight(1f), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
                TextButton(onClose) { Text("Close") }
            }
            // Builds the sections wrapper positionally and runs it inside this Column with the
            // current composer and a changed value of 0, which satisfy invoke's casts. The account
            // label is placed first, so SettingsSections draws it in TextPrimary and the
            // rate-limit lines muted. Sign-in links drop nulls and duplicates, so equal
            // verification and auth URLs show once. onClose also serves as Done, and both copy
            // callbacks put plain text on the clipboard. The three zeros fill the mask slots.
            SettingsSectionsLambda(
                themeMode, listOf(accountLabel) + rateLimits, state.extensions?.skills.orEmpty(), state.defaultSettings,
                state.extensions ?: ExtensionSnapshot(), state.models, relayDetail, state.backgroundRelayEnabled,
                challenge?.userCode.orEmpty(), listOfNotNull(challenge?.verificationUrl, challenge?.authUrl).distinct(),
                state.notificationPermissionGranted, resettingMemories, account?.account != null, challenge != null,
                onThemeModeChange, onClose, onSetBackgroundRelayEnabled, onInstallPlugin, onUninstallPlugin, onOpenUrl,
                onResettingMemoriesChange, onStartLogin, onLogout,
                { code: String -> clipboard.setText(AnnotatedString(code)) },
                { link: String -> clipboard.setText(AnnotatedString(link)) },
                0, 0, 0,
            ).invoke(currentComposer, 0)
            // Shown only while a login challenge exists, and placed after the sections, so it
            // appears below their Done button.
            if (challenge != null) OutlinedButton(onCancelLogin) { Text("Cancel sign-in") }
            SettingLabel("Notifications")
            Text(if (state.notificationPermissionGranted) "Notifications allowed" else "Notifications not allowed", color = TextMuted)
            // The request button disappears once state.notificationPermissionGranted turns true.
            if (!state.notificationPermissionGranted) {
                OutlinedButton(onRequestNotificationPermission) { Text("Allow notifications") }
            }
            SettingLabel("Pairing")
            pairingLines.forEach { Text(it, color = TextMuted) }
            // Offered even when no endpoint is known.
            OutlinedButton(onForgetPairing) { Text("Forget pairing") }
        }
    }
}

/**
 * Formats one window as name, usage and span. A usedPercent printing as 42 with 300 minutes gives
 * "N: 42% used per 5h", while 90 minutes gives " per 90m" because only whole hours use h. A null
 * percent reads "usage unknown", and a null duration adds no span.
 */
private fun rateLimitLine(name: String, window: RateLimitWindow): String {
    val used = window.usedPercent?.let { "$it% used" } ?: "usage unknown"
    val span = window.windowDurationMins?.let { if (it % 60 == 0) " per ${it / 60}h" else " per ${it}m" }.orEmpty()
    return "$name: $used$span"
}

/**
 * The settings drawn from plain values: account, theme, background relay, defaults, extensions and
 * memories.
 */
@Composable
internal fun SettingsSections(
    themeMode: String,
    accountLines: List<String>,
    skills: List<SkillSummary>,
    defaultSettings: ThreadSettings,
    extensions: ExtensionSnapshot,
    models: List<ModelOption>,
    backgroundRelayDetail: String,
    backgroundRelayEnabled: Boolean,
    loginCode: String,
    signInLinks: List<String>,
    notificationPermissionGranted: Boolean,
    resettingMemories: Boolean,
    signedIn: Boolean,
    loginPending: Boolean,
    onThemeModeChange: (AppThemeMode) -> Unit,
    onDone: () -> Unit,
    onSetBackgroundRelayEnabled: (Boolean) -> Unit,
    onInstallPlugin: (String) -> Unit,
    onUninstallPlugin: (String) -> Unit,
    onOpenUrl: (String) -> Unit,
    onResettingMemoriesChange: (Boolean) -> Unit,
    onStartLogin: () -> Unit,
    onLogout: () -> Unit,
    onCopyCode: (String) -> Unit,
    onCopyLink: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SettingLabel("Account")
        // Index 0 is the account label that SettingsScreen puts first; the rate-limit and error
        // lines after it are muted.
        accountLines.forEachIndexed { index, line ->
            Text(line, color = if (index == 0) TextPrimary else TextMuted, style = MaterialTheme.typography.bodySmall)
        }
        // SettingsScreen passes an empty code when there is no challenge or user code, which hides
        // this row.
        if (loginCode.isNotEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Code: $loginCode", Modifier.weight(1f), fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.titleMedium)
                TextButton({ onCopyCode(loginCode) }) { Text("Copy code") }
            }
        }
        // Each link gets its own row, whose Open and Copy link actions receive that exact link.
        signInLinks.forEach { link ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(link, Modifier.weight(1f), color = TextMuted, style = MaterialTheme.typography.bodySmall)
                TextButton({ onOpenUrl(link) }) { Text("Open") }
                TextButton({ onCopyLink(link) }) { Text("Copy link") }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Sign-in is hidden while a challenge is pending, and log out shows only when signed
            // in. Both appear when signed in with no pending login, and the row is empty when a
            // login is pending while signed out.
            if (!loginPending) OutlinedButton(onStartLogin) { Text("Sign in with device code") }
            if (signedIn) OutlinedButton(onLogout) { Text("Log out") }
        }

        SettingLabel("Theme")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A chip is selected when its stored value equals themeMode, so a themeMode matching
            // no entry selects none. A click passes the enum, not the string.
            AppThemeMode.entries.forEach { mode ->
                SettingToggle(mode.displayName, mode.storedValue == themeMode) { onThemeModeChange(mode) }
            }
        }

        SettingLabel("Background relay")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Keep the relay connected in the background")
                Text(backgroundRelayDetail, color = TextMuted, style = MaterialTheme.typography.bodySmall)
            }
            // The switch shows backgroundRelayEnabled and reports the requested value, so it flips
            // only after the caller updates that flag.
            Switch(backgroundRelayEnabled, onSetBackgroundRelayEnabled)
        }
        // Warns when the relay is on while notification permission is missing; the switch itself
        // stays usable.
        if (backgroundRelayEnabled && !notificationPermissionGranted) {
            Text("Background relay needs notifications.", color = TextMuted, style = MaterialTheme.typography.bodySmall)
        }

        SettingLabel("Defaults for new threads")
        // Prefers the display name of the model whose id matches the default, then the raw id,
        // then "Default model". For example, an id with no listed model shows the id itself.
        val model = models.firstOrNull { it.id == defaultSettings.model }?.displayName ?: defaultSettings.model ?: "Default model"
        // Nulls are dropped, so a default with no effort or sandbox mode shows just the model.
        Text(listOfNotNull(model, defaultSettings.reasoningEffort?.intelligenceShortLabel(), defaultSettings.sandboxMode).joinToString(" · "),
            color = TextMuted)
        // Base and developer instructions each get their own text, cut to four lines.
        listOfNotNull(defaultSettings.baseInstructions, defaultSettings.developerInstructions).forEach {
            Text(it, color = TextMuted, style = MaterialTheme.typography.bodySmall, maxLines = 4)
        }

        SettingLabel("Skills")
        // A blank description falls back to the scope. A missing scope gives an empty detail,
        // which ExtensionRow does not draw.
        skills.forEach { skill -> ExtensionRow(skill.name, skill.description.ifBlank { skill.scope.orEmpty() }) }
        extensions.skillsError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The placeholder appears only without an error, so an error never sits next to "No
        // skills".
        if (skills.isEmpty() && extensions.skillsError == null) Text("No skills", color = TextMuted)

        SettingLabel("Plugins")
        extensions.plugins.forEach { plugin ->
            ExtensionRow(plugin.displayName, plugin.description) {
                // The action follows the installed flag and sends the plugin id; the row changes
                // only when a new snapshot is passed in.
                if (plugin.installed) {
                    TextButton({ onUninstallPlugin(plugin.id) }) { Text("Uninstall") }
                } else {
                    TextButton({ onInstallPlugin(plugin.id) }) { Text("Install") }
                }
            }
        }
        (listOfNotNull(extensions.pluginsError) + extensions.marketplaceLoadErrors).forEach {
            // The plugins error comes first, then each marketplace load error, all in the error
            // color.
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        // Only pluginsError suppresses this placeholder; marketplace load errors do not.
        if (extensions.plugins.isEmpty() && extensions.pluginsError == null) Text("No plugins", color = TextMuted)

        SettingLabel("MCP servers")
        // The detail reads "3 tools · S" for auth status S, or just "3 tools" when authStatus is
        // null.
        extensions.mcpServers.forEach { server ->
            ExtensionRow(server.name, listOfNotNull("${server.toolCount} tools", server.authStatus).joinToString(" · "))
        }
        extensions.mcpError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (extensions.mcpServers.isEmpty() && extensions.mcpError == null) Text("No MCP servers", color = TextMuted)

        SettingLabel("Memories")
        // The button only asks the caller to set the resetting flag. It is disabled while that
        // flag is true, so repeat requests wait until the caller clears it.
        OutlinedButton({ onResettingMemoriesChange(true) }, enabled = !resettingMemories) { Text("Reset memories") }
        // In SettingsScreen onDone is onClose, so this closes the page like the header button.
        Button(onDone, Modifier.fillMaxWidth()) { Text("Done") }
    }
}

/**
 * The empty default action lets skill and MCP rows omit a trailing control. The weighted column
 * keeps any action at the row's end.
 */
@Composable
private fun ExtensionRow(title: String, detail: String, action: @Composable () -> Unit = {}) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            if (detail.isNotBlank()) Text(detail, color = TextMuted, style = MaterialTheme.typography.bodySmall)
        }
        action()
    }
}
