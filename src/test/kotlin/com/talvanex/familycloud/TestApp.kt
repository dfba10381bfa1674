package com.talvanex.familycloud

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.ComposeTestRule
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
import com.talvanex.familycloud.ui.fc
import java.nio.file.Files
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

/** Signs in on the sign-in screen, once it shows, as a user types it. */
fun ComposeTestRule.signInWith(user: String, password: String) {
    waitUntil(20_000) { onAllNodesWithText(fc(app, "sign_in")).fetchSemanticsNodes().isNotEmpty() }
    onNodeWithText(fc(app, "email")).performTextInput(user)
    onNodeWithText(fc(app, "password")).performTextInput(password)
    onNodeWithText(fc(app, "sign_in")).performClick()
}
