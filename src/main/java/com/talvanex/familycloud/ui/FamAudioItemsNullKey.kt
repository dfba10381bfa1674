/*
 * Key function that returns null for every item, whatever it receives.
 */
package com.talvanex.familycloud.ui

internal object FamAudioItemsNullKey : (Any) -> Any? {
    override fun invoke(it: Any): Any? = null
}
