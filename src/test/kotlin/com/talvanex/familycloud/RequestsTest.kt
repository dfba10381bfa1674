package com.talvanex.familycloud

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvanex.familycloud.stubs.StubServer
import com.talvanex.familycloud.ui.FamStyle
import com.talvanex.familycloud.ui.fc
import com.talvanex.familycloud.ui.saveFamStyle
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job 52: a member asks for a title, with a reason, and follows the request's state. */
@RunWith(AndroidJUnit4::class)
class RequestsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: StubServer

    @Before fun start() {
        server = startServer(); saveServer(server.baseUrl); saveFamStyle(app, FamStyle(navigation = "bottom"))
        // The admin has let Milo ask for titles.
        server.accounts.find("milo")!!.access = listOf("files", "music", "requests"); server.accounts.saveUsers()
    }
    @After fun stop() = server.stop()

    private fun waitForText(text: String) = compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun requests() = File(server.dataDir, "requests.json").takeIf { it.isFile }?.readText().orEmpty()

    private fun signInAndOpen(user: String, password: String, destination: String) {
        launchMain()
        compose.signInWith(user, password)
        compose.waitUntil(20_000) { compose.onAllNodesWithTag("all-apps").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("all-apps").performClick()
        // The admin's sheet holds more apps than fit above the dock, so the tile is pressed the way
        // accessibility presses it rather than by a touch that could land on the dock.
        compose.onNodeWithTag("suite:$destination").performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test fun aMemberSearchesRequestsWithAReasonAndSeesTheRequestWaiting() {
        File(server.dataDir, "spaces/movies/Quiet Harbor (2021).mp4").writeBytes(ByteArray(64))
        signInAndOpen("milo", "milo-member-pass", "add_media")
        compose.onNodeWithTag("add:query").performTextInput("harbor")
        compose.onNodeWithText("→").performClick()
        waitForText("Quiet Harbor")
        compose.onNodeWithText("Quiet Harbor").performClick()
        compose.onNodeWithText(fc(app, "request_note")).performTextInput("For movie night")
        compose.onNodeWithText(fc(app, "request_button")).performClick()
        compose.waitUntil(20_000) { requests().contains("For movie night") }
        assertEquals(true, requests().contains("\"status\":\"pending\"") && requests().contains("\"username\":\"milo\""))
        // My requests lists it, waiting for the admin.
        compose.onNodeWithTag("all-apps").performClick()
        compose.onNodeWithTag("suite:my_requests").performClick()
        waitForText(fc(app, "request_status_pending"))
        compose.onNodeWithText("Quiet Harbor").assertExists()
    }

    /** A request Milo made for [title], as the server keeps it, in [status]. */
    private fun miloAsked(title: String, status: String = "pending") {
        val milo = server.accounts.find("milo")!!.id
        File(server.dataDir, "requests.json").writeText(
            """[{"id":"1","title":"$title","kind":"movie","year":"","provider":"","providerId":1,"status":"$status","acquiredId":"","note":"","reviewNote":"","userId":$milo,"username":"milo","createdAt":0}]""")
    }

    @Test fun theAdminApprovesAMembersRequest() {
        miloAsked("Quiet Harbor")
        signInAndOpen("dana", "dana-admin-pass", "my_requests")
        waitForText("Quiet Harbor")
        compose.onNodeWithText("Approve").performClick()
        compose.waitUntil(20_000) { requests().contains("\"status\":\"approved\"") }
        // Once reviewed, the row offers no more actions.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Approve").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun aDeclinedRequestShowsAsDeclinedWithNothingToCancel() {
        miloAsked("Quiet Harbor", "declined")
        signInAndOpen("milo", "milo-member-pass", "my_requests")
        waitForText(fc(app, "request_status_declined"))
        assertEquals(0, compose.onAllNodesWithText("Cancel").fetchSemanticsNodes().size)
    }
}
