package com.lanmevel.app.data.recording

import com.lanmevel.app.domain.model.DuplicateCandidate

/**
 * Signals that possible duplicate routes were found; [candidates] holds the matches.
 */
class RouteDuplicateException(val candidates: List<DuplicateCandidate>) : RuntimeException("Duplicate candidates")
