/*
 * One OSRM route leg holding its steps, which default to an empty list.
 */
package com.lanmevel.app.data.routing

data class OsrmLegDto(
    val steps: List<OsrmStepDto> = emptyList()
)
