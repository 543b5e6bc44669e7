/*
 * Immutable state of one live session; the defaults describe no session.
 */
package com.lanmevel.app.data.live

data class LiveSessionSnapshot(
    val sessionId: Long? = null,
    val publicUrl: String? = null,
    val status: String? = null,
    val selectedContactCount: Int = 0,
    val routeId: String? = null,
    val routeTitle: String? = null
) {
    /**
     * Needs an id, the exact status ACTIVE and a non-blank URL.
     */
    val isActive: Boolean
        get() = sessionId != null && status == "ACTIVE" && !publicUrl.isNullOrBlank()
}
