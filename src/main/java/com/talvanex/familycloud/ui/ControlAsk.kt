package com.talvanex.familycloud.ui

// A pending control action awaiting confirmation, with optional confirm text.
data class ControlAsk(val action: String, val target: String, val label: String, val confirm: String?)
