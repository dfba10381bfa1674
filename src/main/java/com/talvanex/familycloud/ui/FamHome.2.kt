/*
 * Renders the family home screen as a list of greeting, actions heading and action buttons, or
 * replaces it with one of three full-screen overlays. Local state picks the view: `action` opens a
 * media or backup overlay and `guide` opens a guide page, checked in that order, so a pending
 * media or backup action wins over an open guide. Every action string, from the buttons or a guide
 * page, goes through `act`, which maps it to a state change, navigation, the file picker or a
 * share chooser.
 */
package com.talvanex.familycloud.ui

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvanex.familycloud.core.Me
import java.util.Calendar

@Composable
fun FamHome(me: Me, model: AppViewModel, onNavigate: (String) -> Unit, readOnly: Boolean = false) {
    val context = LocalContext.current
    var busy by remember { mutableStateOf(false) }
    var action by remember { mutableStateOf("") }
    // -1 means no guide page is open; any value from 0 up is passed to HomeGuidePage as the page
    // index.
    var guide by remember { mutableStateOf(-1) }
    var identityRefreshes by remember { mutableIntStateOf(0) }
    // The launcher is registered during composition. Its callback clears any overlay action and
    // hands the picked URIs to the model, including an empty list when the picker is cancelled.
    val upload = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        busy = true; action = ""
        model.upload(context, uris)
    }

    // Clears the flag, then runs the chosen home action unless the screen is read-only.
    fun act(s: String) {
        busy = false
        if (!readOnly) {
            // Strings with no branch do nothing. "computer" shares the service base URL as plain
            // text through a chooser whose title comes from a string key.
            when (s) {
                "backup" -> action = "backup"
                "invite" -> onNavigate("people")
                "upload" -> upload.launch(arrayOf("*/*"))
                "computer" -> context.startActivity(
                    Intent.createChooser(
                        Intent(Intent.ACTION_SEND)
                            .setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, model.service.baseUrl),
                        fc(context, "home_tip_computer_action")
                    )
                )
                "books" -> action = "media:BOOKS"
                "music" -> action = "media:MUSIC"
                "video" -> action = "media:VIDEOS"
            }
        }
    }

    if (action.startsWith("media:")) {
        // For example, "media:MUSIC" loses its prefix, leaving "MUSIC", which resolves to
        // MediaKind.MUSIC. valueOf throws on any name that isn't in the enum.
        val media = MediaKind.valueOf(action.removePrefix("media:"))
        HomeOverlay(
            onBack = { action = "" },
        ) {
            Media(me, model, initialKind = media)
        }
        // Returning here keeps the list from composing, so the overlay replaces the home content.
        return
    }
    if (action == "backup") {
        HomeOverlay(
            onBack = { action = "" },
        ) {
            // Both the overlay's back and Only's back clear `action`, so either one returns to the
            // list.
            Only(
                onBack = { action = "" }
            ) { Backup(model) }
        }
        return
    }
    if (guide >= 0) {
        HomeOverlay(onBack = { guide = -1 }) {
            HomeGuidePage(page = guide, canEdit = me.canEdit) {
                guide = -1
                // The guide closes first. A viewer without edit rights who picks "invite" is sent
                // to "computer" instead, which opens the share chooser; read-only mode still
                // blocks both.
                act(if (it == "invite" && !me.canEdit) "computer" else it)
            }
        }
        return
    }

    LazyColumn(
        Modifier.fillMaxSize().testTag("home:list"),
        contentPadding = PaddingValues(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { HomeGreeting(me) }
        item {
            Text(
                fc("home_actions_heading"),
                color = p.goldOn,
                style = FcType.body.copy(
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Serif
                ),
                modifier = Modifier
                    .padding(horizontal = 4.dp)
                    .testTag("home:actions-heading")
            )
        }
        item {
            // Picking a guide sets its page. A refresh bumps the local counter and asks the model
            // to reload the identity. The trailing lambda routes action strings to `act`.
            HomeActions(
                me,
                { guide = it },
                onRefresh = {
                    identityRefreshes++
                    model.refreshIdentity()
                }
            ) { act(it) }
        }
    }
}
