/*
 * Holds a community route's id, title and url; each defaults to null.
 */
package com.lanmevel.app.data.remote

data class CommunityRouteDto(
    val id: Int? = null,
    val title: String? = null,
    val url: String? = null,
)
