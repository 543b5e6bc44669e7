/*
 * Top-level BRouter route response; features defaults to empty, so an empty collection is allowed.
 */
package com.lanmevel.app.data.routing

data class BRouterFeatureCollectionDto(
    val features: List<BRouterFeatureDto> = emptyList()
)
