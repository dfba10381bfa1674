/*
 * Click handler that moves one visible home section a step of +1 via moveHomeItem, then publishes
 * the new order through change.
 */
package com.talvanex.familycloud.ui

private class HomeItemMoveDown(
    private val style: FamStyle,
    private val visible: List<String>,
    private val index: Int,
    private val sections: List<String>,
    private val change: (FamStyle) -> Unit,
) : () -> Unit {
    override fun invoke() { 
                                  val reordered = moveHomeItem(visible, index, 1)
                                  // Hidden sections are appended after the reordered visible ones,
                                  // in their order within sections, so homeSections still holds
                                  // them.
                                  change(style.copy(homeSections = reordered + sections.filter { it in style.homeHidden }))
                              }
}
