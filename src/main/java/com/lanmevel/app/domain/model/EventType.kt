/*
 * Splits events into two kinds, Official or Community, with no other values.
 */
package com.lanmevel.app.domain.model

enum class EventType {
    Official,
    Community,
}
