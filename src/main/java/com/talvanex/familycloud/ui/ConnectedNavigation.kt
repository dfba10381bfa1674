/*
 * Draws a bottom dock of pinned destinations whose glass panel dips into a notch under a floating
 * lens that marks the current destination. ConnectedNavigation picks the slots and drives a shared
 * DockMotion through dockSettle whenever the destination changes. On each composition it rebuilds
 * a DockAnchor from the animated position, so cradleShape, the lens notch and the overlay icon all
 * line up with the slot row. The geometry helpers work in dp and scale to pixels only inside the
 * shape. workspaceScroll reads the same DockMotion from LocalDockMotion to collapse or reopen the
 * dock as content scrolls.
 */
package com.talvanex.familycloud.ui

import android.os.Build
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.math.pow

/**
 * When nothing provides a DockMotion, ConnectedNavigation remembers a private one and
 * workspaceScroll does nothing, so scroll collapsing needs a provided instance.
 */
internal val LocalDockMotion = staticCompositionLocalOf<DockMotion?> { null }

/**
 * Maps a fractional slot position to a lens centre in dp, using the same side inset as the slot
 * row's padding so centres match slot midpoints. The half-width is capped at 58 and kept 15 from
 * either edge, but never below 8. Example: width 400, count 5, position 0 gives inset 19, centre
 * 19 + 362 × 0.5 / 5 = 55.2 and half min(58, 40.2, 329.8) = 40.2.
 */
internal fun dockAnchor(width: Float, count: Int, position: Float): DockAnchor {
  val inset = minOf(19f, width * .065f)
  val center = inset + (width - inset * 2f) * (position + .5f) / count.coerceAtLeast(1)
  return DockAnchor(center, minOf(58f, minOf(center - 15f, width - center - 15f)).coerceAtLeast(8f))
}

/**
 * The sin(πt) envelope makes the wave zero at both ends of the width, and the (sin + 1) term keeps
 * it between 0 and amp, so edges only ever bow inward.
 */
private fun edgeWave(x: Float, width: Float, amp: Float, phase: Float): Float {
  val t = (x / width.coerceAtLeast(1f)).coerceIn(0f, 1f)
  return amp * .5f * (kotlin.math.sin(2.4f * t * Math.PI.toFloat() - phase) + 1f) * kotlin.math.sin(t * Math.PI.toFloat())
}

/**
 * The smoothstep weight is 0 at the lens centre and 1 from half away, so the border wave fades out
 * under the notch instead of fighting it.
 */
private fun cradleWave(anchor: DockAnchor, center: Float, half: Float, size: Size, density: Float, x: Float, phase: Float = anchor.wavePhase): Float {
  val t = (kotlin.math.abs(x - center) / half.coerceAtLeast(1f)).coerceIn(0f, 1f)
  val weight = t * t * (3f - 2f * t)
  return edgeWave(x, size.width, anchor.borderWave * density, phase) * weight
}

// Top edge height at x: a smooth notch around the active slot, the border wave elsewhere.
private fun cradleTop(center: Float, half: Float, depth: Float, anchor: DockAnchor, density: Float, size: Size, x: Float): Float {
  val distance = kotlin.math.abs(x - center)
  if (distance >= half) return cradleWave(anchor, center, half, size, density, x)
  // Within the inner half of the notch t is 0 and the full depth applies; it then eases to 0 at
  // the rim. Example: half 40 and distance 30 gives t 0.5, ease 0.5, so half the depth. The ripple
  // term is zero at both t = 0 and t = 1.
  val t = ((distance / half - .5f) * 2f).coerceIn(0f, 1f)
  val ease = t * t * (3f - 2f * t)
  return cradleWave(anchor, center, half, size, density, x) + depth * (1f - ease) +
    anchor.ripple * density * kotlin.math.sin(t * Math.PI.toFloat()) * kotlin.math.sin(2f * t * Math.PI.toFloat() - anchor.wavePhase)
}

/**
 * Builds the panel outline in pixels, with 14dp rounded corners, by sampling 128 segments along
 * the top through cradleTop and 128 back along the bottom. Positive y points down, so depth pushes
 * the top edge down into a notch.
 */
