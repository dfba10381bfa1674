/*
 * Shows a photo library as a three-column grid grouped by month, and switches to a full-screen
 * swipe viewer when the shared photos state holds a viewer index of zero or more. PhotosTab starts
 * the first load, polls while any thumbnail is still pending, and chooses between the spinner,
 * error, empty and grid views. Grid turns the flat item list into header and tile rows and asks
 * the view model for more items as scrolling nears the end. Tile and Viewer both call openViewer:
 * an item's list index opens the viewer and -1 closes it. A reload counter from the poll loop is
 * added to thumbnail URLs so the images are fetched again.
 */
package com.talvanex.familycloud.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.talvanex.familycloud.core.GalleryItem
import kotlinx.coroutines.delay
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Months are formatted in UTC as the full month name followed by a four-digit year, so an item
 * taken near a local midnight can be grouped under the neighbouring month.
 */
private val monthFmt = DateTimeFormatter.ofPattern("MMMM yyyy").withZone(ZoneOffset.UTC)
/**
 * takenAt is read as epoch milliseconds, and every item without it gets the single "Undated"
 * label, so all undated items are grouped together.
 */
private fun monthOf(i: GalleryItem): String =
    i.takenAt?.let { monthFmt.format(Instant.ofEpochMilli(it.toLong())) } ?: "Undated"

// ---------------------------------------------------------------------------
// Photos — monthly grid with month headers and a full-screen swipe viewer.
// ---------------------------------------------------------------------------
@Composable
fun PhotosTab(vm: AppViewModel, s: Screen.App) {
    val st = s.photos
    // Keyed on Unit, so this runs once when the tab enters composition; the no-argument call is
    // the first load, unlike loadPhotos(true) in Grid, which asks for more.
    LaunchedEffect(Unit) { vm.loadPhotos() }
    // Each increment changes the URL of every ready thumbnail, which makes the tiles fetch their
    // images again.
    var reloadTick by remember { mutableIntStateOf(0) }

    // Pending-thumbnail poll loop: while any item's thumb is "pending", poll every 3s
    // and bump reloadTick so the tiles reload their images.
    val hasPending = st.items.any { it.thumb == "pending" }
    // The effect is cancelled and relaunched whenever hasPending flips, so polling starts when a
    // pending thumbnail appears and its coroutine is cancelled once none remain.
    LaunchedEffect(hasPending) {
        while (st.items.any { it.thumb == "pending" }) {
            delay(3000)
            // pollPending receives the increment as a callback; when it runs is up to pollPending.
            vm.pollPending { reloadTick++ }
        }
    }

    // The header and grid are not composed while the viewer is open, so state remembered inside
    // Grid, such as the scroll position, is created anew when the viewer closes.
    if (st.viewerIndex >= 0) { Viewer(vm, st); return }

    Column(Modifier.fillMaxSize()) {
        Column(Modifier.padding(horizontal = 18.dp)) {
            Spacer(Modifier.height(14.dp))
            Text("PHOTOS", style = FcType.label, color = p.accentOn)
            Spacer(Modifier.height(6.dp))
            Text("Photos", style = FcType.title, color = p.text)
            Spacer(Modifier.height(12.dp))
        }
        when {
            // The spinner and error views show only while the list is empty, so a failing or
            // ongoing load of a later page keeps the loaded items on screen.
            st.loading && st.items.isEmpty() -> CenterBox { CircularProgressIndicator(color = p.goldOn) }
            st.error != null && st.items.isEmpty() -> CenterBox { Text("Couldn't load photos", style = FcType.item, color = p.text) }
            st.items.isEmpty() -> CenterBox { Text("No photos yet", style = FcType.item, color = p.text) }
            else -> Grid(vm, st, reloadTick)
        }
    }
}

/**
 * Fills the space, centres the content both ways and keeps side padding so long messages wrap.
 */
@Composable
private fun CenterBox(content: @Composable () -> Unit) =
    Column(Modifier.fillMaxSize().padding(horizontal = 32.dp), verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally) { content() }

