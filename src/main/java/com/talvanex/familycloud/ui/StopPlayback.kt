/*
 * A zero-argument callback that stops PlayerHub playback each time it is invoked.
 */
package com.talvanex.familycloud.ui

import com.talvanex.familycloud.data.PlayerHub

private class StopPlayback : () -> Unit {
    override fun invoke() { PlayerHub.stop() }
}
