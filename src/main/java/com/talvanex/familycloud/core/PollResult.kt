/*
 * Serializable map from string keys to string status values.
 */
package com.talvanex.familycloud.core

import kotlinx.serialization.Serializable

@Serializable
data class PollResult(val statuses: Map<String, String>)
