/*
 * Reply to starting a mission: an optional mission, state string and message.
 */
package com.lanmevel.app.data.remote

data class MissionStartResponseDto(
  val mission: MissionDto? = null,
  val state: String? = null,
  val message: String? = null,
)
