/*
 * Checks the first launch with no saved server: the picker opens with the address field filled
 * with TransferWorker.DEFAULT_SERVER, and replacing it with an address that has no scheme shows
 * the invalid-address message and disables Connect.
 */
package com.talvanex.familycloud

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvanex.familycloud.data.TransferWorker
import com.talvanex.familycloud.ui.fc
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun firstStartAsksForTheServerAddress() {
        launchMain()
        compose.onNodeWithText(fc(app, "server_picker_title")).assertIsDisplayed()
        compose.onNodeWithText(fc(app, "server_connect")).assertIsDisplayed()
        compose.onNodeWithTag("server:address").assertTextContains(TransferWorker.DEFAULT_SERVER)
        // An address without a scheme can't be saved.
        compose.onNodeWithTag("server:address").performTextReplacement("cloud.home")
        compose.onNodeWithText(fc(app, "server_address_invalid")).assertIsDisplayed()
        compose.onNodeWithText(fc(app, "server_connect")).assertIsNotEnabled()
    }
}
