/*
 * Tests the cloud browser's tools menu against a fresh StubServer: it sorts by size, trashes a
 * selection after confirmation and opens the trash page. The local tool helper opens the menu,
 * waits for an item's label and clicks it, so every menu action in the test goes through the same
 * path. Results are checked both on screen and in the server's data folders.
 */
package com.talvanex.familycloud

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvanex.familycloud.stubs.StubServer
import com.talvanex.familycloud.ui.fc
import java.io.File
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The cloud browser's tools menu. Its own class, as FilesViewerTest: after FilesTest's dialogs it never went idle. */
@RunWith(AndroidJUnit4::class)
class FilesToolsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: StubServer

    @Before fun start() { server = startServer(); saveServer(server.baseUrl) }
    @After fun stop() = server.stop()

    private fun waitFor(text: String) = compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun waitForTag(tag: String) = compose.waitUntil(30_000) { compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    private fun waitUntil(check: () -> Boolean) = compose.waitUntil(20_000) { compose.waitForIdle(); check() }
    private fun tag(t: String) = compose.onNodeWithTag(t)

    @Test fun theToolsMenuSortsBySizeAndTrashesTheSelection() {
        val home = File(server.dataDir, "spaces/home/dana").apply { mkdirs() }
        // Sizes of 10, 3,000 and 1 byte, chosen so that no two are equal and the size order
        // differs from the name order.
        File(home, "a.txt").writeBytes(ByteArray(10)); File(home, "b.txt").writeBytes(ByteArray(3000)); File(home, "c.txt").writeText("C")
        launchMain()
        compose.signInWith("dana", "dana-admin-pass")
        waitForTag("nav:files")
        tag("nav:files").performClick()
        waitForTag("files:item:c.txt")
        fun tool(key: String) { tag("files:tools").performClick(); waitFor(fc(app, key)); compose.onNodeWithText(fc(app, key)).performClick() }
        // Reads a row's vertical position, so ordering is checked by where rows appear on screen.
        fun top(name: String) = tag("files:item:$name").fetchSemanticsNode().positionInRoot.y
        tool("sort_size")
        // Sorting by size puts the largest first: b.txt at 3,000 bytes, then a.txt at 10 and c.txt
        // at 1; rows sorted by their top edge must match that order.
        waitUntil { listOf("a.txt", "b.txt", "c.txt").sortedBy { top(it) } == listOf("b.txt", "a.txt", "c.txt") }
        // Select, then a tap ticks c.txt; the menu's trash asks before it moves the selection.
        tool("file_select")
        // In select mode a tap ticks the row rather than opening it.
        tag("files:item:c.txt").performClick()
        tool("files_move_to_trash")
        tag("files:dialog-ok").performClick()
        waitUntil { !File(home, "c.txt").exists() }
        // The trash keeps the file with its contents, found anywhere under the user's trash
        // folder.
        assertTrue(File(server.dataDir, "trash/dana").walk().any { it.name == "c.txt" && it.readText() == "C" })
        // The menu's trash page lists it.
        tool("trash_browse")
        waitForTag("storage:trash-list")
        waitFor("c.txt")
    }
}
