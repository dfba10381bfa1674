/*
 * Exposes the album save control as a lazy-list item by handing the context view model to
 * SaveMusicAlbum.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonElement

@Composable
context(vm: AppViewModel)
fun LazyItemScope.FamAudioSaveAlbumItem(album: JsonElement) = SaveMusicAlbum(vm, album)
