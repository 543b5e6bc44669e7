/*
 * Moshi wrapper for a list of candidates, which is an empty list by default.
 */
package com.lanmevel.app.data.remote

data class DuplicateCandidatesResponseDto(
    val candidates: List<DuplicateCandidateDto> = emptyList(),
)
