/*
 * Carries one earned badge's key and label, and either may be null.
 */
package com.lanmevel.app.data.remote

data class CompletionBadgeDto(
    val key: String?,
    val label: String?,
)
