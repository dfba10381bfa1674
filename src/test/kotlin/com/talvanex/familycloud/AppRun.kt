package com.talvanex.familycloud

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvanex.familycloud.stubs.StubServer
import com.talvanex.familycloud.ui.fc
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The README's run, not a test: `mvn -B test -Dtest=AppRun` starts the phone app under
 * Robolectric against the stand-in server in stubs/, goes through the server picker and sign-in
 * as a user does, and writes a PNG of the window at each step to target/screens/.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Test fun run() {
        val server = StubServer(File("target/stub-data").apply { deleteRecursively() }).start()
        try {
            scenario = launchMain()
            shot("1-server-picker")
            rule.onNodeWithTag("server:address").performTextReplacement(server.baseUrl)
            rule.onNodeWithText(fc(app, "server_connect")).performClick()
            rule.waitUntil(10_000) { rule.onAllNodesWithText(fc(app, "sign_in")).fetchSemanticsNodes().isNotEmpty() }
            shot("2-sign-in")
            rule.onNodeWithText(fc(app, "email")).performTextInput("dana")
            rule.onNodeWithText(fc(app, "password")).performTextInput("dana-admin-pass")
            rule.onNodeWithText(fc(app, "sign_in")).performClick()
            rule.waitUntil(15_000) { rule.onAllNodesWithText(fc(app, "sign_in")).fetchSemanticsNodes().isEmpty() }
            Thread.sleep(2000)
            shot("3-signed-in")
        } finally {
            server.stop()
        }
    }

    private fun shot(name: String) {
        rule.waitForIdle()
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            // PixelCopy renders the window as the device does; a software canvas can't draw the
            // frame's graphics layers.
            PixelCopy.request(activity.window, bitmap, {}, Handler(Looper.getMainLooper()))
            val file = File("target/screens/$name.png").absoluteFile.apply { parentFile.mkdirs() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen: $file")
        }
    }
}
