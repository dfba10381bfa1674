/*
 * Draws one row of the home screen's new-titles list as a poster. The row is chosen by index, and
 * tapping it opens that title's detail.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.serialization.json.JsonElement

class HomeNewItem(private val items: List<JsonElement>, private val vm: AppViewModel, private val preview: Boolean, private val detail: (String, JsonElement) -> Unit) {
    @Composable
    operator fun invoke(p1: LazyItemScope, p2: Int) {
        // p2 is the lazy-list index and must lie within items.
        val item = items[p2]
        // remember keeps one action per detail and item pair, so recomposition reuses it and does
        // not allocate a new one.
        HomePoster(vm, str(item, "poster"), str(item, "title"), fc(if (str(item, "type") == "Movie") "home_movie" else "home_show"), null, "home:new:${str(item, "id")}", !preview, remember(detail, item) { HomeNewDetailAction(detail, item) })
    }
}

/** A new title opens its detail the way a recent one does. */
internal typealias HomeNewDetailAction = HomeRecentOpenLibrary
