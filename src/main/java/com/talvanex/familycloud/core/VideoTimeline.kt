package com.talvanex.familycloud.core

/**
 * Decide whether the player should offer skipping a reported intro.
 *
 * The segment data is treated as untrusted input, so every rule here errs on
 * the side of not offering the skip.
 */
fun activeIntro(
    durationMs: Long,
    positionMs: Long,
    segments: List<VideoSegment>
) : VideoSegment? {
    if (durationMs <= 0 || positionMs < 0) return null
    // More than one distinct intro is ambiguous, so none is offered.
    val intro = segments.filter { it.type == "Intro" }.distinct().singleOrNull() ?: return null
    if (intro.startMs < 0 || intro.endMs > durationMs || intro.endMs <= intro.startMs) return null
    // An intro runs at most two minutes and starts in the first half.
    if (intro.endMs - intro.startMs > 120_000 || intro.startMs >= durationMs / 2) return null
    // Half a second of tail, so the button is gone before the programme resumes.
    if (positionMs < intro.startMs || positionMs >= intro.endMs - 500) return null
    return intro
}

/**
 * Decide whether the next-episode prompt may be shown for this position.
 *
 * Returns the countdown in whole seconds, so the displayed number and the
 * decision cannot disagree. Null means no prompt.
 *
 * The prompt is limited to the final 15 seconds (or the last quarter of a
 * shorter video).
 */
fun nextEpisodeSeconds(
    durationMs: Long,
    positionMs: Long,
    ended: Boolean,
    segments: List<VideoSegment>
) : Int? {
    // An ended video always prompts with 0, whatever the duration.
    if (ended) return 0
    if (durationMs <= 0 || positionMs !in 0..durationMs) return null
    val remaining = durationMs - positionMs
    // For a 40 s video the quarter is 10 s, so the prompt starts at 10 s remaining. Videos of a
    // minute or more use 15 s.
    if (remaining > minOf(15_000L, durationMs / 4)) return null
    val outros = segments.filter {
        // An outro may end up to one second past the duration and still count.
        it.type == "Outro" && it.startMs >= 0 && it.startMs < it.endMs && it.endMs <= durationMs + 1000
    }
    // Where valid outros exist, the position must lie inside one that ends
    // near the duration.
    if (outros.isNotEmpty() && outros.none {
            it.endMs >= durationMs - 1000 && positionMs >= it.startMs
        }
    ) return null
    // Rounds up: 14,001 ms shows 15, 1 ms shows 1, and 0 shows 0.
    return ((remaining + 999) / 1000).toInt()
}

/**
 * Choose the episode that should continue a series. Among the episodes after
 * the last watched one, this is the most recently updated episode in
 * progress, else the first unwatched one, else the first episode overall.
 */
fun nextSeriesEpisode(episodes: List<EpisodeProgress>): EpisodeProgress? {
    val ordered = episodes.sortedWith(compareBy({ it.season }, { it.episode }))
    val lastWatched = ordered.indexOfLast { it.watched }
    // With nothing watched, lastWatched is -1 and every episode follows.
    val after = ordered.drop(lastWatched + 1)
    return after.filter { !it.watched && it.position > 0.0 }.maxByOrNull { it.updated }
        ?: after.firstOrNull { !it.watched }
        ?: ordered.firstOrNull()
}
