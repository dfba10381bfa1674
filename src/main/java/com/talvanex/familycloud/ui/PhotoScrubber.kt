/*
 * Groups photo JSON elements by the month of their takenAt value and overlays a photo grid with a
 * right-edge month scrubber. The viewport maps grid item keys to months to find the visible month,
 * which sets the thumb's place on a vertical track and the text of a date bubble. Dragging the
 * thumb turns finger position into a track fraction and a month index. On release, a different
 * month is passed to jump and held in jumpedMonth, so the thumb and bubble show it until a timeout
 * clears it.
 */
package com.talvanex.familycloud.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.talvanex.familycloud.core.photoMonthKey
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlin.math.roundToInt

/**
 * Photos whose takenAt is missing, not numeric or not finite go under the "" key, which the
 * viewport skips with its isNotEmpty checks.
 */
fun photoGroups(items: List<JsonElement>): Map<String, List<JsonElement>> =
  items.groupBy { photo ->
    (obj(photo)["takenAt"] as? JsonPrimitive)?.doubleOrNull?.takeIf(Double::isFinite)?.let(::photoMonthKey) ?: ""
  }

@Composable
fun PhotoTimelineViewport(
  grid: LazyGridState,
  groups: Map<String, List<JsonElement>>,
  months: List<String>,
  initialMonth: String,
  enabled: Boolean,
  jump: (String) -> Unit,
  content: @Composable () -> Unit,
) {
  // With no months there is nothing to scrub, and later steps would index an empty list with denom
  // at -1.
  if (months.isEmpty()) {
    content()
    return
  }
  // Keys match the grid's item keys: "month:<month>" for each header and the id of each photo.
  // With toMap, a repeated id keeps the month of its last occurrence.
  val idToMonth = remember(groups) {
    groups.flatMap { (month, photos) ->
      listOf("month:$month" to month) + photos.map { str(it, "id") to month }
    }.toMap()
  }
  val visibleMonth by remember(grid, idToMonth, initialMonth) {
    derivedStateOf {
      val visible = grid.layoutInfo.visibleItemsInfo
      // Uses the first visible item with a non-empty month. If nothing is laid out yet,
      // initialMonth is used; otherwise the last non-empty group key, or "".
      visible.firstNotNullOfOrNull { idToMonth[it.key]?.takeIf(String::isNotEmpty) }
        ?: if (visible.isEmpty()) initialMonth else groups.keys.lastOrNull { it.isNotEmpty() } ?: ""
    }
  }
  val denom = months.lastIndex
  // A month not in months gives -1, which is clamped to the first month.
  val monthIndex = months.indexOf(visibleMonth).coerceAtLeast(0)
  // The pointer block restarts only when months or sizes change, so it reads the current index and
  // callback through these updated states.
  val latestMonthIndex by rememberUpdatedState(monthIndex)
  val jumpMonth by rememberUpdatedState(jump)
  // null means no drag; otherwise it holds the thumb position as a fraction from 0 to 1 along the
  // track.
  var dragFraction by remember(months) { mutableStateOf<Float?>(null) }
  var showBubble by remember { mutableStateOf(false) }
  // A month reached by a jump takes precedence over the grid-derived month until the bubble
  // timeout clears it.
  var jumpedMonth by remember(initialMonth) { mutableStateOf(initialMonth.ifEmpty { null }) }
  val active = grid.isScrollInProgress || dragFraction != null
  // Keep the date bubble visible briefly after scrolling or jumping stops.
  LaunchedEffect(active, jumpedMonth) {
    when {
      active || jumpedMonth != null -> {
        showBubble = true
        if (!active) { delay(1_100); showBubble = false; jumpedMonth = null }
      }
      showBubble -> { delay(850); showBubble = false }
    }
  }
  val thumb = 38.dp
  val edge = 46.dp
  val bottomInset = LocalBottomChromeInset.current
  val density = LocalDensity.current
  val displayedIndex = jumpedMonth?.let(months::indexOf)?.takeIf { it >= 0 } ?: monthIndex
  // While dragging, the fraction picks the label: with 5 months (denom 4), 0.6 × 4 = 2.4 rounds to
  // index 2.
  val labelIndex = dragFraction?.let { (it * denom).roundToInt().coerceIn(0, denom) } ?: displayedIndex
  val label = photoDateLabel(months[labelIndex])
  val scrubLabel = fc("photos_date_scroll")
  BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
    // The thumb top's travel range is the height minus the bottom inset, the thumb and a 12 dp
    // margin, floored at zero.
    val track = (maxHeight - bottomInset - thumb - 12.dp).coerceAtLeast(0.dp)
    val trackPx = with(density) { track.toPx() }
    val edgePx = with(density) { edge.toPx() }
    val thumbPx = with(density) { thumb.toPx() }
    val insetPx = with(density) { 6.dp.toPx() }
    // For example, index 1 with denom 4 gives 0.25, placing the thumb a quarter of the way down
    // the track.
    val base = if (denom == 0) 0f else labelIndex.toFloat() / denom
    val thumbOffset = track * (dragFraction ?: base)
    // Scrubbing is off with a single month or no track, which also keeps denom and trackPx from
    // being divisors of zero.
    val scrubModifier = if (!enabled || denom == 0 || trackPx <= 0f) Modifier else Modifier.pointerInput(
      months, trackPx, edgePx, thumbPx, insetPx,
    ) {
      awaitEachGesture {
        // The Initial pass with requireUnconsumed false sees the press before the grid's own
        // scroll handling does.
        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        // The hit area uses the grid-derived index, not a jumped month, and insetPx matches the
        // thumb's 6 dp offset.
        val top = insetPx + trackPx * latestMonthIndex / denom
        // Only presses that land on the thumb start a scrub.
        if (down.position.x < size.width - edgePx || down.position.y !in top..(top + thumbPx)) return@awaitEachGesture
        down.consume()
        // Keeps the grab point under the finger, so the thumb does not snap its top to the touch.
        val grabOffset = down.position.y - top
        var selected = latestMonthIndex
        dragFraction = latestMonthIndex.toFloat() / denom
        // The finally block clears dragFraction on release, break or cancellation, which ends the
        // drag and hides the track line.
        try {
          var event: PointerEvent?
          do {
            event = awaitPointerEvent(PointerEventPass.Initial)
            // The tracked pointer is gone, so the scrub ends without a jump.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            // Another handler has taken this pointer, so the scrub is abandoned.
            if (change.isConsumed) break
            change.consume()
            if (!change.pressed) {
              val destination = months[selected]
              // A jump happens only when the chosen month differs from the grid's current one.
              if (selected != latestMonthIndex) { jumpedMonth = destination; jumpMonth(destination) }
              break
            }
            // For example, trackPx 400, insetPx 15, grabOffset 10 and y 225 give (225−10−15)/400 =
            // 0.5, which with denom 4 selects index 2.
            val fraction = ((change.position.y - grabOffset - insetPx) / trackPx).coerceIn(0f, 1f)
            dragFraction = fraction
            selected = (fraction * denom).roundToInt()
          } while (event != null)
        } finally { dragFraction = null }
      }
    }
    Box(modifier = Modifier.fillMaxSize().then(scrubModifier)) {
      content()
      if (enabled && denom > 0 && trackPx > 0f) {
        // The track line is drawn only while a drag is in progress.
        if (dragFraction != null) {
          Box(
            modifier = Modifier.align(Alignment.TopEnd).padding(top = 10.dp, end = 13.dp).width(2.dp).height(track + thumb - 8.dp)
              .background(P.textSecondary.copy(alpha = .45f), CircleShape),
          )
        }
        Box(
          modifier = Modifier.align(Alignment.TopEnd).offset(y = 6.dp + thumbOffset).size(edge, thumb)
            .testTag("photos:date-thumb").semantics {
              contentDescription = scrubLabel; stateDescription = label
              // These actions step to the months next to the grid-derived month. At either end of
              // the list only one action exists.
              customActions = listOfNotNull(
                months.getOrNull(monthIndex - 1)?.let { month -> CustomAccessibilityAction(photoDateLabel(month)) { jumpMonth(month); true } },
                months.getOrNull(monthIndex + 1)?.let { month -> CustomAccessibilityAction(photoDateLabel(month)) { jumpMonth(month); true } },
              )
            },
          contentAlignment = Alignment.CenterEnd,
        ) {
          Column(
            modifier = Modifier.padding(end = 4.dp).size(20.dp, 30.dp).background(P.panel, CircleShape)
              .border(1.dp, P.accentOn, CircleShape),
            verticalArrangement = Arrangement.spacedBy(3.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
          ) { repeat(2) { Box(Modifier.size(8.dp, 1.dp).background(P.accentOn)) } }
        }
      }
      // The bubble moves with the thumb and shows during scrolling or dragging and for the delay
      // afterwards.
      AnimatedVisibility(
        visible = enabled && (active || showBubble),
        modifier = Modifier.align(Alignment.TopEnd).offset(y = 6.dp + thumbOffset).padding(end = 43.dp),
      ) {
        Surface(shape = MaterialTheme.shapes.large, color = P.panel, tonalElevation = 4.dp) {
          Text(
            text = label, color = P.text, style = FcType.item,
            modifier = Modifier.padding(horizontal = 13.dp, vertical = 8.dp).testTag("photos:scroll-date"),
          )
        }
      }
    }
  }
}
