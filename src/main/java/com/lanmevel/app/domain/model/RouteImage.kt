/*
 * Route image: only the url is required, while attachment id, dimensions and alt text may be null.
 */
package com.lanmevel.app.domain.model

data class RouteImage(
    val attachmentId: Int?,
    val url: String,
    val width: Int?,
    val height: Int?,
    val alt: String?,
)