@Composable
private fun Grid(model: AppViewModel, st: PhotosState, reloadTick: Int) {
    val grid = rememberLazyGridState()
    // Load more once the last visible item is within 12 of the end of the grid.
    LaunchedEffect(grid, st.items.size) {
        // snapshotFlow emits only when the boolean changes, so one loadPhotos(true) call happens
        // each time the end comes near. Relaunching on items.size checks again after a page
        // arrives. The count includes header rows: with 60 rows, a last visible index of 48 gives
        // 48 >= 48, which is true.
        snapshotFlow {
            val last = grid.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            last >= grid.layoutInfo.totalItemsCount - 12
        }.collect { near -> if (near) model.loadPhotos(true) }
    }
    // Month headers span all 3 columns; the first tile of each month is the
    // "lead" and spans 2.
    val rows = remember(st.items) {
        val out = mutableListOf<GridRow>()
        var last: String? = null
        st.items.forEachIndexed { i, item ->
            val m = monthOf(item)
            // A header is added whenever the label differs from the previous item's label, and its
            // count covers the whole list. For labels A, A, B the rows are Header(A,2), lead Tile
            // 0, Tile 1, Header(B,1), lead Tile 2. i is the position in st.items, not in rows, so
            // it matches the viewer's page.
            if (m != last) { out += GridRow.Header(m, st.items.count { monthOf(it) == m }); out += GridRow.Tile(item, i, true); last = m }
            else out += GridRow.Tile(item, i, false)
        }
        out
    }
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        modifier = Modifier.fillMaxSize().padding(horizontal = 14.dp),
        state = grid,
        contentPadding = PaddingValues(bottom = 110.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // Header keys get an "h:" prefix so they stay apart from item ids, because keys must be
        // unique in the grid. A lead tile spans 2 of the 3 columns, so the next tile fills the
        // third cell of that row.
        items(rows.size, key = { idx -> val r = rows[idx]; when (r) {
            is GridRow.Header -> "h:${r.month}"; is GridRow.Tile -> r.item.id } },
            span = { idx -> when (val r = rows[idx]) {
                is GridRow.Header -> GridItemSpan(3); is GridRow.Tile -> GridItemSpan(if (r.lead) 2 else 1) } }) { idx ->
            when (val row = rows[idx]) {
                is GridRow.Header -> Text("${row.month} · ${row.count}", style = FcType.label, color = p.muted,
                    modifier = Modifier.padding(horizontal = 2.dp, vertical = 8.dp))
                is GridRow.Tile -> Tile(model, row, reloadTick)
            }
        }
    }
}

/**
 * A square cell that passes its list index to openViewer when tapped; any thumb value other than
 * ready or pending shows only the background.
 */
@Composable
internal fun Tile(model: AppViewModel, tile: GridRow.Tile, reloadTick: Int) {
    val item = tile.item
    Box(
        Modifier.aspectRatio(1f).background(p.panel, RoundedCornerShape(4.dp))
            .clickable { model.openViewer(tile.index) },
        contentAlignment = Alignment.TopStart,
    ) {
        if (item.thumb == "ready") {
            // The r query value changes with reloadTick, so the image loader sees a new URL and
            // fetches it again.
            AsyncImage(model = "${model.thumbUrl(item.id)}?r=$reloadTick", contentDescription = item.name,
                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        if (item.thumb == "pending") {
            CircularProgressIndicator(Modifier.size(14.dp).align(Alignment.TopEnd).padding(top = 6.dp, end = 6.dp).padding(0.dp), strokeWidth = 2.dp, color = p.goldOn)
        }
        if (item.kind == "video") {
            Text("▶", style = FcType.item, color = Color.White, modifier = Modifier.align(Alignment.Center))
        }
    }
}

@Composable
private fun Viewer(vm: AppViewModel, st: PhotosState) {
    // System back closes the viewer the same way as the on-screen arrow, by setting the index to
    // -1.
    BackHandler { vm.openViewer(-1) }
    // initialPage is read only when the pager state is first created. The page count lambda reads
    // st.items.size, so items added later become more pages.
    val pager = rememberPagerState(initialPage = st.viewerIndex) { st.items.size }
    Box(Modifier.fillMaxSize().background(Color(0xFF05090D))) {
        HorizontalPager(pager, modifier = Modifier.fillMaxSize()) { idx ->
            val item = st.items[idx]
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Fit shows the whole preview inside the screen, so the dark background shows
                // around images whose shape does not match the screen.
                AsyncImage(
                    model = vm.previewUrl(item.id),
                    contentDescription = item.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
                if (item.kind == "video") {
                    Text("Video playback arrives in the next build", style = FcType.meta, color = Color.White.copy(0.8f),
                        modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 120.dp))
                }
            }
        }
        // Top chrome: back + filename + camera badge
        val cur = st.items.getOrNull(pager.currentPage)
        // The top bar follows the current page. getOrNull returns null for an index out of range,
        // and the name then shows as empty.
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text("‹", style = FcType.title, color = Color.White, modifier = Modifier.clickable { vm.openViewer(-1) }.padding(end = 16.dp))
            Column {
                Text(cur?.name ?: "", style = FcType.item, color = Color.White, maxLines = 1)
                if (cur?.fromCamera == true) Text("FROM YOUR CAMERA", style = FcType.label, color = p.goldOn)
            }
        }
        // Save to My Files — only for camera-upload items.
        if (cur?.fromCamera == true) {
            // cur is a local val checked for fromCamera == true, so it is smart-cast to non-null
            // here. Saving acts on the page shown at the moment of the tap.
            Row(
                Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 24.dp).height(56.dp)
                    .glassChrome(RoundedCornerShape(28.dp))
                    .clickable { vm.savePhotoToFiles(cur.id) }
                    .padding(horizontal = 22.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(8.dp).background(p.goldOn, CircleShape)); Spacer(Modifier.width(10.dp))
                Text("SAVE TO MY FILES", style = FcType.label, color = Color.White)
            }
        }
    }
}
