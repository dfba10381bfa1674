/*
 * Selects how FamilyCloudTheme chooses dark or light, with AUTO following the system setting.
 */
package com.talvanex.familycloud.ui

enum class ThemeMode {
    AUTO, LIGHT, DARK
}
