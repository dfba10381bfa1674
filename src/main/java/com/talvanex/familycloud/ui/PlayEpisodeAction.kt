/*
 * Binds one episode to a play callback so it can be passed as a no-argument action.
 */
package com.talvanex.familycloud.ui

import kotlinx.serialization.json.JsonElement

private class PlayEpisodeAction(
    private val play: (JsonElement) -> Unit,
    private val episode: JsonElement
) : () -> Unit {
    override fun invoke() = play(episode)
}
