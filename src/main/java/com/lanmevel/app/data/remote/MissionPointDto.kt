/*
 * A latitude and longitude pair, either of which may be null.
 */
package com.lanmevel.app.data.remote

data class MissionPointDto(
  val lat: Double? = null,
  val lng: Double? = null,
)
