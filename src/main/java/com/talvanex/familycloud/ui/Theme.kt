/*
 * Builds the app's colours by combining one of eight accent presets with a fixed dark or light
 * palette. FamilyCloudTheme resolves the ThemeMode to dark or light, picks the accent and builds
 * the palette. It then maps that palette onto a Material 3 colour scheme and wraps the content so
 * that P, p and p() all return the palette it provided. Outside FamilyCloudTheme, these fall back
 * to the dark palette with the first accent.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// Accent presets: fill colour and a lighter "on" colour for dark backgrounds.
class Accent(val name: String, val fill: Color, val on: Color)

val ACCENTS: List<Accent> = listOf(
    Accent("Harbor Blue", Color(0xFF325A81), Color(0xFF7FA6CC)),
    Accent("Sky", Color(0xFF0288D1), Color(0xFF7FC4EE)),
    Accent("Green", Color(0xFF388E3C), Color(0xFF7FC684)),
    Accent("Gold", Color(0xFFB29146), Color(0xFFE0C57F)),
    Accent("Orange", Color(0xFFC94A0C), Color(0xFFF0956B)),
    Accent("Red", Color(0xFFC0392B), Color(0xFFEE8D82)),
    Accent("Purple", Color(0xFF7B2D8B), Color(0xFFC48BD0)),
    Accent("Slate", Color(0xFF455A64), Color(0xFF9FB3BD)),
)

fun darkPalette(a: Accent) = Palette(
    isDark = true,
    canvas = Color(0xFF0F1923), panel = Color(0xFF16283A), panel2 = Color(0xFF1B3448),
    popover = Color(0xFF14212E), text = Color(0xFFEAF0F6), textSecondary = Color(0xFFA9BACB),
    muted = Color(0xFF7E93A6), success = Color(0xFF3FA97A),
    danger = Color(0xFFE4756A), goldOn = Color(0xFFC9A961), goldFill = Color(0xFFB29146), tealOn = Color(0xFF5FA98F),
    tealFill = Color(0xFF0E483C),
    accentOn = a.on, accentFill = a.fill,
    selection = Color(0x3D325A81), glassBar = Color(0x610D161F), glassSheet = Color(0x99101B26), hairline = Color(0x17FFFFFF), hairlineStrong = Color(0x2BFFFFFF),
    scrim = Color(0x80060B10),
)

/**
 * In light mode, accentOn takes the accent's fill rather than its lighter on colour, which is
 * meant for dark backgrounds.
 */
fun lightPalette(a: Accent) = Palette(
    isDark = false,
    canvas = Color(0xFFF2F5FA), panel = Color(0xFFFFFFFF), panel2 = Color(0xFFF7F9FC),
    popover = Color(0xFFFFFFFF), text = Color(0xFF101828), textSecondary = Color(0xFF344054),
    muted = Color(0xFF667085), success = Color(0xFF027A48),
    danger = Color(0xFFB42318), goldOn = Color(0xFF8B6914), goldFill = Color(0xFFB29146), tealOn = Color(0xFF0E483C),
    tealFill = Color(0xFF0E483C),
    accentOn = a.fill, accentFill = a.fill,
    selection = Color(0x1A325A81), glassBar = Color(0x70FFFFFF), glassSheet = Color(0xADFFFFFF), hairline = Color(0x14101828), hairlineStrong = Color(0x21101828),
    scrim = Color(0x57101828),
)

// Screens read the current palette through P.
val LocalPalette = staticCompositionLocalOf { darkPalette(ACCENTS[0]) }

/**
 * Because LocalPalette is a static composition local, providing a different palette recomposes the
 * whole subtree under the provider, not just the readers.
 */
@get:Composable
val P: Palette get() = LocalPalette.current

/** The same palette as P, under the name most screens use. */
@get:Composable @get:JvmName("getPalette")
val p: Palette get() = LocalPalette.current

/**
 * Function form of the same lookup, for callers that prefer a call over a property.
 */
@Composable fun p(): Palette = LocalPalette.current

@Composable
fun FamilyCloudTheme(
    mode: ThemeMode = ThemeMode.DARK,
    accentIndex: Int = 0,
    content: @Composable () -> Unit,
) {
    val dark: Boolean = when (mode) {
        ThemeMode.AUTO -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    val accents = ACCENTS
    // An out-of-range index falls back to the first accent, so with eight accents both 8 and -1
    // give Harbor Blue.
    val a: Accent = if (accentIndex < 0 || accentIndex >= accents.size) accents[0] else accents[accentIndex]
    val p: Palette = if (dark) darkPalette(a) else lightPalette(a)

    // Dark mode uses the lighter accentOn as primary with canvas-coloured content on it. Light
    // mode uses accentFill with white content.
    val scheme = if (dark) darkColorScheme(
        primary = p.accentOn, onPrimary = p.canvas, background = p.canvas, onBackground = p.text,
        surface = p.panel, onSurface = p.text, surfaceVariant = p.panel2, onSurfaceVariant = p.textSecondary,
        error = p.danger, outline = p.muted,
    ) else lightColorScheme(
        primary = p.accentFill, onPrimary = Color.White, background = p.canvas, onBackground = p.text,
        surface = p.panel, onSurface = p.text, surfaceVariant = p.panel2, onSurfaceVariant = p.textSecondary,
        error = p.danger, outline = p.muted,
    )

    // Content sees the same palette through LocalPalette and, through MaterialTheme, the scheme
    // derived from it.
    CompositionLocalProvider(LocalPalette provides p) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
