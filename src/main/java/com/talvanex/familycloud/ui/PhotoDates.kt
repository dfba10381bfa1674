/*
 * Loads a family's month-by-month photo index, caches it in the view model, and lets the user pick
 * one month through a two-step dialog of years, then months. photoDateIndex returns a Remote whose
 * value holds a "months" list. photoDateCounts turns that list into an ordered map from month to
 * count. PhotoDatePicker groups the map by year, shows year tiles and then month tiles, and passes
 * the chosen month to select as a yyyy-MM string. photoDateLabel turns such a string into the
 * readable label that the menu item announces. The shared state is vm.photoDateWorkspaces, keyed
 * by family id and URL.
 */
package com.talvanex.familycloud.ui

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonNull

/**
 * Returns the photo index for one family and URL. It either reuses the snapshot in
 * vm.photoDateWorkspaces or fetches with a GET, and it writes fresh network results back into that
 * map once they arrive.
 */
@Composable
fun photoDateIndex(
    vm: AppViewModel,
    familyId: Long,
    url: String,
    revision: Int,
    page: Int,
    enabled: Boolean = true,
): Remote {
    val requestKey = "$familyId:$url"
    // Wrapping the body in key(requestKey, enabled) throws away all remembered state when the
    // family, URL or enabled flag changes. State from one family never leaks into another.
    return key(requestKey, enabled) {
        // The snapshot is read once for each key, revision, page and enabled combination. A write
        // made by the effect below does not change priorSnapshot until one of those four values
        // changes.
        val priorSnapshot = remember(requestKey, revision, page, enabled) { vm.photoDateWorkspaces[requestKey] }
        // A cached index is reused only for the first page, at the same revision and for at most
        // 30 seconds; anything else goes to the network.
        val fresh = priorSnapshot != null && priorSnapshot.revision == revision && page == 0 &&
            SystemClock.elapsedRealtime() - priorSnapshot.savedAt < 30_000L
        // The starting value is the cached index, or JsonNull if there is none, so an earlier
        // result can be shown while a request runs.
        val loaded = remote(
            listOf(requestKey, revision, page, enabled),
            priorSnapshot?.value ?: JsonNull,
        ) {
            // A disabled index always yields JsonNull. A fresh snapshot is returned without any
            // network call.
            if (!enabled) JsonNull else if (fresh) priorSnapshot?.value ?: JsonNull else vm.service.requestJson("GET", url)
        }
        LaunchedEffect(loaded.value) {
            val value = loaded.value
            // Only successful, non-empty network results are stored. The identity check stops the
            // prior snapshot's own value from being saved again as if it were new.
            if (enabled && !fresh && value != JsonNull && loaded.error == null && value !== priorSnapshot?.value) {
                // The shared cache is emptied once it holds twelve entries so it cannot grow without bound.
                if (vm.photoDateWorkspaces.size >= 12) vm.photoDateWorkspaces.clear()
                // Each save records the current time, so the 30-second reuse window starts again
                // from this point.
                vm.photoDateWorkspaces[requestKey] =
                    PhotoDateSnapshot(loaded.value, revision, SystemClock.elapsedRealtime())
            }
        }
        loaded
    }
}

/** Formats a `yyyy-MM` period as full month name and year; any other value is returned unchanged. */
internal fun photoDateLabel(period: String): String = when (period.length) {
    // The branch is chosen by length alone. For example, "2024-03" becomes "March 2024" under an
    // English default locale.
    7 -> java.time.YearMonth.parse(period).format(
        DateTimeFormatter.ofPattern("MMMM yyyy", java.util.Locale.getDefault()))
    else -> period
}

/** Photos-menu entries: open the date picker and, while a period is active, clear it. */
@Composable
internal fun PhotoDateMenuItems(
    activePeriod: String,
    open: () -> Unit,
    clear: () -> Unit,
) {
    DropdownMenuItem(
        text = { Text("Pick date…") },
        onClick = open,
        modifier = Modifier.testTag("photos:dates"),
    )
    // The clearing entry exists only while a period is selected. Its state description reads out
    // that period through photoDateLabel.
    if (activePeriod.isNotEmpty()) {
        DropdownMenuItem(
            text = { Text("All dates") },
            onClick = clear,
            modifier = Modifier.testTag("photos:all-dates").semantics {
                stateDescription = photoDateLabel(activePeriod)
            },
        )
    }
}

/** Month counts from the index, newest first. Rows with an unparsable month, a year outside
 *  1000..9999 or a non-positive count are dropped. */
