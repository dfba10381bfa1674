/*
 * Binds a fixed destination to navigate, giving a no-argument action.
 */
package com.talvanex.familycloud.ui

class NavigateToDestination(
    private val navigate: (Destination) -> Unit,
    private val to: Destination,
) : () -> Unit {
    override fun invoke() {
        navigate.invoke(to)
    }
}
