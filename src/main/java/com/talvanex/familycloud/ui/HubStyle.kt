/*
 * Compose building blocks for the hub's glass look, plus a suspending owner-authentication check.
 * HubBackdrop paints a gradient with a hairline grid, records where it sits in the root, and
 * passes that position down through a composition local. Frost reads that position and its own,
 * then draws a blurred copy of the grid shifted by the difference, so the lines inside each pane
 * continue the backdrop's lines. GlassPill draws its label through EtchedText, and the severity
 * helpers map severity strings to a mark and a color. confirmOwner suspends until the system
 * prompt reports success or an error.
 */
package com.talvanex.familycloud.ui

import android.app.KeyguardManager
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Grid spacing, converted to pixels with the current density by both HubBackdrop and Frost so the
 * two grids share one step.
 */
private val GRID = 44.dp

/** The backdrop origin, so glass panes can draw the grid aligned to it. */
private val LocalBackdropOrigin = staticCompositionLocalOf { mutableStateOf(Offset.Zero) }

/**
 * Draws 1px vertical and horizontal lines every step pixels across the whole draw area, placed so
 * that a line falls on origin and on each multiple of step from it.
 */
private fun DrawScope.grid(origin: Offset, alpha: Float, step: Float) {
    val color = Color.White.copy(alpha = alpha)
    // Kotlin's % keeps the sign of the dividend, so the second add-and-mod keeps the start in [0,
    // step) for negative origins. With origin.x = -100 and step = 44: -100 % 44 = -12, plus 44
    // gives 32, mod 44 stays 32, and -100 + 3 × 44 = 32.
    var x = ((origin.x % step) + step) % step
    while (x < size.width) {
        drawLine(color, Offset(x, 0f), Offset(x, size.height), 1f)
        x += step
    }
    var y = ((origin.y % step) + step) % step
    while (y < size.height) {
        drawLine(color, Offset(0f, y), Offset(size.width, y), 1f)
        y += step
    }
}

/** The app backdrop: a gradient with a faint hairline grid. */
@Composable
fun HubBackdrop(content: @Composable BoxScope.() -> Unit) {
    // Backdrop position in root coordinates, written after each layout pass; this state object is
    // what the panes receive.
    val origin = remember { mutableStateOf(Offset.Zero) }
    val step = with(LocalDensity.current) { GRID.toPx() }
    val dark = P.isDark
    // The theme flag chooses a radial gradient in dark mode or a vertical gradient in light mode.
    val bg = if (dark) {
        Brush.radialGradient(
            listOf(Color(0xFF1A2C3D), Color(0xFF0D1720), Color(0xFF091017)),
            center = Offset(540f, 0f),
            radius = 2200f,
        )
    } else {
        Brush.verticalGradient(listOf(Color(0xFFF2F5FA), Color(0xFFE6ECF4)))
    }
    Box(
        Modifier
            .fillMaxSize()
            .onGloballyPositioned { origin.value = it.positionInRoot() }
            .background(bg)
            .drawBehind { grid(Offset.Zero, alpha = if (dark) 0.045f else 0.045f, step = step) },
    ) {
        // The state object itself is provided, not its value, so panes read the latest position
        // when they draw and redraw when it changes.
        CompositionLocalProvider(LocalBackdropOrigin provides origin) { content() }
    }
}

/** Frosted glass chrome: a blurred grid layer under a translucent tinted column. */
@Composable
fun Frost(
    modifier: Modifier = Modifier,
    radius: Dp = 20.dp,
    padding: PaddingValues = PaddingValues(16.dp),
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(radius)
    // Glass = the backdrop blurred through a translucent tint, not a solid
    // card — so the hub background reads through, with a faint grid inside.
    val rootOrigin = LocalBackdropOrigin.current
    // This pane's own position in root coordinates, written after layout and read at draw time
    // together with rootOrigin.
    val frostOrigin = remember { mutableStateOf(Offset.Zero) }
    val step = with(LocalDensity.current) { GRID.toPx() }
    val dark = P.isDark
    // The shadow is applied before the clip so it stays outside the rounded shape. The blurred
    // layer and the column are clipped to that shape.
    Box(
        modifier
            .shadow(14.dp, shape, clip = false, ambientColor = Color.Black.copy(alpha = 0.25f), spotColor = Color.Black.copy(alpha = 0.45f))
            .clip(shape)
            .onGloballyPositioned { frostOrigin.value = it.positionInRoot() }
            .then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier),
    ) {
        // matchParentSize makes this layer cover the whole pane without affecting its size. The
        // blur applies only to this grid layer, not to the content.
        Box(
            Modifier
                .matchParentSize()
                .blur(6.dp)
                .drawBehind {
                    // The difference is the backdrop's top-left in pane-local coordinates. For a
                    // pane at (100, 300) over a backdrop at (0, 0), with step 44, the origin is
                    // (-100, -300), so the first local vertical line is at x = 32, root x = 132 =
                    // 3 × 44, on a backdrop line.
                    grid(rootOrigin.value - frostOrigin.value, alpha = if (dark) 0.09f else 0.07f, step = step)
                },
        )
        // The translucent tint and the gradient border sit above the blurred grid; this column
        // sets the size of the pane.
        Column(
            Modifier
                .fillMaxWidth()
                .background(if (dark) Color(0xA812202E) else Color(0xC8FFFFFF), shape)
                .border(
                    1.dp,
                    Brush.verticalGradient(
                        listOf(
                            Color.White.copy(alpha = if (dark) 0.16f else 0.9f),
                            Color.White.copy(alpha = if (dark) 0.06f else 0.4f),
                        ),
                    ),
                    shape,
                )
                .padding(padding),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = content,
        )
    }
}

