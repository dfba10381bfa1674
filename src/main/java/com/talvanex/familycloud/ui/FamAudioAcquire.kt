/*
 * Shows the downloads that friends are running as a live list, polling the view model roughly once
 * a second while the screen is in composition. A coroutine keyed on the service repeatedly asks
 * the view model to refresh from that service quietly, waits a second, then asks it to tick its
 * local copy. The composable reads vm.state.friendTorrents and vm.state.friends during composition
 * and renders one card per entry. Each card's fields come from a JSON object through str,
 * peerUsername and double lookups. The card's button hands the friend's username and transfer id
 * back to the view model, together with the same service used for polling.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Takes the view model that owns the download and friend state, the service JSON element passed to
 * every view model call made here, and a callback run by the top bar's back arrow; the screen
 * performs no navigation of its own except through onOpenProfile on the avatar badge.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FamDownloads(
    vm: AppViewModel,
    service: JsonElement,
    onBack: () -> Unit,
) {
    // Read once per composition; the list drawn is whatever friendTorrents holds when this
    // function last composed, so the polling loop below only changes the screen through the view
    // model's state.
    val items = vm.state.friendTorrents
    var revision by remember { mutableIntStateOf(0) }

    // Keyed on service, so a different service element cancels the running loop and starts a new
    // one; leaving composition cancels it too, which is the only way the while(true) below ends.
    LaunchedEffect(service) {
        // Each pass runs refresh, then waits, then runs the local tick, so the interval between
        // refreshes is one second plus however long refreshFriendDownloads takes to return.
        while (true) {
            // silent = true is passed on every poll, including the first one, so this screen never
            // asks for the non-silent variant of the refresh.
            vm.refreshFriendDownloads(
                    service,
                    silent = true,
            )
            // The delay is the loop's suspension point, and cancellation of the effect lands here
            // or inside the refresh call; without it the loop would spin without ever yielding.
            kotlinx.coroutines.delay(1000)
            // Runs after the wait and before the next refresh, so each refresh result gets one
            // local tick applied on top of it before it is replaced.
            vm.tickFriendDownloadsLocal()
        }
    }
    // Every label on this screen chooses between Swedish and English text by calling
    // UiI18n.isSwedish() each time it composes, rather than through string resources.
    Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {
                TopAppBar(
                        title = {
                            Text(
                                    text =
                                            if (UiI18n
                                                            .isSwedish()
                                            )
                                                    "Vänners nerladdningar"
                                            else
                                                    "Friend downloads",
                            )
                        },
                        navigationIcon = {
                            IconButton(onClick = onBack) {
                                // The auto-mirrored arrow flips its direction in right-to-left
                                // layouts, and the content description follows the same Swedish or
                                // English choice as the title.
                                Icon(
                                        Icons.AutoMirrored
                                                .Filled
                                                .ArrowBack,
                                        contentDescription =
                                                if (UiI18n
                                                                .isSwedish()
                                                )
                                                        "Tillbaka"
                                                else
                                                        "Back",
                                )
                            }
                        },
                )
            },
    ) { padding ->
        Column(
                modifier =
                        Modifier.fillMaxSize().padding(
                                padding,
                        )
        ) {
            // An empty list shows only a short message; no list or placeholder cards are composed
            // in that case.
            if (items.isEmpty()) {
                // Padded by 16 dp on its own, because the message is not inside the LazyColumn
                // that supplies padding for the cards.
                Text(
                        if (UiI18n.isSwedish())
                                "Inget från vänner just nu."
                        else
                                "Nothing from friends right now.",
                        modifier = Modifier.padding(16.dp),
                        style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                // weight(1f) comes from the enclosing Column's scope and makes the list take all
                // the height left under the top bar; there is 8 dp padding around the content and
                // 6 dp between cards.
                LazyColumn(
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        contentPadding =
                                androidx.compose.foundation.layout
                                        .PaddingValues(
                                                8.dp,
                                        ),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Elements are not given keys, so items are identified by their position in
                    // friendTorrents.
                    items(items) { element ->
                        Panel {
                            // Entries are raw JSON elements, and only objects are rendered.
                            val o =
                                    element
                                            // For anything that is not a JsonObject, the
                                            // return@Panel exits only the Panel's content lambda,
                                            // so Panel is still called for that element but
                                            // nothing inside it is drawn.
                                            as? JsonObject
                                            ?: return@Panel
                            // fid is the friend's username as peerUsername extracts it; it feeds
                            // the avatar badge, the bold title and the play request.
                            val fid =
                                    peerUsername(o)
                            // An empty transferId hides the play button further down, and the id
                            // is also compared with displayName.
                            val tid =
                                    str(
                                            o,
                                            "transferId",
                                    )
                            val displayName =
                                    str(
                                            o,
                                            "displayName",
                                    )
                            // Builds username-to-avatar pairs from the whole friends list,
                            // recomputed for every card on each composition; for example, friends
                            // whose usernames are "a", "" and "b" yield two pairs, for "a" and
                            // "b".
                            val targets =
                                    vm.state
                                            .friends
                                            .mapNotNull { f ->
                                                val u =
                                                        peerUsername(
                                                                f,
                                                        )
                                                // takeIf turns an empty username into null, and
                                                // mapNotNull then drops that friend from targets.
                                                u
                                                        .takeIf {
                                                            // This is the only filter applied, so duplicate
                                                            // usernames in friends each produce their own pair.
                                                            it.isNotEmpty()
                                                        }
                                                        ?.let {
                                                            // uiAvatar receives the same username as its
                                                            // fallback, so the avatar lookup has a name to use
                                                            // even when the friend object lacks other avatar
                                                            // data.
                                                            it to
                                                                    uiAvatar(
                                                                            f,
                                                                            fallbackUsername =
                                                                                    u,
                                                                    )
                                                        }
                                            }
                            // The card body stacks the header row, the optional display name, the
                            // detail line, the progress bar and the optional button, with 6 dp
                            // between each part.
                            Column(
                                    modifier = Modifier.padding(12.dp),
                                    verticalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                // SpaceBetween with a weighted title means the avatar stays at the
                                // start and the phase chip at the end, and the title fills
                                // whatever width is left between them.
                                Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement =
                                                Arrangement.SpaceBetween,
                                        verticalAlignment =
                                                androidx.compose.ui.Alignment
                                                        .CenterVertically,
                                ) {
                                    // Tapping the badge passes the username it supplies, together
                                    // with the screen's service, to navigateToPeerProfileScreen;
                                    // the badge gets the full targets list, not just this card's
                                    // friend.
                                    UserAvatarBadge(
                                            peerUsername = fid,
                                            targets = targets,
                                            modifier = Modifier.padding(end = 8.dp),
                                            coinSize = 28.dp,
                                            onOpenProfile = { u ->
                                                vm.navigateToPeerProfileScreen(
                                                        u,
                                                        service,
                                                )
                                            },
                                    )
                                    // weight(1f) together with maxLines = 1 and an ellipsis keeps
                                    // long usernames from pushing the phase chip off the row.
                                    Text(
                                            text = fid,
                                            modifier =
                                                    Modifier
                                                            .weight(
                                                                    1f,
                                                            )
                                                            .padding(end = 8.dp),
                                            style = MaterialTheme.typography.titleMedium,
                                            fontWeight =
                                                    androidx.compose.ui
                                                            .text
                                                            .font
                                                            .FontWeight
                                                            .SemiBold,
                                            maxLines = 1,
                                            overflow =
                                                    androidx.compose.ui
                                                            .text
                                                            .style
                                                            .TextOverflow
                                                            .Ellipsis,
                                    )
                                    // The phase chip is a small rounded container, filled with the
                                    // secondary container colour, that holds a status ring and the
                                    // phase text.
                                    Surface(
                                            color =
                                                    MaterialTheme.colorScheme
                                                            .secondaryContainer,
                                            shape =
                                                    MaterialTheme.shapes
                                                            .small,
                                    ) {
                                        // Inner padding is 10 dp horizontally and 6 dp vertically,
                                        // and the ring and text are centred vertically against
                                        // each other.
                                        Row(
                                                modifier =
                                                        Modifier.padding(
                                                                horizontal =
                                                                        10.dp,
                                                                vertical = 6.dp,
                                                        ),
                                                verticalAlignment =
                                                        androidx.compose.ui.Alignment
                                                                .CenterVertically,
                                        ) {
                                            // A transparent circle with a 1 dp outline draws a
                                            // hollow ring; its size comes entirely from the Spacer
                                            // it wraps.
                                            Surface(
                                                    border =
                                                            BorderStroke(
                                                                    1.dp,
                                                                    MaterialTheme.colorScheme
                                                                            .outline,
                                                            ),
                                                    shape = CircleShape,
                                                    color = Color.Transparent,
                                            ) {
                                                // The padding is applied outside the size, so the
                                                // ring measures 5 + 5 + 5 = 15 dp across, with a 5
                                                // dp empty centre.
                                                Spacer(
                                                        modifier =
                                                                Modifier.padding(
                                                                                5.dp,
                                                                        )
                                                                        .size(
                                                                                5.dp,
                                                                        ),
                                                )
                                            }
                                            // Keeps a 6 dp gap between the ring and the phase
                                            // label.
                                            Spacer(Modifier.width(
                                                    6.dp,
                                            ))
                                            // The phase text is shown exactly as str returns it
                                            // for "phase", without any translation or mapping.
                                            Text(
                                                    text = str(o, "phase"),
                                                    style =
                                                            MaterialTheme.typography
                                                                    .labelLarge,
                                                    fontWeight =
                                                            androidx.compose.ui
                                                                    .text
                                                                    .font
                                                                    .FontWeight
                                                                    .Medium,
                                            )
                                        }
                                    }
                                }
                                // The display name appears only when it adds something: it must be
                                // non-empty and differ from the transfer id. If displayName equals
                                // the transferId, no second line is shown.
                                if (displayName
                                                .isNotEmpty()
                                                &&
                                                displayName !=
                                                tid
                                ) {
                                    // Uses the same single-line ellipsis as the username, but in
                                    // titleSmall and a muted colour, so it reads as secondary to
                                    // the header.
                                    Text(displayName,
                                            color =
                                                    MaterialTheme.colorScheme
                                                            .onSurfaceVariant,
                                            style = MaterialTheme.typography.titleSmall,
                                            fontWeight =
                                                    androidx.compose.ui
                                                            .text
                                                            .font
                                                            .FontWeight
                                                            .SemiBold,
                                            maxLines = 1,
                                            overflow =
                                                    androidx.compose.ui
                                                            .text
                                                            .style
                                                            .TextOverflow
                                                            .Ellipsis)
                                }
                                // The detail text is not limited in lines, so a long value wraps
                                // and makes that card taller.
                                Text(
                                        text = str(o, "detail"),
                                        color =
                                                MaterialTheme.colorScheme
                                                        .onSurfaceVariant,
                                        style = MaterialTheme.typography.bodySmall,
                                )
                                // speedMbps and fraction are read with 0.0 passed as the fallback,
                                // while the bar's label comes from the separate "pct" string, so
                                // the label text and the filled width come from two different
                                // fields.
                                DownloadSpeedBackdrop(
                                        speedMbps = o.double("speedMbps", 0.0),
                                        fraction = o.double("fraction", 0.0),
                                        modifier =
                                                Modifier.fillMaxWidth().padding(top = 12.dp),
                                        barHeight = 18.dp,
                                        text = str(o, "pct"),
                                        textStrong = true,
                                )
                                // The button needs a transfer id to send, so entries that lack one
                                // get no play action.
                                if (tid.isNotEmpty()) {
                                    // Adds 4 dp to the column's 6 dp spacing, so the button sits
                                    // further below the progress bar than the other parts are from
                                    // each other.
                                    Spacer(Modifier.height(
                                            4.dp,
                                    ))
                                    // The click sends this card's fid and tid to
                                    // requestFriendDownloadM3u along with the screen's service;
                                    // the button itself does not open or play anything.
                                    Button(
                                            onClick = {
                                                vm.requestFriendDownloadM3u(
                                                        service,
                                                        fid,
                                                        tid,
                                                )
                                                revision++
                                            },
                                            modifier = Modifier.fillMaxWidth(),
                                            shape =
                                                    RoundedCornerShape(
                                                            28.dp,
                                                    ),
                                    ) {
                                        // The label is centred and chosen between Swedish and
                                        // English in the same way as the screen's other strings.
                                        Text(
                                                if (UiI18n
                                                                .isSwedish()
                                                )
                                                        "Öppna i VLC / spela"
                                                else
                                                        "Open in VLC / play",
                                                textAlign =
                                                        androidx.compose.ui
                                                                .text
                                                                .style
                                                                .TextAlign
                                                                .Center
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
