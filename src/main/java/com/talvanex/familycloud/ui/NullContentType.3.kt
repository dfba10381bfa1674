/*
 * Content-type function that returns null for every element.
 */
package com.talvanex.familycloud.ui

import kotlinx.serialization.json.JsonElement

private object NullContentType : (JsonElement) -> Any? { override fun invoke(item: JsonElement): Any? = null }
