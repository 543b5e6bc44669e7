/*
 * One BRouter feature pairing its summary properties with its line geometry; both are required.
 */
package com.lanmevel.app.data.routing

data class BRouterFeatureDto(
    val properties: BRouterPropertiesDto,
    val geometry: BRouterGeometryDto
)
