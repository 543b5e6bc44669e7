/*
 * Describes one challenge; absent fields default to current 0.0, target 1.0, progress 0.0 and
 * achieved false.
 */
package com.lanmevel.app.data.remote

data class ChallengeDto(
  val key: String,
  val label: String,
  val period: String? = null,
  val category: String? = null,
  val current: Double = 0.0,
  val target: Double = 1.0,
  val progress: Double = 0.0,
  val achieved: Boolean = false,
)
