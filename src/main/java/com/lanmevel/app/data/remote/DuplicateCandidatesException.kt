/*
 * Runtime exception that carries the duplicate candidates to whoever catches it.
 */
package com.lanmevel.app.data.remote

class DuplicateCandidatesException(
    val candidates: List<DuplicateCandidateDto>,
) : RuntimeException("Duplicate candidates")
