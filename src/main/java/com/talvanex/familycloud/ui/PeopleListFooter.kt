/*
 * Renders the last item of a lazy list of people, choosing what to show from loading, error,
 * more-pages and list state that is passed in. It changes nothing except the retry and page
 * counters, which it increments by one per tap.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.size
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonElement

// Footer row: spinner while loading, retry/load-more on error/next page, empty
// hint when there are no people at all.
internal class PeopleListFooter(
    private val loading: MutableState<Boolean>,
    private val loadError: MutableState<String?>,
    private val retry: MutableIntState,
    private val hasMore: MutableState<Boolean>,
    private val page: MutableIntState,
    private val people: MutableState<List<JsonElement>>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Branches are checked in order. A spinner hides any error, and an error hides load-more.
        // The empty hint appears only when not loading, with no error and no more pages. If none
        // of these holds, nothing is drawn.
        when {
            loading.value -> CircularProgressIndicator(Modifier.size(24.dp))

            loadError.value != null -> {
                Text(loadError.value ?: "", color = p.danger)
                // Each tap produces a new counter value, for example 2 to 3, so repeated retries
                // are distinct state changes.
                TextButton(onClick = { retry.intValue = retry.intValue + 1 }) { RetryLabel() }
            }

            // Only advances the page counter; nothing is fetched here.
            hasMore.value -> TextButton(onClick = { page.intValue = page.intValue + 1 }) { LoadMoreLabel() }
            people.value.isEmpty() -> Text(fc("photos_people_empty"), style = FcType.body, color = p.textSecondary)
        }
    }
}

@Composable private fun RetryLabel() = Text(fc("retry"))
@Composable private fun LoadMoreLabel() = Text(fc("load_more"))