private fun cradleShape(anchor: DockAnchor, density: Float) = GenericShape { size, _ ->
  val radius = 14f * density
  val center = anchor.center * density
  val half = anchor.half * density
  val depth = anchor.depth * density
  moveTo(0f, radius)
  quadraticBezierTo(0f, 0f, radius, cradleTop(center, half, depth, anchor, density, size, radius))
  for (i in 1..128) {
    val x = radius + (size.width - radius * 2f) * i / 128f
    lineTo(x, cradleTop(center, half, depth, anchor, density, size, x))
  }
  quadraticBezierTo(size.width, 0f, size.width, radius)
  lineTo(size.width, size.height - radius)
  // The bottom edge uses the border wave shifted by 1.8 in phase and scaled to 0.65, subtracted
  // from the height so it bows upward.
  quadraticBezierTo(size.width, size.height, size.width - radius, size.height - cradleWave(anchor, center, half, size, density, size.width - radius, anchor.wavePhase + 1.8f) * .65f)
  for (i in 1..128) {
    val x = size.width - radius - (size.width - radius * 2f) * i / 128f
    lineTo(x, size.height - cradleWave(anchor, center, half, size, density, x, anchor.wavePhase + 1.8f) * .65f)
  }
  quadraticBezierTo(0f, size.height, 0f, size.height - radius)
  close()
}

