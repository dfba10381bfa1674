package com.talvanex.familycloud.ui

import com.talvanex.familycloud.core.SessionStore

/** A session store that always yields one token and ignores writes. */
internal class TokenSessionStore(private val token: String) : SessionStore {
    override fun read(): String = token
    /**
     * Writes, including null, are dropped, so read() never changes.
     */
    override fun write(token: String?) {}
}
