/*
 * Wraps a list of MissionDto items plus a loosely typed model map.
 */
package com.lanmevel.app.data.remote

data class MissionListDto(
  val items: List<MissionDto>? = null,
  val model: Map<String, Any?>? = null,
)
