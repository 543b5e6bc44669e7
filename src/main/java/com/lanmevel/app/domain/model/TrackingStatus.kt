/*
 * Enumerates the possible states of a tracking session, including three separate paused states.
 */
package com.lanmevel.app.domain.model

enum class TrackingStatus {
    NOT_STARTED,
    ACTIVE,
    PAUSED,
    AUTO_PAUSED,
    MANUAL_PAUSED,
    FINISHED
}
