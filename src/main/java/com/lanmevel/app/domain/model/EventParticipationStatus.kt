/*
 * Three states a participation can take; declaration order fixes each ordinal.
 */
package com.lanmevel.app.domain.model

enum class EventParticipationStatus {
    Interested,
    Going,
    Cancelled,
}
