package com.talvanex.familycloud

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.talvanex.familycloud.data.FamPlaybackService
import com.talvanex.familycloud.stubs.StubServer
import com.talvanex.familycloud.stubs.photosOf
import com.talvanex.familycloud.ui.fc
import java.nio.file.Files
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The app's context under Robolectric. */
val app: Application get() = ApplicationProvider.getApplicationContext()

/** A fresh stand-in server on a free loopback port, with its own data folder. */
fun startServer(): StubServer = StubServer(Files.createTempDirectory("fc-stub").toFile()).start()

/** What the server picker would save, so the app starts against [url]. */
fun saveServer(url: String) {
    app.getSharedPreferences("fc-ui", Context.MODE_PRIVATE).edit().putString("server", url).commit()
}

private var playback: FamPlaybackService? = null

/**
 * Starts the phone app as the launcher does. Robolectric runs no androidx.startup provider and
 * binds no service by itself, so WorkManager is started here (its work runs at once) and the
 * playback service the player hub connects to is created and handed to the binding first.
 */
fun launchMain(walkthrough: Boolean = false): ActivityScenario<MainActivity> {
    // The seed accounts (ids 1–3) come as returning users who have been through the first-run
    // walkthrough; tests of the walkthrough itself ask for it.
    if (!walkthrough) app.getSharedPreferences("camera-backup", Context.MODE_PRIVATE).edit()
        .apply { for (id in 1L..3L) putBoolean("onboarded-$id", true) }.commit()
    WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app, FamPlaybackService::class.java.name)
    // Media sessions are registered process-wide by id, so one service serves every test (its
    // player can't be released under Robolectric's paused clock).
    val binder = (playback ?: Robolectric.buildService(FamPlaybackService::class.java).create().get().also { playback = it }).onBind(intent)
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, FamPlaybackService::class.java), binder)
    return ActivityScenario.launch(MainActivity::class.java)
}

/** Starts the TV app as the TV's launcher does, with the same playback service binding as launchMain. */
fun launchTv(): ActivityScenario<TvActivity> {
    val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app, FamPlaybackService::class.java.name)
    val binder = (playback ?: Robolectric.buildService(FamPlaybackService::class.java).create().get().also { playback = it }).onBind(intent)
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, FamPlaybackService::class.java), binder)
    return ActivityScenario.launch(TvActivity::class.java)
}

/** A file of the phone as the document picker hands it over: a content Uri the app may read. */
fun phoneFile(name: String, bytes: ByteArray): android.net.Uri {
    forgetFileProviderRoots()
    return androidx.core.content.FileProvider.getUriForFile(app, "${app.packageName}.exports", java.io.File(app.cacheDir, "exports/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) })
}

/** FileProvider keeps each authority's roots in a static cache, and every Robolectric test has a new cache folder. */
fun forgetFileProviderRoots() =
    androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }

/** Answers the document picker the app opened last with [uri]. */
fun ActivityScenario<MainActivity>.pick(uri: android.net.Uri) = onActivity { a ->
    val started = shadowOf(a).nextStartedActivityForResult
    shadowOf(a).receiveResult(started.intent, android.app.Activity.RESULT_OK, Intent().setData(uri))
}

/** Lets the queued upload drain run: the test WorkManager holds it for its network constraint. */
fun ComposeTestRule.drainUploads() {
    val wm = androidx.work.WorkManager.getInstance(app)
    fun queued() = wm.getWorkInfosForUniqueWork("transfer-drain").get().filter { it.state == androidx.work.WorkInfo.State.ENQUEUED }
    waitUntil(20_000) { waitForIdle(); queued().isNotEmpty() }
    queued().forEach { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) }
}

/** Signs in on the sign-in screen, once it shows, as a user types it. */
fun ComposeTestRule.signInWith(user: String, password: String) {
    waitUntil(20_000) { onAllNodesWithText(fc(app, "sign_in")).fetchSemanticsNodes().isNotEmpty() }
    onNodeWithText(fc(app, "email")).performTextInput(user)
    onNodeWithText(fc(app, "password")).performTextInput(password)
    onNodeWithText(fc(app, "sign_in")).performClick()
}

/** A small JPEG in Dana's Photos folder, dated (by its modification time) on [day]; its photo id. */
fun StubServer.photo(name: String, day: String): String {
    val f = java.io.File(dataDir, "spaces/home/dana/Photos/$name").apply { parentFile!!.mkdirs() }
    val img = java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB).apply { createGraphics().apply { color = java.awt.Color.ORANGE; fillRect(0, 0, 64, 48) } }
    javax.imageio.ImageIO.write(img, "jpg", f)
    f.setLastModified(java.time.LocalDate.parse(day).atTime(12, 0).toInstant(java.time.ZoneOffset.UTC).toEpochMilli())
    return photosOf(accounts.find("dana")!!).first { it.file == f }.id
}

/**
 * The frame of the photo classes that run alone (each in a fresh JVM): a stand-in server for each
 * test, and the activity the test launched into [scenario] closed after it.
 */
abstract class PhotosDriver {
    @get:Rule val compose = createEmptyComposeRule()
    protected lateinit var server: StubServer
    protected var scenario: ActivityScenario<MainActivity>? = null

    @Before fun start() { server = startServer(); saveServer(server.baseUrl) }
    @After fun stop() { scenario?.close(); server.stop() }

    protected fun waitForTag(tag: String) = compose.waitUntil(20_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
}
