/*
 * Maps a list index to its item's content type via the given function.
 */
package com.lanmevel.app.ui.screens

internal class RouteMapItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
