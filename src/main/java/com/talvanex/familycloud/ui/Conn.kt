package com.talvanex.familycloud.ui

// Connection status for the suite:
//   • ONLINE  → the LAN service is up.
//   • NASDOWN → the LAN service is unavailable, so no live data can load.
enum class Conn {
    /**
     * Ordinals follow declaration order: ONLINE is 0 and NASDOWN is 1.
     */
    ONLINE,
    NASDOWN,
}
