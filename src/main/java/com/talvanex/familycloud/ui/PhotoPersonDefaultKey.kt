/*
 * A function object that ignores its argument and always returns null.
 */
package com.talvanex.familycloud.ui

private object PhotoPersonDefaultKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
