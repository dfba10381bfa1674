package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement

/**
 * Handles episode play events and updates focus-restart state.
 *
 * @property stateById Map from episode id to progress state payloads.
 * @property play Call back that plays the episode at a position.
 * @property lastEpisode Mutable state for the last episode reference.
 * @property restartFocus Mutable state flag for restoring focus after playback.
 */
internal class EpisodePlayHandler(
    private val stateById: Map<String?, JsonElement>,
    private val play: (JsonElement, Double) -> Unit,
    private val lastEpisode: MutableState<String?>,
    private val restartFocus: MutableState<Boolean>
) : (JsonElement, Double) -> Unit {

    /**
     * Plays the episode and updates the focus-restart flag based on resume position.
     *
     * @param ep Episode payload being played.
     * @param d Resume position in seconds.
     */
    override fun invoke(ep: JsonElement, d: Double) {
        // Remember the episode the user just opened.
        lastEpisode.value = ep.str("id")
        // Playing from the start an episode that has saved progress sets the restart flag.
        val shouldRestart = if (d == 0.0) {
            (stateById[lastEpisode.value]?.num("positionSeconds") ?: 0.0) > 0
        } else {
            // Any nonzero resume position counts as a resume, never a restart.
            false
        }
        // Example: d = 0.0 with saved positionSeconds 120.0 gives true. Saved 0.0, no entry for
        // the id, or d = 42.0 gives false.
        restartFocus.value = shouldRestart
        // The last episode and the flag are set before play runs.
        play(ep, d)
    }
}
