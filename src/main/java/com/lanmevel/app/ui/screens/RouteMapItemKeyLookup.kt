/*
 * Turns an index into its item's key via the given function.
 */
package com.lanmevel.app.ui.screens

internal class RouteMapItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any =
        key(items[index])
}
