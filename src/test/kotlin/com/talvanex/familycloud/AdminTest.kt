package com.talvanex.familycloud

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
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

/** The family's members and invitations, as the admin runs them. */
@RunWith(AndroidJUnit4::class)
class AdminTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: StubServer

    @Before fun start() { server = startServer(); saveServer(server.baseUrl) }
    // Each test's activity is closed with it: a page left open keeps polling (server control
    // reloads its jobs on a timer), and the next test would never see the app idle.
    private var scenario: ActivityScenario<MainActivity>? = null
    @After fun stop() { scenario?.close(); server.stop() }

    private fun milo() = server.accounts.find("milo")!!
    private fun jobs() = server.dataDir.resolve("server-control.json")
    private fun waitFor(text: String) = compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun waitForTag(tag: String) = compose.waitUntil(15_000) { compose.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    private fun signIn(user: String, password: String) {
        scenario = launchMain()
        compose.signInWith(user, password)
        compose.waitUntil(40_000) { compose.onAllNodesWithTag("nav:files", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun adminInvitesAFamilyMemberAndRevokesTheInvitation() {
        signIn("dana", "dana-admin-pass")
        openAdmin("people")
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

    @Test fun theHubListsASignInAmongItsRecentActivity() {
        signIn("dana", "dana-admin-pass")
        openHub()
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("dana signed in"))
        waitFor("dana signed in")
    }

    @Test fun aMemberCannotOpenTheAdminPages() {
        signIn("milo", "milo-member-pass")
        assertTrue(compose.onAllNodesWithTag("nav:admin", useUnmergedTree = true).fetchSemanticsNodes().isEmpty())
        assertFalse(compose.onAllNodesWithTag("hub:screen").fetchSemanticsNodes().isNotEmpty())
    }

    // The pages scroll under the navigation dock, so a row is scrolled to and pressed the way
    // accessibility presses it rather than by a touch that could land on the dock.
    /** The node [matcher] finds, once it is enabled, as a user waits for a button to wake. */
    private fun enabled(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        compose.waitUntil(15_000) { compose.onAllNodes(matcher and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNode(matcher and isEnabled())
    }
    private fun SemanticsNodeInteraction.tap() = performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    /** Admin in the navigation, then, once the hub has read the server, one of its pages. */
    private fun openAdmin(page: String) {
        openHub()
        compose.onNodeWithTag("admin:$page").tap()
    }

    /** The hub with both of its reads done: the members from the status, the drives from the hub. */
    private fun openHub() {
        compose.onNodeWithTag("nav:admin", useUnmergedTree = true).performClick()
        val all = server.accounts.all()
        waitFor(app.getString(R.string.fa_admin_member_count, all.size, all.count { it.disabled }))
        // The hub's drives are this machine's disks.
        waitFor(fc(app, "hub_drives_connected").replace("{n}", "${java.io.File.listRoots().count { it.totalSpace > 0 }}"))
    }

    /** Scrolls the page until the node tagged [tag] is composed and shown. */
    private fun scrollTo(tag: String) = compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasTestTag(tag))

    private fun openMember(name: String) {
        openAdmin("people")
        waitFor(name)
        compose.onNodeWithText(name).performClick()
        waitForTag("person:name")
    }

    @Test fun adminRenamesAMemberAndSetsTheirStorageLimit() {
        signIn("dana", "dana-admin-pass")
        openMember("Milo Reyes")
        scrollTo("member:name")
        compose.onNodeWithTag("member:name").performScrollTo().performTextReplacement("Milo R.")
        compose.onNodeWithText(fc(app, "people_rename")).tap()
        compose.waitUntil(15_000) { milo().displayName == "Milo R." }
        compose.onNodeWithTag("allowance:${milo().id}").performScrollTo().performTextReplacement("1.5")
        compose.onNodeWithText(fc(app, "people_set_limit")).tap()
        compose.waitUntil(15_000) { milo().quotaBytes == 1610612736L }
    }

    @Test fun adminBlocksThenDeletesAMemberAfterTheReview() {
        signIn("dana", "dana-admin-pass")
        openMember("Milo Reyes")
        compose.onNodeWithText(fc(app, "people_block")).tap()
        compose.onNodeWithText(fc(app, "people_confirm")).performClick()
        compose.waitUntil(15_000) { milo().disabled }
        // The review opens only for a blocked member, and the typed name confirms it.
        compose.waitUntil(15_000) { compose.onAllNodesWithText(fc(app, "people_restore")).fetchSemanticsNodes().isNotEmpty() }
        scrollTo("delete:review")
        compose.onNodeWithTag("delete:review").tap()
        waitForTag("delete:name")
        compose.onNodeWithTag("delete:name").performTextInput("Milo Reyes")
        compose.onNodeWithTag("delete:confirm").tap()
        compose.waitUntil(15_000) { server.accounts.find("milo") == null }
        // The deleted member can no longer sign in.
        val login = (java.net.URL("${server.baseUrl}/api/login").openConnection() as java.net.HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true; setRequestProperty("Content-Type", "application/json")
            outputStream.use { it.write("""{"username":"milo","password":"milo-member-pass"}""".toByteArray()) }
        }
        assertTrue(login.responseCode >= 400)
    }

    @Test fun adminChangesRoleFeaturesAndSignsAMemberOutEverywhere() {
        server.accounts.openSession(milo())
        signIn("dana", "dana-admin-pass")
        openMember("Milo Reyes")
        compose.onNodeWithTag("feature:videos").tap()
        compose.waitUntil(15_000) { milo().access.orEmpty().contains("videos") }
        // The editor's buttons and the dialog's confirm are disabled until the last change is done.
        enabled(hasText(fc(app, "people_sign_out_all"))).tap()
        enabled(hasText(fc(app, "people_confirm"))).performClick()
        compose.waitUntil(15_000) { server.accounts.sessionCount(milo().id) == 0 }
        enabled(hasText(fc(app, "people_promote"))).tap()
        enabled(hasText(fc(app, "people_confirm"))).performClick()
        compose.waitUntil(15_000) { milo().isAdmin }
    }

    @Test fun adminSeesTheServerHubAndRefreshesTheIssueReport() {
        signIn("dana", "dana-admin-pass")
        openAdmin("issues")
        // No report yet; checking again asks the server for one, and its time then shows.
        waitFor(fc(app, "issues_unknown"))
        compose.onNodeWithTag("issues:refresh").tap()
        compose.waitUntil(15_000) { compose.onAllNodesWithText(fc(app, "issues_unknown")).fetchSemanticsNodes().isEmpty() }
        val checked = app.getString(R.string.fa_issues_checked, "")
        compose.waitUntil(15_000) { compose.onAllNodesWithText(checked, substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun aServerControlActionIsSentOnlyOnceConfirmed() {
        signIn("dana", "dana-admin-pass")
        openAdmin("control")
        waitForTag("control:restart:famapp")
        compose.onNodeWithTag("control:restart:famapp").tap()
        waitForTag("control:confirm")
        // The review sends nothing; cancelling leaves the server without a job.
        compose.onNodeWithTag("control:cancel").performClick()
        assertFalse(jobs().exists())
        compose.onNodeWithTag("control:restart:famapp").tap()
        compose.onNodeWithTag("control:confirm").performClick()
        compose.waitUntil(15_000) { jobs().exists() && jobs().readText().let { it.contains("\"action\":\"restart\"") && it.contains("\"target\":\"famapp\"") } }
        // The job the server kept shows with what it said about it.
        waitForTag("control:result")
    }

    @Test fun aRenameTheServerRefusesIsShownAndNotApplied() {
        signIn("dana", "dana-admin-pass")
        openMember("Milo Reyes")
        scrollTo("member:name")
        compose.onNodeWithTag("member:name").performScrollTo().performTextReplacement("Dana Reyes")
        compose.onNodeWithText(fc(app, "people_rename")).tap()
        waitForTag("people:error")
        assertEquals("Milo Reyes", milo().displayName)
    }

    @Test fun theHubsDriveFigureOpensFixAndUpdate() {
        signIn("dana", "dana-admin-pass")
        openHub()
        compose.onNodeWithTag("hub:chip:drives").tap()
        waitForTag("fix:screen")
        // Before the server's first report there is nothing to fix.
        waitFor(fc(app, "fix_problems_none"))
    }

    @Test fun theHubOpensTheServerSummaryWithThisMachinesMemoryAndVolumes() {
        signIn("dana", "dana-admin-pass")
        openHub()
        scrollTo("summary:details")
        enabled(hasTestTag("summary:details")).tap()
        waitForTag("summary:screen")
        // Each of this machine's disks is a volume of the summary.
        for (root in java.io.File.listRoots().filter { it.totalSpace > 0 }) waitForTag("summary:volume:${root.path}")
        // Memory in use as a share of this machine's memory, which moves a little between reads.
        val os = java.lang.management.ManagementFactory.getOperatingSystemMXBean() as com.sun.management.OperatingSystemMXBean
        val expected = (os.totalMemorySize - os.freeMemorySize) * 100 / os.totalMemorySize
        val memory = Regex("${fc(app, "summary_memory")} (\\d+)%")
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(fc(app, "summary_memory"), substring = true)).fetchSemanticsNodes().isNotEmpty() }
        val shown = compose.onAllNodes(hasText(fc(app, "summary_memory"), substring = true)).fetchSemanticsNodes()
            .flatMap { it.config.getOrElse(androidx.compose.ui.semantics.SemanticsProperties.Text) { emptyList() } }
            .firstNotNullOf { memory.find(it.text) }.groupValues[1].toLong()
        assertTrue("memory $shown% against $expected%", kotlin.math.abs(shown - expected) <= 15)
    }

    @Test fun aMembersStorageRequestIsCountedOnTheHubAndOpensThere() {
        val milo = milo()
        server.dataDir.resolve("storage-requests.json").writeText("""[{"id":7,"userId":${milo.id},"status":"pending","requestedBytes":32212254720,"quotaBytes":${milo.quotaBytes},"reason":"Holiday videos","contact":"","createdAt":"2026-12-01T10:00:00Z","seenAt":""}]""")
        signIn("dana", "dana-admin-pass")
        openHub()
        scrollTo("summary:requests")
        // No media request waits, so the requests figure counts the one storage request and opens those.
        enabled(hasTestTag("summary:requests") and hasText("1")).tap()
        waitForTag("storage:request:7")
        waitFor("Holiday videos")
    }

    @Test fun aListedServiceIsRestartedFromServerControlAndShowsItsNewState() {
        val services = server.dataDir.resolve("services.json")
        services.writeText("""[{"name":"jellyfin","installed":"10.9.0","latest":"10.10.0","state":"stopped"}]""")
        signIn("dana", "dana-admin-pass")
        openAdmin("control")
        waitForTag("control:screen")
        compose.onNodeWithTag("control:screen").performScrollToNode(hasText("Services and maintenance"))
        compose.onNodeWithText("Services and maintenance").performClick()
        // The services' rows come after the section opens and loads them.
        compose.waitUntil(15_000) { runCatching { compose.onNodeWithTag("control:screen").performScrollToNode(hasTestTag("security:result:jellyfin")) }.isSuccess }
        waitFor("jellyfin: stopped")
        compose.onNodeWithTag("control:screen").performScrollToNode(hasTestTag("control:restart:jellyfin"))
        enabled(hasTestTag("control:restart:jellyfin")).tap()
        waitForTag("control:confirm")
        compose.onNodeWithTag("control:confirm").performClick()
        compose.waitUntil(15_000) { services.readText().contains("\"state\":\"running\"") }
        compose.onNodeWithTag("control:screen").performScrollToNode(hasTestTag("security:result:jellyfin"))
        waitFor("jellyfin: running")
    }
}
