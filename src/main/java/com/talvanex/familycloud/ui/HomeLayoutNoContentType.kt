/*
 * A content type function that returns null for any argument, so all items share one type.
 */
package com.talvanex.familycloud.ui

private val HomeLayoutNoContentType = { _: Any? -> null }
