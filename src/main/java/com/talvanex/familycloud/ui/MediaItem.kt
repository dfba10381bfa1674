/*
 * Renders one media list entry as a Panel around FamDownloadDetail, passing along the view model
 * and the shared kind and revision state.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.serialization.json.JsonElement

/**
 * Indexes straight into items, so index must be within range.
 */
@Composable
fun LazyItemScope.MediaItem(index: Int, items: List<JsonElement>, vm: AppViewModel, kind: MutableState<String>, revision: MutableIntState) = Panel { FamDownloadDetail(items[index], vm, kind, revision) }