/** Text with a soft light/shadow offset — reads etched and embossed. */
@Composable
fun EtchedText(
    text: String,
    style: TextStyle,
    color: Color = if (P.isDark) Color(0xFFF4F8FB) else Color(0xFF101828),
    modifier: Modifier = Modifier,
) {
    val dark = P.isDark
    // The supplied modifier goes on the wrapping Box, not on either Text.
    Box(modifier) {
        // A light copy drawn 1dp lower shows below the main text's bottom edge as a highlight.
        Text(
            text,
            color = if (dark) Color.White.copy(alpha = 0.26f) else Color.White,
            style = style,
            modifier = Modifier.offset(y = 1.dp),
        )
        // The real text, drawn second so it stays on top, casts a hard dark shadow 1.5px upward;
        // blurRadius 0 keeps that edge crisp.
        Text(
            text,
            color = color,
            style = style.copy(
                shadow = Shadow(
                    color = Color.Black.copy(alpha = if (dark) 0.6f else 0.18f),
                    offset = Offset(0f, -1.5f),
                    blurRadius = 0f,
                ),
            ),
        )
    }
}

/** A glass pill button. */
@Composable
fun GlassPill(
    label: String,
    modifier: Modifier = Modifier,
    solid: Boolean = true,
    enabled: Boolean = true,
    danger: Boolean = false,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(24.dp)
    val dark = P.isDark
    // A danger pill swaps the cool tint for a red one; solid only changes the fill alphas and
    // whether there is a shadow.
    val tint = Color(if (danger) 0xFFE4756A else 0xFFD6E2EE)
    val glassFill = Brush.verticalGradient(
        listOf(
            tint.copy(alpha = if (solid) 0.22f else 0.08f),
            tint.copy(alpha = if (solid) 0.07f else 0.03f),
            tint.copy(alpha = if (solid) 0.11f else 0.05f),
        ),
    )
    // Bright at the top and dark at the bottom, so the edge reads as a rim
    // rather than ink.
    val glassRim = Brush.verticalGradient(
        listOf(
            Color.White.copy(alpha = if (dark) 0.5f else 0.9f),
            Color.White.copy(alpha = 0.12f),
            Color.Black.copy(alpha = 0.20f),
        ),
    )
    // Modifier order matters: the shadow sits outside the clip, and the fill, rim and click ripple
    // sit inside it. The padding comes last, so the whole pill, including its padding, stays
    // clickable.
    Box(
        modifier
            .heightIn(min = 48.dp)
            .shadow(if (solid) 10.dp else 0.dp, shape, clip = false, spotColor = Color.Black.copy(alpha = 0.5f))
            .clip(shape)
            .background(glassFill)
            .border(1.dp, glassRim, shape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 18.dp),
        contentAlignment = Alignment.Center,
    ) {
        val style = FcType.item.copy(fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // The disabled color overrides the danger color.
        val color =
            if (!enabled) P.muted
            else if (danger) Color(if (dark) 0xFFF4B0A6 else 0xFFB42318)
            else Color(if (dark) 0xFFF4F8FB else 0xFF101828)
        EtchedText(label, style, color)
    }
}

/** Tracked uppercase mono — the hub's eyebrow labels. */
@Composable
fun Kicker(text: String, color: Color = P.textSecondary, modifier: Modifier = Modifier) {
    Text(
        text.uppercase(),
        modifier = modifier,
        color = color,
        style = FcType.label.copy(fontFamily = plexMono, letterSpacing = 0.13.em),
    )
}

/**
 * Any string other than "problem" or "warning", the empty string included, gets the circle mark.
 */
fun severityMark(severity: String): String = when (severity) {
    "problem" -> "▲"
    "warning" -> "◆"
    else -> "●"
}

/**
 * Uses the same fallback as severityMark, so unknown severities get the info color.
 */
fun severityColor(severity: String): Color = when (severity) {
    "problem" -> HubColor.problem
    "warning" -> HubColor.warning
    else -> HubColor.info
}

/**
 * Ask Android for owner authentication (biometric or device credential).
 * Returns true without prompting when no lock screen is configured or the
 * device runs below Android 11.
 */
suspend fun confirmOwner(context: Context): Boolean {
    val keyguard = context.getSystemService(KeyguardManager::class.java)
    // A null KeyguardManager fails the != true test just as an unsecured device does, so both
    // return true.
    if (keyguard?.isDeviceSecure != true) return true
    // setAllowedAuthenticators with DEVICE_CREDENTIAL needs API 30, so older devices skip the
    // prompt.
    if (Build.VERSION.SDK_INT < 30) return true
    return suspendCancellableCoroutine { cont ->
        val cancel = CancellationSignal()
        // Cancelling the waiting coroutine dismisses the system prompt through the signal.
        cont.invokeOnCancellation { cancel.cancel() }
        val prompt = BiometricPrompt.Builder(context)
            .setTitle(fc(context, "fix_auth_title"))
            .setSubtitle(fc(context, "fix_auth_subtitle"))
            .setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_STRONG or
                    BiometricManager.Authenticators.DEVICE_CREDENTIAL,
            )
            .build()
        // Callbacks run on the main executor, and the coroutine resumes from there.
        prompt.authenticate(cancel, context.mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                // The isActive check avoids resuming a coroutine that has already been cancelled.
                if (cont.isActive) cont.resume(true)
            }

            // Any error, a user cancel included, resolves to false. onAuthenticationFailed is not
            // overridden, so an unrecognized attempt leaves the prompt open for another try.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                if (cont.isActive) cont.resume(false)
            }
        })
    }
}
