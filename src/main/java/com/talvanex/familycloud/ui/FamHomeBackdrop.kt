/*
 * Builds the home dashboard as one scrolling lazy list: a greeting always comes first, then the
 * sections in an order taken from the style's own list followed by the defaults. Each section is
 * added only when the user's access, admin flag or photos flag allows it, and the apps section
 * groups the permitted tiles into rows whose width depends on the chosen layout. The constructor
 * values are passed on to the section composables, and the mutable states let those sections read
 * and change the shared sheet, overlay and storage selection.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talvanex.familycloud.core.Me
import kotlinx.serialization.json.JsonElement

internal class FamHomeBackdrop(
    private val me: Me,
    private val style: FamStyle,
    private val vm: AppViewModel,
    private val preview: Boolean,
    private val admin: (String) -> Unit,
    private val photos: Boolean,
    private val can: (Destination) -> Boolean,
    private val sheetState: MutableState<Boolean>,
    private val overlayState: MutableState<String>,
    private val upload: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val context: Context,
    private val detail: (String, JsonElement) -> Unit,
    private val fullPlayer: () -> Unit,
    private val notice: (String) -> Unit,
    private val navigate: (Destination) -> Unit,
    private val changeStyle: ((FamStyle) -> Unit)?,
    private val pending: Int,
    private val storageCategoryState: MutableState<String?>,
    private val storageRevisionState: MutableIntState,
) {
    @Composable
    internal operator fun BoxScope.invoke() {
        // The bottom padding adds the current bottom chrome inset to the fixed 24dp, so the last
        // section can scroll clear of it.
        LazyColumn(
            modifier = Modifier.fillMaxSize().testTag("home:dashboard"),
            contentPadding = PaddingValues(
                start = 16.dp,
                end = 16.dp,
                top = 12.dp,
                bottom = 24.dp + LocalBottomChromeInset.current,
            ),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // The greeting sits outside the section ordering, so styles can neither move nor hide
            // it. Style sections come before the defaults, and distinct keeps each name's first
            // place: a style listing only "storage" puts it ahead of every default. Names with no
            // branch below add nothing.
            item(key = "greeting") { GreetingItem(me) }
            (style.homeSections + HOME_SECTIONS).distinct()
                .filterNot(style.homeHidden::contains)
                .forEach { section ->
                    when (section) {
                        "add" -> {
                            item(key = "add") {
                                AddItem(me, photos, can, sheetState, preview, overlayState, upload, admin, context, vm)
                            }
                        }

                        "recent" -> {
                            // The recent section needs at least one of videos, books or music to
                            // be allowed.
                            if (can(Destination.VIDEOS) || can(Destination.BOOKS) || can(Destination.MUSIC)) {
                                item(key = "recent") {
                                    RecentItem(vm, me, style, preview, detail, fullPlayer, notice)
                                }
                            }
                        }

                        "new" -> {
                            if (can(Destination.VIDEOS)) {
                                item(key = "new") { NewItem(vm, me, preview, detail, navigate) }
                            }
                        }

                        "apps" -> {
                            // Each tile key is resolved to a destination and kept only if the user
                            // may open it and it is a home tile key. Unknown keys are dropped, and
                            // distinct removes repeats.
                            val tiles = style.homeTiles.mapNotNull { key ->
                                Destination.entries.find {
                                    it.key == key && allowed(it, me.isAdmin, me.access) && it.key in HOME_TILE_KEYS
                                }
                            }.distinct()
                            // The title is added even when no tile survives, and a placeholder
                            // then follows it.
                            item(key = "apps:title") { AppsTitle() }
                            if (tiles.isEmpty()) {
                                item { NoTiles() }
                            }
                            // Any layout name other than the three listed gets four columns.
                            val columns = when (style.homeTileLayout) {
                                "compact" -> 3
                                "roomy" -> 2
                                "list" -> 1
                                else -> 4
                            }
                            // For example, five tiles with "compact" give rows of three and two.
                            // The last row can be short, so the column count is passed along too.
                            val rows = tiles.chunked(columns)
                            // Tiles are distinct, so joining their keys gives each row a key that
                            // is unique in the list.
                            items(rows, key = { row -> "tiles:${row.joinToString { it.key }}" }) { row ->
                                TileRow(row, columns, pending, preview, navigate, style)
                            }
                        }

                        "tips" -> {
                            item(key = "tips") {
                                TipsItem(me, style, preview, can, navigate, sheetState, overlayState, upload, admin, context, vm, changeStyle)
                            }
                        }

                        "admin" -> {
                            if (me.isAdmin) item(key = "admin") { AdminItem(vm, preview, admin) }
                        }

                        "storage" -> {
                            if (me.access.grants("files")) {
                                item(key = "storage") { StorageItem(vm, me, preview, storageCategoryState, storageRevisionState) }
                            }
                        }

                        "backup" -> {
                            if (photos) item(key = "backup") { BackupItem(me, preview, overlayState) }
                        }
                    }
                }
        }
    }
}
