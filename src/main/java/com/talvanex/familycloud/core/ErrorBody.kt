package com.talvanex.familycloud.core

import kotlinx.serialization.Serializable

/** Error body with an optional error code. */
@Serializable
data class ErrorBody(
    val error: String,
    val code: String? = null,
)
