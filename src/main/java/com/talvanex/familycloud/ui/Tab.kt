/*
 * Names the four tabs, declared in the order HOME, FILES, PHOTOS, YOU.
 */
package com.talvanex.familycloud.ui

enum class Tab {
    HOME, FILES, PHOTOS, YOU
}
