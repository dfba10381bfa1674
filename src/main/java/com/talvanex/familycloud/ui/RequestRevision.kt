package com.talvanex.familycloud.ui

import kotlinx.coroutines.flow.MutableStateFlow

/** A shared revision counter, incremented by [changed]. */
object RequestRevision { val value = MutableStateFlow(0); fun changed() { value.value++ } }
