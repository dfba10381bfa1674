/*
 * Checks signing in and out, password changes, sessions ended by the server, and moving around the
 * app against a local test server. Each test starts a server and saves its address before
 * launching MainActivity. Results are checked in the UI and in the server's account records:
 * session counts, the forced-change flag and the stored password hash. Tests that launch twice
 * close the first activity with use, so only one activity runs at a time.
 */
package com.talvanex.familycloud

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvanex.familycloud.stubs.Passwords
import com.talvanex.familycloud.stubs.StubServer
import com.talvanex.familycloud.ui.FamStyle
import com.talvanex.familycloud.ui.fc
import com.talvanex.familycloud.ui.saveFamStyle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Signing in and out, the password, the session's end and moving around. */
@RunWith(AndroidJUnit4::class)
class SessionTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: StubServer

    /**
     * Every test gets its own server, and the app is pointed at it before anything launches.
     */
    @Before fun start() { server = startServer(); saveServer(server.baseUrl) }
    /**
     * Activities launched without use stay open; only the server is stopped here.
     */
    @After fun stop() = server.stop()

    /**
     * Throws if the account is missing, so a wrong name fails at once.
     */
    private fun account(name: String) = server.accounts.find(name)!!

    /**
     * Unlike RequestsTest's helper, this matches substrings and waits at most 15 seconds.
     */
    private fun waitFor(text: String) = compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun signIn(user: String, password: String) {
        compose.signInWith(user, password)
    }

    @Test fun signInOpensTheAppAndStaysSignedInAcrossLaunches() {
        launchMain().use { signIn("dana", "dana-admin-pass"); waitFor("Dana Reyes") }
        // Signing in leaves exactly one session on the server for Dana.
        assertEquals(1, server.accounts.sessionCount(account("dana").id))
        // A new launch checks the kept session with the server and goes straight in.
        launchMain().use { waitFor("Dana Reyes") }
    }

    @Test fun wrongPasswordShowsTheServersMessage() {
        launchMain()
        signIn("dana", "not-it")
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Wrong username or password.").fetchSemanticsNodes().isNotEmpty() }
        // The error node carries the server's own message, word for word.
        compose.onNodeWithTag("auth:error").assertTextEquals("Wrong username or password.")
    }

    @Test fun anotherAccountWaitsUntilTheRememberedOneIsForgotten() {
        launchMain().use { signIn("dana", "dana-admin-pass"); waitFor("Dana Reyes") }
        // The server ended the session while the app was away: the next launch asks again.
        server.accounts.revokeSessions(account("dana").id)
        launchMain()
        signIn("milo", "milo-member-pass")
        // Signing in as Milo is held back, naming the remembered account, until it is forgotten.
        waitFor(app.getString(R.string.fa_account_switch_pending, "dana"))
        compose.onNodeWithText("Use another account").performClick()
        compose.onNodeWithText("Forget").performClick()
        // After Forget, the same sign-in succeeds.
        signIn("milo", "milo-member-pass")
        waitFor("Milo Reyes")
    }

    @Test fun forcedPasswordChangeThenSignInWithTheNewOne() {
        launchMain()
        // Rosa's account must change its password first, so sign-in leads to the change form.
        signIn("rosa", "rosa-temp-pass")
        waitFor(fc(app, "current_password"))
        compose.onNodeWithText(fc(app, "current_password")).performTextInput("rosa-temp-pass")
        compose.onNodeWithText(fc(app, "new_password")).performTextInput("rosa-own-pass")
        compose.onNodeWithText(fc(app, "password_confirm")).performTextInput("rosa-own-pass")
        compose.onNodeWithText(fc(app, "save")).performClick()
        // A forced change ends in sign-out, so the new password is used straight away.
        signIn("rosa", "rosa-own-pass")
        waitFor("Rosa Reyes")
        // The server clears the forced-change flag once the new password is saved.
        assertFalse(account("rosa").mustChangePassword)
    }

    @Test fun signOutEndsTheSessionOnTheServer() {
        launchMain()
        signIn("rosa", "rosa-temp-pass")
        waitFor(fc(app, "sign_out"))
        compose.onNodeWithText(fc(app, "sign_out")).performClick()
        waitFor(fc(app, "sign_in"))
        // Signing out removes Rosa's session on the server, not just on the phone.
        compose.waitUntil(5_000) { server.accounts.sessionCount(account("rosa").id) == 0 }
        // A chosen sign-out leaves no remembered account to offer.
        assertEquals(0, compose.onAllNodesWithText("Use another account").fetchSemanticsNodes().size)
    }

    @Test fun aSessionEndedByTheServerReturnsToSignIn() {
        launchMain()
        signIn("dana", "dana-admin-pass")
        waitFor("Dana Reyes")
        server.accounts.revokeSessions(account("dana").id)
        // Home's own reads may already have met the ended session; else Files' refresh asks the server again.
        runCatching { compose.onNodeWithTag("nav:files").performClick() }
        compose.waitUntil(15_000) {
            // Each poll that finds no sign-in presses Files' refresh, when it exists, so the app
            // asks the server again and meets the ended session.
            compose.onAllNodesWithText(fc(app, "sign_in")).fetchSemanticsNodes().isNotEmpty() ||
                run { runCatching { compose.onNodeWithTag("files:refresh").performClick() }; false }
        }
    }

    @Test fun allAppsShowsOnlyWhatTheAccountMayOpen() {
        // Bottom navigation gives the all-apps button pressed below.
        saveFamStyle(app, FamStyle(navigation = "bottom"))
        launchMain()
        signIn("milo", "milo-member-pass")
        waitFor("Milo Reyes")
        compose.onNodeWithTag("all-apps").performClick()
        compose.onNodeWithTag("suite:music").assertIsDisplayed()
        // Milo may not use videos, and only admins reach Admin.
        assertEquals(0, compose.onAllNodesWithTag("suite:videos").fetchSemanticsNodes().size + compose.onAllNodesWithTag("suite:admin").fetchSemanticsNodes().size)
        compose.onNodeWithTag("suite:music").performClick()
        // Music opens to the member's own audio view.
        compose.waitUntil(15_000) { compose.onAllNodesWithTag("audio:mine").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun passwordChangeFromSettingsKeepsThisSession() {
        saveFamStyle(app, FamStyle(navigation = "bottom"))
        launchMain()
        signIn("milo", "milo-member-pass")
        waitFor("Milo Reyes")
        compose.onNodeWithTag("all-apps").performClick()
        compose.onNodeWithTag("suite:settings").performClick()
        compose.onNodeWithTag("settings:account").performClick()
        compose.onNodeWithText(fc(app, "account_password_change")).performClick()
        compose.onNodeWithText(fc(app, "current_password")).performTextInput("milo-member-pass")
        compose.onNodeWithText(fc(app, "new_password")).performTextInput("milo-new-pass")
        compose.onNodeWithText(fc(app, "password_confirm")).performTextInput("milo-new-pass")
        compose.onNodeWithText(fc(app, "save")).performClick()
        // Polls the server's stored hash until the new password verifies.
        compose.waitUntil(15_000) { Passwords.verify("milo-new-pass", account("milo").passwordHash) }
        // Done from settings, the change returns to the account page still signed in.
        waitFor("Milo Reyes")
        // Still exactly one session, so the change kept this one.
        assertEquals(1, server.accounts.sessionCount(account("milo").id))
    }

    /**
     * A 900dp-wide window gives admins a side rail in place of bottom navigation.
     */
    @Test @Config(qualifiers = "w900dp-h700dp") fun wideWindowsGiveAdminsTheSideRail() {
        launchMain()
        signIn("dana", "dana-admin-pass")
        waitFor("Dana Reyes")
        compose.onNodeWithTag("side:photos").performClick()
        // The rail's own label reads "photos" too: wait for the Photos page itself.
        compose.waitUntil(15_000) { compose.onAllNodesWithTag("photos:screen").fetchSemanticsNodes().isNotEmpty() }
        // The rail stays shown on the Photos page.
        compose.onNodeWithTag("side:photos").assertIsDisplayed()
    }
}
