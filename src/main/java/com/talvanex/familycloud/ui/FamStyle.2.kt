package com.talvanex.familycloud.ui

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import kotlinx.serialization.json.Json

/** Named palettes: accent colour and dark-mode canvas. */
val FAM_PALETTES = listOf(
    Triple("Graphite", 0xFF82BEFF, 0xFF181818),
    Triple("Ocean", 0xFF5ED9E8, 0xFF071B24),
    Triple("Forest", 0xFF8FD3AD, 0xFF0D1C19),
    Triple("Amethyst", 0xFFC5A5FF, 0xFF171122),
    Triple("Rose", 0xFFF0ABC4, 0xFF21141D),
    Triple("Ember", 0xFFF2AF7D, 0xFF211810),
    Triple("Sand", 0xFFD8C394, 0xFF1D1C18),
    Triple("Slate", 0xFFB7C7D9, 0xFF151C25),
    Triple("Mint", 0xFF80D8C2, 0xFF0B1D1C),
    Triple("Monochrome", 0xFFD8DEEA, 0xFF111318),
)

val LocalBottomChromeInset = staticCompositionLocalOf { 0.dp }

val LocalFamStyle = staticCompositionLocalOf { FamStyle() }

/**
 * The default is a no-op, so saves made outside a provider are dropped.
 */
val LocalSaveFamStyle = staticCompositionLocalOf<(FamStyle) -> Unit> { {} }

fun readFamStyle(context: Context): FamStyle {
    val json = context.getSharedPreferences("famapp-appearance", Context.MODE_PRIVATE)
        .getString("appearance", null)
    val parsed = runCatching {
        // A missing or unparseable save falls back to the shipped defaults rather than failing.
        Json.decodeFromString(FamStyle.serializer(), json ?: "")
    }.getOrDefault(FamStyle())
    // Saves without a workspace version that still hold the old bottom-bar defaults move to the
    // workspace layout with the current default pins.
    val shipped = FamStyle()
    // Both version checks below test the raw JSON text for the key name, so a field left at its
    // default still counts as present once written. The move to the workspace layout happens only
    // when the key is absent, navigation is "bottom" and the pins are exactly the old list in that
    // order.
    val effective = if (
        json?.contains("workspaceVersion") == true ||
        parsed.navigation != "bottom" || parsed.pinned != listOf("home", "files", "photos", "videos")
    ) parsed else parsed.copy(navigation = "workspace", pinned = shipped.pinned)
    // Saves below home version 2 lose their home tiles, section order, hidden sections and tile
    // layout, and take the current defaults.
    val migrated = if (effective.homeVersion >= 2) effective else effective.copy(
        homeTiles = shipped.homeTiles,
        homeSections = HOME_SECTIONS,
        homeHidden = emptyList(),
        homeTileLayout = "icons",
        homeVersion = 2,
    )
    val remappedStart = if (migrated.start in listOf("movies", "tv")) "videos" else migrated.start
    // Every field is clamped to a valid range, for example blur 30 becomes 24 and opacity 0.05
    // becomes 0.1. Pins outside the allowed set are removed, and so are duplicates.
    return migrated.copy(
        start = remappedStart,
        palette = migrated.palette.coerceIn(0, FAM_PALETTES.lastIndex),
        // Non-finite values fall back to the shipped defaults; finite ones are clamped.
        blur = if (migrated.blur.isFinite()) migrated.blur.coerceIn(0f, 24f) else 2f,
        refraction = if (migrated.refraction.isFinite()) migrated.refraction.coerceIn(0f, 90f) else 48f,
        opacity = if (migrated.opacity.isFinite()) migrated.opacity.coerceIn(0.1f, 1f) else 0.38f,
        // 4 regular slots, plus a workspace slot when navigation is "workspace".
        pinned = migrated.pinned.filter { it in listOf("home", "files", "photos", "videos", "family", "music", "books", "documents", "add_media", "admin") }.distinct().take(if (migrated.navigation == "workspace") 5 else 4),
        faceSize = migrated.faceSize.coerceIn(0, 3),
        homeTiles = migrated.homeTiles.filter { it in listOf("files", "photos", "videos", "admin", "family", "music", "books", "documents", "add_media", "my_requests", "storage") }.distinct(),
        // Saved order first, then any known sections not yet saved; unknown ids are dropped.
        homeSections = (migrated.homeSections + HOME_SECTIONS).filter { it in HOME_SECTIONS }.distinct(),
        homeHidden = migrated.homeHidden.filter { it in HOME_SECTIONS }.distinct(),
        homeTileLayout = migrated.homeTileLayout.takeIf { it in listOf("icons", "roomy", "compact", "list") } ?: "icons",
        // Saves without an admin summary version that still hold the old default list get the current
        // defaults; other saves below version 3 gain the "people" and "updates" lines.
        homeAdminStats = (if (json?.contains("adminSummaryVersion") != true && migrated.homeAdminStats == listOf("disk", "media_requests", "storage_requests", "alerts")) shipped.homeAdminStats
            else if (migrated.adminSummaryVersion >= 3 && json?.contains("adminSummaryVersion") == true) migrated.homeAdminStats
            else migrated.homeAdminStats + listOf("people", "updates"))
            .filter { it in HOME_STATS }.distinct(),
        adminSummaryVersion = 3,
        homeRecentLimit = migrated.homeRecentLimit.coerceIn(1, 6),
    )
}

