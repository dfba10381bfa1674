/*
 * Function object that tests whether any value is an Activity.
 */
package com.talvanex.familycloud.ui

import android.app.Activity

object ActivityFilter : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean = value is Activity
}
