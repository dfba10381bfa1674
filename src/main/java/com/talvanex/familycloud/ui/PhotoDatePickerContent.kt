/*
 * Renders a two-level photo date picker: a grid of years and, once a year is chosen, a grid of
 * that year's months. The chosen year lives in the caller-owned yearState, where a blank value
 * means no year is chosen. Tapping a year writes it there, and the back button clears it. Which
 * grid and which buttons appear depends on whether the caller passes a non-null months list, not
 * on yearState itself. Picks go out through select as either a year string or a YearMonth string.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.YearMonth
import java.time.format.DateTimeFormatter

@Composable
internal fun PhotoDatePickerContent(
    dates: Remote,
    years: Map<String, List<Map.Entry<YearMonth, Long>>>,
    months: List<Map.Entry<YearMonth, Long>>?,
    select: (String) -> Unit,
    yearState: MutableState<String>,
    yearGrid: LazyGridState,
    monthFormat: DateTimeFormatter,
    retry: () -> Unit,
    context: Context,
    close: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The title shows the picked year itself, e.g. "2021", and a fixed heading while yearState
        // is blank.
        Text(
            text = if (yearState.value.isBlank()) fc("photos_dates") else yearState.value,
            style = FcType.title,
        )
        // Loading or an error takes precedence over any year data, so the years grid stays hidden
        // until dates settle; an empty years map with no error gets the no-dates text instead.
        if (dates.loading || dates.error != null) {
            Box(
                modifier = Modifier.height(180.dp).fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) { BusyOrError(dates, retry) }
        } else if (years.isEmpty()) {
            Text(
                text = fc("photos_no_dates"),
                color = p.textSecondary,
                style = FcType.body,
            )
        } else {
            // The whole-year button appears only in month mode and passes the bare year string to
            // select, so select must accept both year strings and YearMonth strings.
            if (months != null) {
                Button(
                    onClick = { select(yearState.value) },
                    modifier = Modifier.fillMaxWidth().testTag("photos:view-year"),
                ) {
                    Text(yearLabel(context, yearState.value))
                }
            }
            // Keyed by the chosen year so the grid is rebuilt when the year changes
            key(yearState.value) {
                // The month grid gets fresh state inside key, so each year opens scrolled to the
                // top, while the year grid reuses the caller's yearGrid and keeps its scroll
                // position after going back; weight with fill = false lets the grid shrink to its
                // content without pushing the bottom row out.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    modifier = Modifier.weight(1f, fill = false),
                    state = if (months != null) rememberLazyGridState() else yearGrid,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    if (months == null) {
                        // Years appear in the map's key iteration order, and the keys double as
                        // item keys, which the map keeps unique.
                        items(years.keys.toList(), key = { it }) { year ->
                            Button(
                                onClick = { yearState.value = year },
                                modifier = Modifier.fillMaxWidth(),
                                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp),
                                shape = RoundedCornerShape(0.dp),
                            ) {
                                Text(
                                    text = year,
                                    color = p.text,
                                    maxLines = 1,
                                    style = FcType.body,
                                )
                            }
                        }
                    } else {
                        // YearMonth.toString gives ISO text such as "2021-03", used both as the
                        // item key and as the value sent to select, so months must not repeat a
                        // YearMonth.
                        items(months, key = { it.key.toString() }) { entry ->
                            Button(
                                onClick = { select(entry.key.toString()) },
                                modifier = Modifier.fillMaxWidth(),
                                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp),
                                shape = RoundedCornerShape(0.dp),
                            ) {
                                Text(
                                    text = entry.key.format(monthFormat),
                                    color = p.text,
                                    maxLines = 1,
                                    style = FcType.body,
                                )
                            }
                        }
                    }
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // The back button shows only while a year is set; otherwise the 1dp spacer keeps
            // SpaceBetween pushing the close button to the right edge.
            if (yearState.value.isNotBlank()) {
                TextButton(onClick = { yearState.value = "" }) { Text(fc("photos_back_years")) }
            } else {
                Spacer(Modifier.width(1.dp))
            }
            TextButton(onClick = close) { Text(fc("common_close")) }
        }
    }
}

@Composable
private fun yearLabel(context: Context, raw: String): String {
    // Fills the "year" placeholder of the localized text with the raw year string, without any
    // formatting.
    return context.fc("photos_view_year", "year" to raw)
}
