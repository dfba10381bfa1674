/*
 * Serializable status record that carries an ok flag and a build string.
 */
package com.talvanex.familycloud.core

import kotlinx.serialization.Serializable

@Serializable
data class Health(
    val ok: Boolean,
    val build: String,
)
