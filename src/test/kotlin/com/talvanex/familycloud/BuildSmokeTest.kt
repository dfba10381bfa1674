package com.talvanex.familycloud

import androidx.activity.ComponentActivity
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

// Throwaway check of the build (AAR classes, aapt resources, R.java, Compose under Robolectric).
@RunWith(AndroidJUnit4::class)
class BuildSmokeTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    @Test fun buttonShowsStringAndClicks() {
        val ctx = rule.activity
        val id = ctx.resources.getIdentifier("fa_home", "string", ctx.packageName)
        assertEquals(R.string.fa_home, id)
        val label = ctx.getString(id)
        rule.setContent {
            var clicks by remember { mutableIntStateOf(0) }
            Button(onClick = { clicks++ }) { Text(if (clicks == 0) label else "$label $clicks") }
        }
        rule.onNodeWithText(label).performClick()
        rule.onNodeWithText("$label 1").assertIsDisplayed()
    }
}
