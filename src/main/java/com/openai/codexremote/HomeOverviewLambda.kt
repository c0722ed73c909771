package com.openai.codexremote

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Forwards thirty-six captured values to homeOverviewLambda in declaration order. With so many
 * star-projected Function0 and Function1 fields, reordering either list still compiles but wires
 * callbacks to the wrong slots.
 */
class HomeOverviewLambda(
    val uiState: UiState,
    val query: String,
    val workspaces: List<*>,
    val onQueryChange: Function1<*, *>,
    val onOpenWorkspaces: Function0<*>,
    val onOpenThreadSettings: Function0<*>,
    val onSelectWorkspace: Function1<*, *>,
    val onSelectThread: Function1<*, *>,
    val onOpenFiles: Function1<*, *>,
    val onNewThreadIn: Function1<*, *>,
    val onNewProject: Function0<*>,
    val onRenameThread: Function1<*, *>,
    val onArchiveThread: Function1<*, *>,
    val onOpenSettings: Function0<*>,
    val onShowHome: Function0<*>,
    val onClearArchive: Function0<*>,
    val onStartLogin: Function0<*>,
    val onRequestNotificationPermission: Function0<*>,
    val onUnarchiveThread: Function1<*, *>,
    val onNewThread: Function0<*>,
    val onDeleteThread: Function1<*, *>,
    val onRenameProject: Function2<*, *, *>,
    val onDeleteProject: Function1<*, *>,
    val onOpenThreadDiff: Function1<*, *>,
    val onReconnect: Function0<*>,
    val onForgetPairing: Function0<*>,
    val onSetBackgroundRelayEnabled: Function1<*, *>,
    val onShowArchivedChange: Function1<*, *>,
    val threadsPerWorkspace: Int,
    val showArchived: Boolean,
    val modifier: Modifier,
    val mask1: Int,
    val mask2: Int,
    val mask3: Int,
    val mask4: Int,
    val mask5: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * Only the two invoke arguments vary per call; every other value is fixed when the instance is
     * built. Both casts throw on null or a mismatched type.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        // The composer and changed arguments go last, after all captured values.
        return homeOverviewLambda(
            uiState,
            query,
            workspaces,
            onQueryChange,
            onOpenWorkspaces,
            onOpenThreadSettings,
            onSelectWorkspace,
            onSelectThread,
            onOpenFiles,
            onNewThreadIn,
            onNewProject,
            onRenameThread,
            onArchiveThread,
            onOpenSettings,
            onShowHome,
            onClearArchive,
            onStartLogin,
            onRequestNotificationPermission,
            onUnarchiveThread,
            onNewThread,
            onDeleteThread,
            onRenameProject,
            onDeleteProject,
            onOpenThreadDiff,
            onReconnect,
            onForgetPairing,
            onSetBackgroundRelayEnabled,
            onShowArchivedChange,
            threadsPerWorkspace,
            showArchived,
            modifier,
            mask1,
            mask2,
            mask3,
            mask4,
            mask5,
            composer as Composer,
            changed as Int,
        )
    }
}

/**
 * Composes HomeOverview with the captured values; mask1 to mask5 are the captured call's masks
 * and are not passed on.
 */
@Suppress("UNCHECKED_CAST")
fun homeOverviewLambda(
    uiState: UiState,
    query: String,
    workspaces: List<*>,
    onQueryChange: Function1<*, *>,
    onOpenWorkspaces: Function0<*>,
    onOpenThreadSettings: Function0<*>,
    onSelectWorkspace: Function1<*, *>,
    onSelectThread: Function1<*, *>,
    onOpenFiles: Function1<*, *>,
    onNewThreadIn: Function1<*, *>,
    onNewProject: Function0<*>,
    onRenameThread: Function1<*, *>,
    onArchiveThread: Function1<*, *>,
    onOpenSettings: Function0<*>,
    onShowHome: Function0<*>,
    onClearArchive: Function0<*>,
    onStartLogin: Function0<*>,
    onRequestNotificationPermission: Function0<*>,
    onUnarchiveThread: Function1<*, *>,
    onNewThread: Function0<*>,
    onDeleteThread: Function1<*, *>,
    onRenameProject: Function2<*, *, *>,
    onDeleteProject: Function1<*, *>,
    onOpenThreadDiff: Function1<*, *>,
    onReconnect: Function0<*>,
    onForgetPairing: Function0<*>,
    onSetBackgroundRelayEnabled: Function1<*, *>,
    onShowArchivedChange: Function1<*, *>,
    threadsPerWorkspace: Int,
    showArchived: Boolean,
    modifier: Modifier,
    mask1: Int,
    mask2: Int,
    mask3: Int,
    mask4: Int,
    mask5: Int,
    composer: Composer,
    changed: Int,
) {
    val content: @Composable () -> Unit = {
        HomeOverview(
            uiState,
            query,
            workspaces as List<HomeWorkspaceItem>,
            onQueryChange as (String) -> Unit,
            onOpenWorkspaces as () -> Unit,
            onOpenThreadSettings as () -> Unit,
            onSelectWorkspace as (HomeWorkspaceItem) -> Unit,
            onSelectThread as (String) -> Unit,
            onOpenFiles as (String) -> Unit,
            onNewThreadIn as (String) -> Unit,
            onNewProject as () -> Unit,
            onRenameThread as (ThreadSummary) -> Unit,
            onArchiveThread as (ThreadSummary) -> Unit,
            onOpenSettings as () -> Unit,
            onShowHome as () -> Unit,
            onClearArchive as () -> Unit,
            onStartLogin as () -> Unit,
            onRequestNotificationPermission as () -> Unit,
            onUnarchiveThread as (String) -> Unit,
            onNewThread as () -> Unit,
            onDeleteThread as (String) -> Unit,
            onRenameProject as (String, String) -> Unit,
            onDeleteProject as (String) -> Unit,
            onOpenThreadDiff as (String) -> Unit,
            onReconnect as () -> Unit,
            onForgetPairing as () -> Unit,
            onSetBackgroundRelayEnabled as (Boolean) -> Unit,
            onShowArchivedChange as (Boolean) -> Unit,
            threadsPerWorkspace,
            showArchived,
            modifier,
        )
    }
    (content as (Composer, Int) -> Unit)(composer, changed)
}
