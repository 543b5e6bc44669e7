/*
 * Five lifecycle states from Draft through Completed; the enum itself enforces no transition
 * order.
 */
package com.lanmevel.app.domain.model

enum class EventStatus {
    Draft,
    PendingReview,
    Published,
    Cancelled,
    Completed,
}
