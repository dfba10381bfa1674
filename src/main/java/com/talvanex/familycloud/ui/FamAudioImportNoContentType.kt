/*
 * A content-type function that returns null for every item it is given.
 */
package com.talvanex.familycloud.ui

object FamAudioImportNoContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
