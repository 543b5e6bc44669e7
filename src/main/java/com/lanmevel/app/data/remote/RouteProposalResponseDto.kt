package com.lanmevel.app.data.remote

/** Response to a route proposal submission. */
data class RouteProposalResponseDto(
    val id: Int,
    val status: String?,
    val moderation: String?,
    val idempotent: Boolean?,
    val url: String?,
    val candidates: List<DuplicateCandidateDto> = emptyList(),
)
