/*
 * Immutable outcome of a scout mission submission; verification id, status and message may be
 * null.
 */
package com.lanmevel.app.domain.model

data class ScoutMissionCompletion(
    val verificationId: Int?,
    val missionId: String,
    val status: String?,
    val coveragePct: Int,
    val xpAwarded: Int,
    val missionComplete: Boolean,
    val duplicate: Boolean,
    val message: String?,
)
