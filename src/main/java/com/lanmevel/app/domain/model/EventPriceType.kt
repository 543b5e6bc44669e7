/*
 * Two-way price choice, Free or Paid; ordinals follow declaration order.
 */
package com.lanmevel.app.domain.model

enum class EventPriceType {
    Free,
    Paid,
}
