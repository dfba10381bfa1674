package com.talvanex.familycloud

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvanex.familycloud.stubs.StubServer
import com.talvanex.familycloud.ui.fc
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Jobs 54–55: the family's members and invitations, as the admin runs them. */
@RunWith(AndroidJUnit4::class)
class AdminTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: StubServer

    @Before fun start() { server = startServer(); saveServer(server.baseUrl) }
    @After fun stop() = server.stop()

    private fun milo() = server.accounts.find("milo")!!
    private fun waitFor(text: String) = compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun waitForTag(tag: String) = compose.waitUntil(15_000) { compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    private fun signIn(user: String, password: String) {
        launchMain()
        waitFor(fc(app, "sign_in"))
        compose.onNodeWithText(fc(app, "email")).performTextInput(user)
        compose.onNodeWithText(fc(app, "password")).performTextInput(password)
        compose.onNodeWithText(fc(app, "sign_in")).performClick()
        compose.waitUntil(40_000) { compose.onAllNodesWithTag("nav:files", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun adminInvitesAFamilyMemberAndRevokesTheInvitation() {
        signIn("dana", "dana-admin-pass")
        compose.onNodeWithTag("nav:admin", useUnmergedTree = true).performClick()
        waitForTag("people:invite")
        compose.onNodeWithTag("people:invite").performClick()
        compose.onNodeWithTag("invite-name").performTextInput("Ines")
        compose.onNodeWithTag("feature:files").performClick()
        compose.onNodeWithTag("invite-create").performClick()
        waitForTag("invite:code")
        val code = server.dataDir.resolve("invitations.json").readText()
        assertTrue(code.contains("\"Ines\"") && code.contains("\"files\""))
        compose.onNodeWithText(fc(app, "dismiss")).performClick()
        compose.onNodeWithTag("people:invitations").performClick()
        waitFor("Ines")
        compose.onNodeWithText("Ines").performClick()
        compose.onNodeWithText(fc(app, "people_confirm")).performClick()
        compose.waitUntil(15_000) { !server.dataDir.resolve("invitations.json").readText().contains("Ines") }
    }

    @Test fun aMemberCannotOpenTheAdminPages() {
        signIn("milo", "milo-member-pass")
        assertTrue(compose.onAllNodesWithTag("nav:admin", useUnmergedTree = true).fetchSemanticsNodes().isEmpty())
        assertFalse(compose.onAllNodesWithTag("people:invite").fetchSemanticsNodes().isNotEmpty())
    }
}
