package com.openai.codexremote

import androidx.compose.ui.graphics.Color

/**
 * Private, so only code in this file can build or read a palette.
 */
private data class AppPalette(
    val appBackground: Color,
    val pane: Color,
    val paneRaised: Color,
    val paneSoft: Color,
    val border: Color,
    val textPrimary: Color,
    val textMuted: Color,
    val accentGreen: Color,
    val accentBlue: Color,
    val accentRose: Color,
    val warningAmber: Color,
    val successGreen: Color,
    val softAccent: Color,
    val userBubble: Color,
)
