/*
 * A session store whose read always returns the token it was built with, and which ignores every
 * write.
 */
package com.talvanex.familycloud.ui

import com.talvanex.familycloud.core.SessionStore

private class PasteLocationOperationApi(private val token: String) : SessionStore {
    override fun read(): String = token

    override fun write(token: String?) = Unit
}
