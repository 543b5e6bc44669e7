/*
 * Content-type function that ignores its item and always returns null.
 */
package com.lanmevel.app.ui.screens

internal object RouteMapNullContentType : Function1<Any?, Nothing?> {
    override operator fun invoke(ignored: Any?): Nothing? = null
}
