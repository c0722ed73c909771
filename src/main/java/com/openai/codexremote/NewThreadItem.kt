/*
 * Renders one full-width "New thread" button as a lazy-list item, passing clicks unchanged to the
 * callback given at construction.
 */
package com.openai.codexremote

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.UiComposable
import androidx.compose.ui.unit.dp

internal class NewThreadItem(
    private val onNewThread: () -> Unit
) {

    @Composable @UiComposable  operator fun LazyItemScope.invoke() {
        val shape = RoundedCornerShape(8.dp)
        // PaneRaised becomes the button's container color and TextPrimary its content color, by
        // their position in buttonColors.
        val colors = ButtonDefaults.buttonColors(PaneRaised, TextPrimary)
        Button(
            onNewThread, Modifier.fillMaxWidth(),
            shape = shape, colors = colors
        , content = { Text("New thread") })
    }
}
