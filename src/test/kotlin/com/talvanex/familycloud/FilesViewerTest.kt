/*
 * Checks that a text file in the cloud opens in the app's own viewer, using a fresh StubServer per
 * test. The test signs in, opens the files destination, opens the file's actions sheet, picks the
 * view action and waits until the file's text appears on screen.
 */
package com.talvanex.familycloud

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvanex.familycloud.stubs.StubServer
import com.talvanex.familycloud.ui.fc
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** A cloud file opens in the app's viewer. Its own class: after FilesTest's dialogs it never went idle. */
@RunWith(AndroidJUnit4::class)
class FilesViewerTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: StubServer

    @Before fun start() { server = startServer(); saveServer(server.baseUrl) }
    @After fun stop() = server.stop()

    @Test fun aTextFileOpensInTheViewer() {
        // Written before the app starts, so the first listing already contains the file.
        File(server.dataDir, "spaces/home/dana").apply { mkdirs() }.resolve("minutes.txt").writeText("minutes of the meeting")
        launchMain()
        compose.signInWith("dana", "dana-admin-pass")
        compose.waitUntil(30_000) { compose.onAllNodesWithTag("nav:files").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("nav:files").performClick()
        compose.waitUntil(30_000) { compose.onAllNodesWithTag("files:item:minutes.txt").fetchSemanticsNodes().isNotEmpty() }
        // Matches the actions button inside this file's row, since each row has one with the same
        // description.
        compose.onNode(hasContentDescription(fc(app, "actions")) and hasAnyAncestor(hasTestTag("files:item:minutes.txt"))).performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText(fc(app, "cloud_view")).fetchSemanticsNodes().isNotEmpty() }
        // Invokes the node's click action directly through semantics instead of sending a touch
        // gesture.
        compose.onNodeWithText(fc(app, "cloud_view")).performSemanticsAction(SemanticsActions.OnClick)
        // The viewer shows the server's text, so seeing it proves the file's contents were fetched
        // and shown.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("minutes of the meeting").fetchSemanticsNodes().isNotEmpty() }
    }
}
