package com.talvanex.familycloud

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvanex.familycloud.core.Transfer
import com.talvanex.familycloud.core.TransferRunner
import com.talvanex.familycloud.core.TransferState
import com.talvanex.familycloud.core.TusClient
import com.talvanex.familycloud.data.TransferWorker
import com.talvanex.familycloud.stubs.StubServer
import com.talvanex.familycloud.ui.fc
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Jobs 13–19 and 25: cloud folders, uploads, downloads, file actions, the clipboard and the queue. */
@RunWith(AndroidJUnit4::class)
class FilesTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: StubServer
    private lateinit var main: ActivityScenario<MainActivity>

    @Before fun start() {
        server = startServer(); saveServer(server.baseUrl)
        // FileProvider keeps each authority's roots in a static cache, and every Robolectric test
        // has a new cache folder.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }
    @After fun stop() = server.stop()

    private val home get() = File(server.dataDir, "spaces/home/dana").apply { mkdirs() }
    private val family get() = File(server.dataDir, "spaces/family")

    private fun waitFor(text: String) = compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun waitForTag(tag: String) = compose.waitUntil(30_000) { compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    private fun waitUntil(check: () -> Boolean) = compose.waitUntil(20_000) { compose.waitForIdle(); check() }

    /** Signs in as Dana and opens a files destination from the navigation bar. */
    private fun openFiles(key: String = "files") {
        main = launchMain()
        waitFor(fc(app, "sign_in"))
        compose.onNodeWithText(fc(app, "email")).performTextInput("dana")
        compose.onNodeWithText(fc(app, "password")).performTextInput("dana-admin-pass")
        compose.onNodeWithText(fc(app, "sign_in")).performClick()
        waitForTag("nav:files")
        go(key)
    }

    private fun go(key: String) {
        compose.onNodeWithTag("nav:$key").performClick()
        waitForTag("files:refresh")
    }

    private fun row(name: String) { waitForTag("files:item:$name") }

    @Test fun browseFoldersWithBreadcrumbsHistoryAndSearch() {
        File(home, "Trips/Rome").mkdirs()
        File(home, "Trips/Rome/plan.txt").writeText("day one")
        File(home, "notes.txt").writeText("x")
        openFiles()
        row("notes.txt")
        compose.onNodeWithTag("files:item:Trips").performClick()
        row("Rome")
        compose.onNodeWithTag("files:item:Rome").performClick()
        row("plan.txt")
        compose.onNodeWithTag("files:crumb:").performClick()
        row("notes.txt")
        compose.onNodeWithTag("files:back").performClick()
        row("plan.txt")
        // A file added on the server shows after a refresh; the search narrows the folder.
        File(home, "Trips/Rome/tickets.pdf").writeBytes(ByteArray(10))
        compose.onNodeWithTag("files:refresh").performClick()
        row("tickets.pdf")
        compose.onNodeWithText(fc(app, "search")).performTextInput("tick")
        compose.waitUntil(5_000) { compose.onAllNodesWithTag("files:item:plan.txt").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun copyIntoFamilyAsksBeforeSharing() {
        File(home, "recipe.txt").writeText("soup")
        openFiles()
        row("recipe.txt")
        compose.onNodeWithTag("files:item:recipe.txt").performTouchInput { longClick() }
        compose.onNodeWithTag("files:copy").performClick()
        go("family")
        compose.onNodeWithTag("files:paste").performClick()
        // Nothing is shared until the confirmation.
        assertFalse(File(family, "recipe.txt").exists())
        compose.onAllNodes(hasText(fc(app, "file_paste_confirm")) and hasClickAction()).onLast().performClick()
        waitUntil { File(family, "recipe.txt").isFile }
        assertEquals("soup", File(family, "recipe.txt").readText())
        assertEquals("soup", File(home, "recipe.txt").readText())
    }

    @Test fun pasteOfAChangedFileIsRefusedAndChangesNothing() {
        File(home, "list.txt").writeText("eggs")
        openFiles()
        row("list.txt")
        compose.onNodeWithTag("files:item:list.txt").performTouchInput { longClick() }
        compose.onNodeWithTag("files:copy").performClick()
        // Someone changes the file after it was chosen.
        File(home, "list.txt").writeText("eggs, milk")
        go("family")
        compose.onNodeWithTag("files:paste").performClick()
        compose.onAllNodes(hasText(fc(app, "file_paste_confirm")) and hasClickAction()).onLast().performClick()
        waitFor("snapshot changed")
        assertFalse(File(family, "list.txt").exists())
    }
}
