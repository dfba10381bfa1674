/*
 * Holds a key function that ignores its argument and returns null.
 */
package com.talvanex.familycloud.ui

private val FamAudioDefaultKey: (Any?) -> Nothing? = { null }