fun saveFamStyle(context: Context, style: FamStyle) {
    // commit() writes synchronously, and check() throws IllegalStateException when the write
    // fails, so callers see the failure.
    val written = context.getSharedPreferences("famapp-appearance", Context.MODE_PRIVATE).edit()
        .putString("appearance", Json.encodeToString(FamStyle.serializer(), style))
        .commit()
    check(written)
}

// Parses a "#RRGGBB" colour; anything else yields the fallback.
fun parseColor(value: String, fallback: Color) = runCatching {
    // The pattern admits only six hex digits. Without it, parseColor would also take alpha forms
    // and colour names. runCatching covers anything parseColor still rejects.
    if (!value.matches(Regex("#[0-9a-fA-F]{6}"))) fallback else Color(android.graphics.Color.parseColor(value))
}.getOrDefault(fallback)

@Composable
fun FamTheme(style: FamStyle, content: @Composable () -> Unit) {
    // Any mode other than "dark" or "system" renders light.
    val dark = style.mode == "dark" || (style.mode == "system" && isSystemInDarkTheme())
    // Out-of-range indexes fall back to the first palette, so unclamped styles still render.
    val base = FAM_PALETTES.getOrElse(style.palette) { FAM_PALETTES[0] }
    val brand = parseColor(style.accent, Color(base.second))
    // In light mode the canvas default ignores the palette, and only an explicit canvas colour
    // changes it.
    val canvas = parseColor(style.canvas, Color(if (dark) base.third else 0xFFF3F6FB))
    val defaultAccent = if (dark) darkPalette(Accent(base.first, brand, brand)) else lightPalette(Accent(base.first, brand, brand))
    // Base surface carries the rendered canvas hue, so cards and docks sit on whatever was chosen.
    val base2 = defaultAccent.copy(
        canvas = canvas,
        panel = lerp(canvas, Color.White, if (dark) 0.055f else 0.70f),
        panel2 = lerp(canvas, Color.White, if (dark) 0.095f else 0.40f),
        // Solid material uses an opaque panel tone; glass uses the tint at the chosen opacity.
        glassSheet = if (style.material == "solid") {
            // These are the same mix values as panel, so solid glass matches the panel exactly.
            // For example, light mode is 70% of the way from canvas to white.
            lerp(canvas, Color.White, if (dark) 0.055f else 0.700f)
        } else {
            // The chosen opacity replaces any alpha the tint colour would carry.
            parseColor(style.tint, lerp(canvas, Color.White, if (dark) 0.080f else 0.800f)).copy(alpha = style.opacity)
        },
    )
    // This runs after every successful composition and writes to shared GlassLab state, so the
    // last composed theme wins.
    SideEffect {
        // Solid material disables the glass shader; refraction and fringe apply only to liquid.
        GlassLab.enabled.value = style.material != "solid"
        GlassLab.refraction.floatValue = if (style.material == "liquid") style.refraction else 0f
        GlassLab.blurPx.floatValue = style.blur
        GlassLab.fringe.floatValue = if (style.material == "liquid") 1f else 0f
    }

    val scheme = if (dark) {
        darkColorScheme(
            primary = brand, onPrimary = Color(0xFF102032), secondary = brand,
            secondaryContainer = brand.copy(alpha = .18f), onSecondaryContainer = base2.text,
            background = canvas, onBackground = base2.text,
            surface = base2.panel, onSurface = base2.text, surfaceVariant = base2.panel2,
            onSurfaceVariant = base2.textSecondary, inverseSurface = base2.panel2, inverseOnSurface = base2.text,
        )
    } else {
        lightColorScheme(
            primary = brand, onPrimary = Color(0xFF102032), secondary = brand,
            secondaryContainer = brand.copy(alpha = .18f), onSecondaryContainer = base2.text,
            background = canvas, onBackground = base2.text,
            surface = base2.panel, onSurface = base2.text, surfaceVariant = base2.panel2,
            onSurfaceVariant = base2.textSecondary, inverseSurface = base2.panel2, inverseOnSurface = base2.text,
        )
    }
    // Status/navigation bars follow the app's effective mode, not the system's.
    val context = LocalContext.current
    // When the context is not an Activity, the bar appearance is left unchanged.
    SideEffect {
        (context as? Activity)?.window?.let { window ->
            WindowCompat.getInsetsController(window, window.decorView).apply {
                isAppearanceLightStatusBars = !dark
                isAppearanceLightNavigationBars = !dark
            }
        }
    }
    // Dock motion state lives at the theme root so it outlives individual pages.
    val dockMotion = remember { DockMotion() }
    val baseDensity = LocalDensity.current
    // For example, a 1.0 system font scale becomes 1.12 with "large". Unknown values keep 1.
    val typeScale = when (style.text) { "large" -> 1.12f; "small" -> .92f; else -> 1f }
    // The text-size setting scales fontScale only; dp sizes keep their pixels.
    CompositionLocalProvider(
        LocalDockMotion provides dockMotion,
        LocalPalette provides base2, LocalFamStyle provides style,
        LocalDensity provides Density(
            density = baseDensity.density, fontScale = baseDensity.fontScale * typeScale,
        ),
    ) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
