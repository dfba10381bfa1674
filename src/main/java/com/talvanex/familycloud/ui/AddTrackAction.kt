package com.talvanex.familycloud.ui

/** A track row's "Add" (FamAudioRowContent): SelectTrackAction marks the track, which opens the sheet of playlists to add it to. */
internal typealias AddTrackAction = SelectTrackAction