internal fun photoDateCounts(dates: Remote): Map<java.time.YearMonth, Long> =
    rows(dates.value, "months").mapNotNull {
        // A month that fails to parse becomes null, and its row is then dropped.
        val month = runCatching {
            java.time.YearMonth.parse(str(it, "month"))
        }.getOrNull()
        // Example: the rows 2023-05 with count 3, 2024-01 with count 2, 0999-12 with count 1, and
        // 2022-02 with count 0 give {2024-01=2, 2023-05=3}. Keeping years within 1000..9999 means
        // every key's toString is exactly yyyy-MM.
        val count = num(it, "count").toLong()
        (month?.takeIf { month -> month.year in 1000..9999 && count > 0L } ?: return@mapNotNull null) to count
    }.sortedByDescending { it.first }.toMap()

@Composable
internal fun PhotoDatePicker(
    dates: Remote,
    retry: () -> Unit,
    period: String,
    close: () -> Unit,
    select: (String) -> Unit,
) {
    val context = LocalContext.current
    // The year starts from the first four characters of the active period, so "2023-05" opens the
    // months of 2023. An empty period opens the year list. The choice survives configuration
    // changes.
    var year by rememberSaveable { mutableStateOf(period.take(4)) }
    val years = remember(dates.value) {
        // groupBy keeps the order in which keys first appear. Years therefore run newest first,
        // and the months within each year run newest first.
        photoDateCounts(dates).entries.groupBy { it.key.year.toString() }
    }
    // This is null when the chosen year has no entry in the index, which leads to the "no pictures
    // for" message below.
    val visibleMonths = years[year]
    // This grid state is held outside both grids. The year list keeps its scroll position when the
    // user opens a year and comes back.
    val listState = rememberLazyGridState()
    // Formats months as short names, such as "May" under an English locale, using the default
    // locale at first composition.
    val monthFormatter = remember { DateTimeFormatter.ofPattern("MMM", java.util.Locale.getDefault()) }

    Dialog(
        // Dismissing from a year's months goes back to the year list first.
        onDismissRequest = { if (year.isBlank()) close() else year = "" },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier.widthIn(max = 500.dp).fillMaxWidth(.92f).heightIn(max = 530.dp),
            shape = MaterialTheme.shapes.extraLarge,
            color = p.panel,
        ) {
            Column(Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (year.isBlank()) {
                        Text(
                            "Year",
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.titleLarge,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        IconButton(onClick = close) {
                            Icon(Icons.Default.Close, contentDescription = "Close year picker")
                        }
                    } else {
                        IconButton(onClick = { year = "" }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Change year")
                        }
                        // Only the first four characters of the year are shown in the title.
                        Text(
                            "${year.take(4)} months",
                            Modifier.weight(1f).padding(start = 4.dp),
                            style = MaterialTheme.typography.titleLarge,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }

                // A load error takes priority over every other branch and shows a message with a
                // Retry button.
                if (dates.error != null) {
                    Text(
                        loadFailureMessage(context, "pictures timeline"),
                        Modifier.fillMaxWidth(),
                        color = p.textSecondary,
                    )
                    TextButton(
                        onClick = retry,
                        modifier = Modifier.testTag("photos:date-retry"),
                    ) { Text("Retry") }
                } else if (dates.value == JsonNull) {
                    // Nothing to show until the month index has loaded.
                } else if (year.isBlank()) {
                    if (years.isEmpty()) {
                        Text(
                            "There are no pictures to browse yet.",
                            Modifier.weight(1f).fillMaxWidth(),
                            color = p.textSecondary,
                        )
                    } else {
                        LazyVerticalGrid(
                            columns = GridCells.Adaptive(92.dp),
                            state = listState,
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Each year tile is keyed by its year string, so the grid can track
                            // tiles across updates.
                            items(years.size, key = { years.keys.elementAt(it) }) {
                                val yearKey = years.keys.elementAt(it)
                                PhotoDateTile(
                                    label = yearKey,
                                    count = years.getValue(yearKey).sumOf { month -> month.value },
                                    testTag = "photos:date-year:$yearKey",
                                    onClick = { year = yearKey },
                                )
                            }
                        }
                    }
                } else if (visibleMonths.isNullOrEmpty()) {
                    Text(
                        "There are no pictures to browse for $year yet.",
                        Modifier.weight(1f).fillMaxWidth(),
                        color = p.textSecondary,
                    )
                } else {
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(92.dp),
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // This grid receives no state object, so each year's months open scrolled
                        // to the top.
                        items(visibleMonths.size, key = { visibleMonths[it].key.toString() }) {
                            val month = visibleMonths[it]
                            PhotoDateTile(
                                label = month.key.format(monthFormatter),
                                count = month.value,
                                testTag = "photos:date-month:${month.key}",
                                onClick = { select(month.key.toString()) },
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun PhotoDateTile(
    label: String,
    count: Long,
    testTag: String,
    onClick: () -> Unit,
) {
    val locale = java.util.Locale.getDefault()
    OutlinedCard(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().testTag(testTag),
    ) {
        Column(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(label, maxLines = 1, style = FcType.item)
            Text(
                java.text.NumberFormat.getIntegerInstance(locale).format(count),
                style = FcType.meta,
                color = p.textSecondary,
            )
        }
    }
}
