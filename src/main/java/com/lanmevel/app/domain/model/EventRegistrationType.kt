/*
 * Three registration modes; None is listed first and so has ordinal zero.
 */
package com.lanmevel.app.domain.model

enum class EventRegistrationType {
    None,
    External,
    OnSite,
}
