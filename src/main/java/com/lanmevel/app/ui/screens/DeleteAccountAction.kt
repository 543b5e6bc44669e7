/*
 * Deletes the account using the typed confirmation text, and reports the outcome only through
 * state holders the caller owns and observes.
 */
package com.lanmevel.app.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lanmevel.app.data.auth.AuthRepository

internal suspend fun deleteAccountAndReport(
    deleteAccountLoading: MutableState<Boolean>,
    deleteAccountError: MutableState<String?>,
    deleteAccountConfirmation: MutableState<String>,
    showDeleteAccountDialog: MutableState<Boolean>,
    message: MutableState<String>,
    context: Context,
) {
    // Clearing the previous error first means a retry never shows a stale message while it loads.
    deleteAccountLoading.value = true
    deleteAccountError.value = null
    // runCatching turns a thrown failure into a result, so the loading flag below is reset in both
    // cases.
    val result = runCatching {
        AuthRepository.deleteAccount(deleteAccountConfirmation.value, context)
    }
    result.onSuccess {
        showDeleteAccountDialog.value = false
        deleteAccountConfirmation.value = ""
        message.value = "Compte supprime. Les donnees hors ligne restent sur ce telephone."
    }
    // On failure, the dialog stays open and the typed confirmation is kept for another try.
    result.exceptionOrNull()?.let { error ->
        deleteAccountError.value = AuthRepository.userMessage(error)
    }
    deleteAccountLoading.value = false
}
