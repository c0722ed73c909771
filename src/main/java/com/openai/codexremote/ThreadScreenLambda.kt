/*
 * Holds the arguments of one ThreadScreen call as a function object that can be invoked later with
 * a composer and change flags. invoke hands every field to threadScreenLambda. That function casts
 * the callbacks back from their star-projected types, wraps the ThreadScreen call in a composable
 * lambda and runs it with the given composer and flags. The casts check only the Function types
 * and not their parameter types. A callback of the wrong kind therefore fails only when
 * ThreadScreen calls it, not here.
 */
package com.openai.codexremote

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Forwards thirty-one captured values to threadScreenLambda, then the composer and changed
 * arguments. The five trailing Int fields and the many same-typed callbacks mean a reordering
 * compiles silently, so change both sides together.
 */
class ThreadScreenLambda(
    val uiState: UiState,
    val prompt: String,
    val attachments: List<*>,
    val view: MobileThreadView,
    val onViewChange: Function1<*, *>,
    val onPromptChange: Function1<*, *>,
    val onSubmitPrompt: Function0<*>,
    val onAttachClick: Function0<*>,
    val onAttachmentError: Function1<*, *>,
    val onRemoveAttachment: Function1<*, *>,
    val onProjectFiles: Function1<*, *>,
    val onThreadSettings: Function1<*, *>,
    val onNewProject: Function0<*>,
    val onNewThread: Function0<*>,
    val onOpenWorkspaces: Function0<*>,
    val onShowHome: Function0<*>,
    val onOpenThreadSettings: Function0<*>,
    val onUpdateSettings: Function1<*, *>,
    val onRespondApproval: Function2<*, *, *>,
    val onOpenThreadDiff: Function1<*, *>,
    val onOpenResponseDiff: Function1<*, *>,
    val onLoadOlderMessages: Function0<*>,
    val onStopTurn: Function0<*>,
    val onRunTerminalCommand: Function1<*, *>,
    val onDeleteQueuedPrompt: Function1<*, *>,
    val onSteerQueuedPrompt: Function1<*, *>,
    val transcriptScrollRequestId: Int,
    val mask1: Int,
    val mask2: Int,
    val mask3: Int,
    val mask4: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * Captured values never change between calls; only the two arguments do. Both casts throw on
     * null or a mismatched type.
     */
    override fun invoke(composer: Any?, changed: Any?): Any? {
        // Fields go over in declaration order, which must match threadScreenLambda's parameters
        // one to one. composer and changed are cast and appended last.
        return threadScreenLambda(
            uiState,
            prompt,
            attachments,
            view,
            onViewChange,
            onPromptChange,
            onSubmitPrompt,
            onAttachClick,
            onAttachmentError,
            onRemoveAttachment,
            onProjectFiles,
            onThreadSettings,
            onNewProject,
            onNewThread,
            onOpenWorkspaces,
            onShowHome,
            onOpenThreadSettings,
            onUpdateSettings,
            onRespondApproval,
            onOpenThreadDiff,
            onOpenResponseDiff,
            onLoadOlderMessages,
            onStopTurn,
            onRunTerminalCommand,
            onDeleteQueuedPrompt,
            onSteerQueuedPrompt,
            transcriptScrollRequestId,
            mask1,
            mask2,
            mask3,
            mask4,
            composer as Composer,
            changed as Int,
        )
    }
}

/**
 * Composes ThreadScreen with the captured values. mask1 to mask4 are the change and default masks
 * of the call that was captured; the composer tracks changes itself, so they are not passed on.
 */
@Suppress("UNCHECKED_CAST")
fun threadScreenLambda(
    uiState: UiState,
    prompt: String,
    attachments: List<*>,
    view: MobileThreadView,
    onViewChange: Function1<*, *>,
    onPromptChange: Function1<*, *>,
    onSubmitPrompt: Function0<*>,
    onAttachClick: Function0<*>,
    onAttachmentError: Function1<*, *>,
    onRemoveAttachment: Function1<*, *>,
    onProjectFiles: Function1<*, *>,
    onThreadSettings: Function1<*, *>,
    onNewProject: Function0<*>,
    onNewThread: Function0<*>,
    onOpenWorkspaces: Function0<*>,
    onShowHome: Function0<*>,
    onOpenThreadSettings: Function0<*>,
    onUpdateSettings: Function1<*, *>,
    onRespondApproval: Function2<*, *, *>,
    onOpenThreadDiff: Function1<*, *>,
    onOpenResponseDiff: Function1<*, *>,
    onLoadOlderMessages: Function0<*>,
    onStopTurn: Function0<*>,
    onRunTerminalCommand: Function1<*, *>,
    onDeleteQueuedPrompt: Function1<*, *>,
    onSteerQueuedPrompt: Function1<*, *>,
    transcriptScrollRequestId: Int,
    mask1: Int,
    mask2: Int,
    mask3: Int,
    mask4: Int,
    composer: Composer,
    changed: Int,
) {
    // A new lambda is built on each call and then called directly with the given composer and
    // changed, so ThreadScreen composes into the caller's composition. The list cast checks only
    // that attachments is a List, so a wrong element type surfaces when ThreadScreen reads an
    // element.
    val content: @Composable () -> Unit = {
        ThreadScreen(
            uiState,
            prompt,
            attachments as List<PromptAttachment>,
            view,
            onViewChange as (MobileThreadView) -> Unit,
            onPromptChange as (String) -> Unit,
            onSubmitPrompt as () -> Unit,
            onAttachClick as () -> Unit,
            onAttachmentError as (String) -> Unit,
            onRemoveAttachment as (PromptAttachment) -> Unit,
            onProjectFiles as (String) -> Unit,
            onThreadSettings as (String) -> Unit,
            onNewProject as () -> Unit,
            onNewThread as () -> Unit,
            onOpenWorkspaces as () -> Unit,
            onShowHome as () -> Unit,
            onOpenThreadSettings as () -> Unit,
            onUpdateSettings as (ThreadSettings) -> Unit,
            onRespondApproval as (String, String) -> Unit,
            onOpenThreadDiff as (String) -> Unit,
            onOpenResponseDiff as (RemoteActivity) -> Unit,
            onLoadOlderMessages as () -> Unit,
            onStopTurn as () -> Unit,
            onRunTerminalCommand as (String) -> Unit,
            onDeleteQueuedPrompt as (String) -> Unit,
            onSteerQueuedPrompt as (String) -> Unit,
            transcriptScrollRequestId,
        )
    }
    (content as (Composer, Int) -> Unit)(composer, changed)
}
