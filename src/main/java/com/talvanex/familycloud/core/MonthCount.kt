/*
 * Serializable pair of a month string and an integer count.
 */
package com.talvanex.familycloud.core

import kotlinx.serialization.Serializable

@Serializable
data class MonthCount(val month: String, val count: Int)