@Composable
fun ConnectedNavigation(current: Destination, frame: AppContentFrame, navigate: (Destination) -> Unit, all: () -> Unit, pending: Int, admin: Boolean) {
  val style = LocalFamStyle.current
  val access = LocalFeatureAccess.current
  // Keeps only pinned keys that match a destination allowed for this user and access. It drops
  // duplicates and caps the list at 5 in workspace mode or 4 otherwise.
  val destinations = style.pinned.mapNotNull { key ->
    Destination.entries.firstOrNull { it.key == key && it.allowed(admin, access) }
  }.distinct().take(if (style.navigation == "workspace") 5 else 4)
  // Outside workspace mode a trailing null slot is appended for All apps; null never equals
  // current, so that slot is never selected.
  val slots: List<Destination?> = destinations + if (style.navigation == "workspace") emptyList() else listOf<Destination?>(null)
  // Only workspace mode with no allowed pinned destinations can reach this early return.
  if (slots.isEmpty()) return
  // A current destination that is not pinned gives −1; that hides the lens and notch and shows
  // every resting icon.
  val active = destinations.indexOf(current)
  val motion = LocalDockMotion.current ?: remember { DockMotion() }
  val position = motion.position.value
  val jiggle = motion.jiggle
  // Reopens the dock on every navigation. The first run snaps without animation. Later runs
  // animate only when something differs, and coroutineScope waits for all three dockSettle
  // animations, so a key change cancels them mid-flight.
  LaunchedEffect(active, current, slots) {
    motion.collapsed = false
    val target = active.coerceAtLeast(0).toFloat()
    if (motion.destination == null) { motion.position.snapTo(target); motion.destination = current.key }
    else if (motion.destination != current.key || kotlin.math.abs(position - target) > .001f || kotlin.math.abs(jiggle.value) > .001f) {
      motion.destination = current.key
      coroutineScope { dockSettle(motion, target, jiggle) }
    }
  }
  val dockOpen = animateFloatAsState(if (motion.collapsed) 0f else 1f, spring(stiffness = 340f), label = "dock size")
  val open = dockOpen.value
  val density = LocalDensity.current
  val lift = 14f * open
  // Open, the block is 82dp, with the glass 68dp tall and pushed down 14dp to leave room above for
  // the lens. Collapsed, both are 52dp with no lift.
  val baseHeight = 52f + 30f * open
  BoxWithConstraints(
    Modifier.fillMaxWidth().height(baseHeight.dp).testTag("nav:dock")
      .pointerInput(destinations, current) {
        var drag = 0f
        detectHorizontalDragGestures(onDragStart = { drag = 0f }, onDragEnd = {
          if (kotlin.math.abs(drag) > 48.dp.toPx() && destinations.isNotEmpty()) {
            val from = active
            // Dragging left (negative) moves to the next pinned slot and dragging right to the
            // previous one, clamped to pinned destinations, so swipes never reach All apps. An
            // unpinned current jumps to slot 0.
            val target = if (from < 0) 0 else (from + if (drag < 0) 1 else -1).coerceIn(destinations.indices)
            if (target != from) navigate(destinations[target])
          }
        }) { change, amount -> drag += amount; change.consume() }
      }
  ) {
    val widthDp = maxWidth.value
    // Clamped because the position spring can overshoot past the first or last slot.
    val anchor = dockAnchor(widthDp, slots.size, position.coerceIn(0f, (slots.size - 1).toFloat()))
    // motion.wave runs from 0 to 1, so this amplitude starts at 1 and decays to 0 with a 1.5 power
    // curve, scaled down as the dock closes.
    val wave = (1f - motion.wave.value).coerceIn(0f, 1f).pow(1.5f) * open
    // A jiggle of ±1 widens the notch by 9dp, still kept 15dp from either edge. Depth scales with
    // openness, and ripple is 0.4 of the 11dp border wave.
    val anchorState = anchor.copy(half = minOf(anchor.half + kotlin.math.abs(jiggle.value) * 9f, minOf(anchor.center - 15f, widthDp - anchor.center - 15f)), depth = 44f * open, ripple = 11f * wave * .4f, wavePhase = motion.wave.value * 15.7f, borderWave = 11f * wave, width = widthDp)
    // The notch and lens backdrop are used only with an active slot and a mostly open dock;
    // otherwise the panel is a plain rounded rectangle.
    val shape = if (active >= 0 && open > .05f) cradleShape(anchorState, density.density) else RoundedCornerShape(18.dp)
    val notch = if (active >= 0 && open > .05f) LensNotch(anchorState.center * density.density, anchorState.half * density.density, anchorState.depth * density.density, anchorState.ripple * density.density, anchorState.wavePhase, anchorState.borderWave * density.density) else null
    // The solid panel fill is added only below API 33.
    Box(Modifier.fillMaxWidth().height((baseHeight - lift).dp).offset(y = lift.dp).testTag("nav:glass-block").clip(shape).then(if (Build.VERSION.SDK_INT < 33) Modifier.background(P.panel) else Modifier).lensBackdrop(frame, with(density) { 14.dp.toPx() }, notch).glassChrome(shape))

    // The padding equals dockAnchor's inset, and equal weights make slot i centred at inset + (i +
    // 0.5) × slot width, exactly where the anchor puts position i.
    Row(Modifier.fillMaxSize().padding(horizontal = minOf(19f, widthDp * .065f).dp).selectableGroup(), Arrangement.Start, Alignment.Top) {
      slots.forEachIndexed { index, destination ->
        val selected = destination == current
        val label = fc(destination?.key ?: "all_apps")
        val interaction = remember { MutableInteractionSource() }
        Column(Modifier.weight(1f).fillMaxHeight().testTag(if (destination == null) "all-apps" else "nav:${destination.key}").semantics { contentDescription = label }
          .selectable(selected, interaction, indication = null, role = Role.Tab) { if (destination == null) all() else navigate(destination) }, Arrangement.Top, Alignment.CenterHorizontally) {
          Spacer(Modifier.height((8f + 18f * open).dp))
          Box(Modifier.size((34f - 2f * open).dp), contentAlignment = Alignment.Center) {
            // The selected slot draws no resting icon; the overlay lens draws it instead.
            if (!selected) {
              val restAnchor = dockAnchor(widthDp, slots.size, index.toFloat())
              // A resting icon is hidden while the lens centre is within 34dp and fully visible
              // from 46dp. Example: 40dp away gives (40 − 34) / 12 = 0.5 alpha.
              val restDepth = if (active < 0) 1f else ((kotlin.math.abs(restAnchor.center - anchorState.center) - 34f) / 12f).coerceIn(0f, 1f)
              Box(Modifier.fillMaxSize().graphicsLayer { alpha = restDepth }, contentAlignment = Alignment.TopStart) { DockIcon(frame, false) { slotGlyph(destination) } }
            }
          }
          if (open > .7f) Spacer(Modifier.height(3.dp))
          // Labels appear only above 0.7 openness, and the admin label carries the pending count.
          if (open > .7f) Text(if (destination == Destination.ADMIN && pending > 0) "$label · $pending" else label, color = P.text, fontSize = 11.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
      }
    }
    val overlaySize = 34f + 10f * open
    // Open, the lens is 44dp with its top at 30 − 22 = 8dp. Its x comes straight from the anchor
    // centre, which already includes the inset.
    if (active >= 0) Box(Modifier.offset(x = (anchorState.center - overlaySize / 2f).dp, y = (26f + 4f * open - overlaySize / 2f).dp).size(overlaySize.dp).testTag("nav:active-lens"), contentAlignment = Alignment.Center) { DockIcon(frame, true) { ExpandedDestinationIcon(current, dockOpen) } }
  }
}

/**
 * Moves the lens to the [target] slot: the position springs there while the notch wobbles out of
 * a full jiggle and the border wave plays through once.
 */
internal fun CoroutineScope.dockSettle(motion: DockMotion, target: Float, jiggle: Animatable<Float, AnimationVector1D>) {
  launch { motion.position.animateTo(target, spring(dampingRatio = .72f, stiffness = 260f)) }
  // With 0.3 damping the jiggle swings below zero before settling, which is why its readers take
  // the absolute value.
  launch { jiggle.snapTo(1f); jiggle.animateTo(0f, spring(dampingRatio = .3f, stiffness = 320f)) }
  launch { motion.wave.snapTo(0f); motion.wave.animateTo(1f, tween(900)) }
}

/** A resting slot's icon; the trailing slot with no destination stands for "All apps". */
@Composable
private fun slotGlyph(destination: Destination?) {
  Icon(destination?.let { suiteIcon(it) } ?: FcIcons.grid, null, Modifier.size(20.dp), tint = P.textSecondary)
}

@Composable
private fun DockIcon(frame: AppContentFrame, selected: Boolean, content: @Composable () -> Unit) {
  val shape = RoundedCornerShape(if (selected) 14.dp else 12.dp)
  val density = LocalDensity.current
  val solid = LocalFamStyle.current.material == "solid"
  // The solid material uses a panel gradient; otherwise a translucent white-to-accent gradient
  // sits over the backdrop. A selected icon gets a larger radius and shadow and a brighter border.
  Box(Modifier.fillMaxSize().shadow(if (selected) 7.dp else 4.dp, shape).clip(shape).then(if (Build.VERSION.SDK_INT < 33) Modifier.background(P.panel) else Modifier).lensBackdrop(frame, with(density) { 14.dp.toPx() }).background(if (solid) Brush.verticalGradient(listOf(P.panel2, P.panel)) else Brush.linearGradient(listOf(Color.White.copy(alpha = .28f), P.accentOn.copy(alpha = .19f), P.accentOn.copy(alpha = .07f)))).border(1.dp, Color.White.copy(alpha = if (selected) .64f else .35f), shape), contentAlignment = Alignment.Center) { content() }
}

@Composable
fun Modifier.workspaceScroll(): Modifier {
  val motion = LocalDockMotion.current
  // Remembered per motion so a new DockMotion gets a fresh connection and travel total.
  val connection = remember(motion) { object : NestedScrollConnection { var travel = 0f
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
      if (source == NestedScrollSource.UserInput && motion != null) {
        // A change of direction discards the travel collected so far.
        if (travel * available.y < 0f) travel = 0f
        travel += available.y
        // Example: deltas of −8, −8, −8 reach −24 and collapse the dock; a later +5 resets travel
        // to 5 and a following +6 reaches 11 and reopens it. Returning Offset.Zero consumes
        // nothing, so the content still scrolls.
        if (travel < -18f) motion.collapsed = true
        if (travel > 10f) motion.collapsed = false
      }
      return Offset.Zero
    }
  } }
  return this.nestedScroll(connection)
}
