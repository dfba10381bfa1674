/*
 * Singleton function that returns null for any item it receives.
 */
package com.talvanex.familycloud.ui

object NullKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
