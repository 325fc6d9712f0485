/*
 * Defines the app's fixed light palette and applies it through MaterialTheme, so any composable
 * wrapped in AISTheme reads these colors from MaterialTheme.colorScheme with default Material 3
 * typography.
 */
package com.beltelor.ais.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val AISAccent = Color(0xFFFF613D)
val AISAccentLight = Color(0xFFFF8260)
val AISSlate = Color(0xFF213136)
val AISWarmSlate = Color(0xFF667F86)
val AISCanvas = Color(0xFFF0F2F0)
val AISElevated = Color(0xFFFAFBFA)
val AISLine = Color(0xFFC4CED1)
val AISMuted = Color(0xFF6E7D84)
val AISSuccess = Color(0xFF2E8C52)

/**
 * Roles not named here keep lightColorScheme's defaults, and the scheme is private, so callers
 * reach it only through AISTheme.
 */
private val AISColors = lightColorScheme(
    primary = AISAccent,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFE3DB),
    onPrimaryContainer = Color(0xFF5A1708),
    secondary = AISSlate,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFD9E5E7),
    background = AISCanvas,
    onBackground = AISSlate,
    surface = AISElevated,
    onSurface = AISSlate,
    surfaceVariant = Color(0xFFE7ECEB),
    onSurfaceVariant = AISMuted,
    error = Color(0xFFB3261E),
    outline = AISLine,
)

@Composable
fun AISTheme(content: @Composable () -> Unit) {
    // No dark scheme is chosen, so the palette stays the same whatever the system setting.
    MaterialTheme(
        colorScheme = AISColors,
        typography = Typography(),
        content = content,
    )
}
