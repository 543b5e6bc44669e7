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
    deleteAccountLoading.setValue(true)
    deleteAccountError.setValue(null)
    val result = runCatching {
        AuthRepository.deleteAccount(deleteAccountConfirmation.value, context)
    }
    result.onSuccess {
        showDeleteAccountDialog.setValue(false)
        // Cleared only on success, so after a failure the typed confirmation stays for a retry.
        deleteAccountConfirmation.setValue("")
        message.setValue("Compte supprime. Les donnees hors ligne restent sur ce telephone.")
    }
    result.exceptionOrNull()?.let { error ->
        deleteAccountError.setValue(AuthRepository.userMessage(error))
    }
    // Runs after either outcome, so the loading flag always clears.
    deleteAccountLoading.setValue(false)
}

private fun <T> MutableState<T>.setValue(newValue: T) {
    value = newValue
}
