/*
 * Enumerates the five submission stages that RecordRouteUiState stores, starting from Idle.
 */
package com.lanmevel.app.ui.record

enum class RecordRouteSubmissionState {
    Idle,
    CheckingDuplicates,
    Submitting,
    Success,
    Error,
}
