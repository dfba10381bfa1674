package com.talvanex.familycloud.core

/**
 * Holds one token string; read returns a nullable value, so callers must handle null. Writing
 * null forgets the token.
 */
interface SessionStore {
    fun read(): String?
    fun write(token: String?)
}
