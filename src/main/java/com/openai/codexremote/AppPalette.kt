/*
 * Defines a light and a dark colour palette and hands them out through a composition local.
 * AppTheme picks one palette by its flag and installs it in LocalAppPalette. It also builds a
 * Material colour scheme from the same colours, so Material components and the top-level colour
 * getters agree. The getters read the palette current at the call site. They must be read during
 * composition under AppTheme to get the chosen palette; anywhere else they fall back to the dark
 * one.
 */
package com.openai.codexremote

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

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

private val DarkPalette = AppPalette(
    appBackground = Color(0xFF0F0F10),
    pane = Color(0xFF171718),
    paneRaised = Color(0xFF232325),
    paneSoft = Color(0xFF1C1C1E),
    border = Color(0xFF34343A),
    textPrimary = Color(0xFFECECEE),
    textMuted = Color(0xFF9A9AA2),
    accentGreen = Color(0xFF10A37F),
    accentBlue = Color(0xFF4C8DF6),
    accentRose = Color(0xFFF0506E),
    warningAmber = Color(0xFFF2A93B),
    successGreen = Color(0xFF3FB950),
    softAccent = Color(0xFF23332E),
    userBubble = Color(0xFF2A2A2E),
)

private val LightPalette = AppPalette(
    appBackground = Color(0xFFFFFFFF),
    pane = Color(0xFFF6F6F7),
    paneRaised = Color(0xFFEBEBEE),
    paneSoft = Color(0xFFF1F1F3),
    border = Color(0xFFD6D6DC),
    textPrimary = Color(0xFF141416),
    textMuted = Color(0xFF6B6B75),
    accentGreen = Color(0xFF0E8C6D),
    accentBlue = Color(0xFF2563EB),
    accentRose = Color(0xFFD6284F),
    warningAmber = Color(0xFFB7791F),
    successGreen = Color(0xFF1A7F37),
    softAccent = Color(0xFFDDF1EA),
    userBubble = Color(0xFFECECF0),
)

/**
 * A static local makes a change of provided palette recompose the whole subtree under the provider
 * instead of tracking each reader. Readers with no enclosing AppTheme get DarkPalette.
 */
private val LocalAppPalette = staticCompositionLocalOf { DarkPalette }

/**
 * Provides the light or dark palette, and a Material colour scheme built from it, to [content].
 */
@Composable
fun AppTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    val palette = if (darkTheme) DarkPalette else LightPalette
    val base = if (darkTheme) darkColorScheme() else lightColorScheme()
    // Starts from the stock Material scheme, so any slot not overridden here keeps its Material
    // default; onPrimary is white in both modes.
    val scheme = base.copy(
        primary = palette.accentGreen,
        onPrimary = Color.White,
        secondary = palette.accentBlue,
        background = palette.appBackground,
        onBackground = palette.textPrimary,
        surface = palette.pane,
        onSurface = palette.textPrimary,
        surfaceVariant = palette.paneRaised,
        onSurfaceVariant = palette.textMuted,
        outline = palette.border,
        error = palette.accentRose,
    )
    // The palette provider wraps MaterialTheme, so content sees both the Material scheme and the
    // palette read by the getters below.
    CompositionLocalProvider(LocalAppPalette provides palette) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}

/**
 * Each getter is composable and reads LocalAppPalette.current, so it returns the colour of the
 * nearest enclosing AppTheme's palette.
 */
val Pane: Color @Composable get() = LocalAppPalette.current.pane
val AppBackground: Color @Composable get() = LocalAppPalette.current.appBackground
val PaneRaised: Color @Composable get() = LocalAppPalette.current.paneRaised
val Border: Color @Composable get() = LocalAppPalette.current.border
val TextMuted: Color @Composable get() = LocalAppPalette.current.textMuted

val TextPrimary: Color @Composable get() = LocalAppPalette.current.textPrimary
