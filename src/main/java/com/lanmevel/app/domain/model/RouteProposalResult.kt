/*
 * Route proposal outcome: id, status, moderation, idempotency flag, URL and duplicate candidates.
 */
package com.lanmevel.app.domain.model

data class RouteProposalResult(
    val id: Int,
    val status: String,
    val moderation: String,
    val idempotent: Boolean,
    val url: String,
    val candidates: List<DuplicateCandidate>,
)
