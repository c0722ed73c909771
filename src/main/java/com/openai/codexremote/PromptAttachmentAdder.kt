/*
 * Wraps addPromptAttachment as a one-argument function, capturing the attachment list and
 * error-text holders so each call passes both with the new attachment.
 */
package com.openai.codexremote

import androidx.compose.runtime.MutableState

internal class PromptAttachmentAdder(
    private val attachments: MutableState<List<PromptAttachment>>,
    private val attachmentError: MutableState<String>,
) : Function1<PromptAttachment, Unit> {
    override fun invoke(attachment: PromptAttachment) {
        addPromptAttachment(attachments, attachmentError, attachment)
    }

}
