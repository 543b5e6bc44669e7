/*
 * Builds the account tab as one scrolling column. It holds the session card (a sign-in form or the
 * signed-in actions), plan, shortcuts, progression, trusted contacts, a keep-screen-on setting,
 * app update, and a delete-account dialog drawn outside the column. Auth session, entitlements,
 * settings and update status are StateFlows collected as Compose state, so the screen redraws
 * whenever any of them changes. The progression dashboard is read again when the signed-in user id
 * changes or when a local key is bumped after sign-in or sign-out. Logout, update checks and
 * deletion run in the composable's coroutine scope.
 */
package com.lanmevel.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanmevel.app.data.auth.AuthRepository
import com.lanmevel.app.data.auth.AuthSessionStore
import com.lanmevel.app.data.completions.CompletionRepository
import com.lanmevel.app.data.entitlements.FeatureAccess
import com.lanmevel.app.data.entitlements.LanmeVelPlan
import com.lanmevel.app.data.offline.OfflineRouteRepository
import com.lanmevel.app.data.progression.ProgressionDashboard
import com.lanmevel.app.data.progression.ProgressionRepository
import com.lanmevel.app.data.settings.AppSettingsRepository
import com.lanmevel.app.data.update.AppUpdateRepository
import com.lanmevel.app.data.update.AppUpdateState
import com.lanmevel.app.ui.components.CheminScreenTitle
import com.lanmevel.app.ui.components.CheminSectionTitle
import com.lanmevel.app.ui.components.CheminSurfaceCard
import com.lanmevel.app.ui.components.DangerCheminButton
import com.lanmevel.app.ui.components.PrimaryCheminButton
import com.lanmevel.app.ui.components.QuickActionCard
import com.lanmevel.app.ui.components.SecondaryCheminButton
import com.lanmevel.app.ui.theme.CheminGreen
import com.lanmevel.app.ui.theme.CheminMuted
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * The four callbacks are the only way this screen leaves the tab. Every other action stays on it
 * or calls a repository.
 */
@Composable
fun AccountScreen(
    onOpenPremium: () -> Unit,
    onOpenCommunity: () -> Unit,
    onOpenFavorites: () -> Unit,
    onOpenOffline: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This call sits in the composable body, so it runs on every recomposition and always before
    // totalStorageBytes is read further down.
    OfflineRouteRepository.init(context)
    val session by AuthSessionStore.session.collectAsState()
    val entitlements by FeatureAccess.entitlements.collectAsState()
    val keepScreenOn by AppSettingsRepository.keepScreenOn.collectAsState()
    val updateState by AppUpdateRepository.state.collectAsState()
    // message is kept as a MutableState object rather than a delegated var. That lets
    // AccountAuthCard and deleteAccountAndReport write to it. It is shown in green under the
    // title, and nothing on this screen clears it.
    val message = remember { mutableStateOf("") }
    var dashboard by remember { mutableStateOf<ProgressionDashboard?>(null) }
    // Bumped after a sign-in or sign-out so the progression is read again.
    var progressionKey by remember { mutableIntStateOf(0) }
    // The delete dialog's visibility, typed confirmation, loading flag and error are separate
    // MutableState holders. They are handed as they are to deleteAccountAndReport, which can
    // change them from its coroutine.
    val showDeleteAccountDialog = remember { mutableStateOf(false) }
    val deleteAccountConfirmation = remember { mutableStateOf("") }
    val deleteAccountLoading = remember { mutableStateOf(false) }
    val deleteAccountError = remember { mutableStateOf<String?>(null) }

    // Keyed on both the user id and progressionKey, so a change in either cancels any read still
    // running and starts a new one. Any failure leaves dashboard null, which the progression
    // section shows as still loading.
    LaunchedEffect(session?.user?.id, progressionKey) {
        dashboard = runCatching { ProgressionRepository.dashboard(context) }.getOrNull()
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        CheminScreenTitle(title = "Compte", subtitle = "Profil, progression, contacts de confiance et reglages.")
        if (message.value.isNotBlank()) Text(message.value, color = CheminGreen, fontSize = 13.sp)

        // session is a delegated property. Copying it into a local val lets Kotlin smart-cast it
        // to non-null in the else branch.
        val current = session
        if (current == null) {
            // The sign-in callback only bumps the key. The welcome message is set by
            // AccountAuthCard itself.
            AccountAuthCard(message = message, onSignedIn = { progressionKey++ })
        } else {
            CheminSurfaceCard {
                CheminSectionTitle("Connecte", "${current.user.displayName} (@${current.user.username})")
                SecondaryCheminButton(text = "Se deconnecter", onClick = {
                    scope.launch {
                        AuthRepository.logout(context)
                        message.value = "Vous etes deconnecte."
                        progressionKey++
                    }
                })
                // Opening the dialog clears a previous error but keeps any confirmation text typed
                // during an earlier opening.
                DangerCheminButton(text = "Supprimer mon compte", onClick = {
                    deleteAccountError.value = null
                    showDeleteAccountDialog.value = true
                })
            }
        }

        CheminSurfaceCard {
            CheminSectionTitle(
                "Votre plan",
                if (entitlements.plan == LanmeVelPlan.PLUS) "CHEMIN LIBRE+ actif" else "FREE",
            )
            // The plan title shows the PLUS label only for that plan. Any other plan value shows
            // FREE.
            SecondaryCheminButton(text = "Decouvrir Chemin Libre+", onClick = onOpenPremium)
        }

        QuickActionCard(title = "Favoris", subtitle = "Vos parcours enregistres", icon = Icons.Filled.Favorite, onClick = onOpenFavorites)
        // Bytes are divided by 1,048,576 and shown with one French decimal, so 5,242,880 bytes
        // reads "5,0 Mo". The value is read on each recomposition.
        QuickActionCard(
            title = "Parcours hors ligne",
            subtitle = "Stockage : " + String.format(Locale.FRANCE, "%.1f Mo", OfflineRouteRepository.totalStorageBytes() / 1_048_576.0),
            icon = Icons.Filled.DownloadDone,
            onClick = onOpenOffline,
        )
        QuickActionCard(title = "Communaute", subtitle = "Sorties et parcours autour de vous", icon = Icons.Filled.Groups, onClick = onOpenCommunity)

        // remember(dashboard) reads the pending count again only when a new dashboard object
        // arrives, not on every recomposition.
        AccountProgressionSection(dashboard, pendingCompletions = remember(dashboard) { CompletionRepository.pendingCount(context) })
        AccountContactsSection()

        CheminSurfaceCard {
            CheminSectionTitle("Reglages")
            // The whole row is the toggle target. The Switch gets a null onCheckedChange, so it
            // only draws the state, and each tap is handled once, by the row, which writes through
            // the repository.
            Row(
                Modifier.fillMaxWidth().toggleable(keepScreenOn, role = Role.Switch) { AppSettingsRepository.setKeepScreenOn(context, it) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Garder l'ecran allume", Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface)
                Switch(checked = keepScreenOn, onCheckedChange = null)
            }
        }

        CheminSurfaceCard {
            CheminSectionTitle(
                "Mise a jour",
                "Version installee : ${AppUpdateRepository.installedVersionName()} (${AppUpdateRepository.installedVersionCode()})",
            )
            // A manifest exists only for an available or mandatory update, and only then is the
            // download button shown.
            val manifest = when (val state = updateState) {
                is AppUpdateState.UpdateAvailable -> state.manifest
                is AppUpdateState.MandatoryUpdate -> state.manifest
                else -> null
            }
            // The when covers every AppUpdateState case without an else. Unknown shows no line,
            // and Error shows its own message as is.
            val status = when (val state = updateState) {
                AppUpdateState.Unknown -> null
                AppUpdateState.Checking -> "Verification en cours..."
                is AppUpdateState.UpToDate -> "Application a jour."
                is AppUpdateState.UpdateAvailable -> "Version ${state.manifest.versionName} disponible."
                is AppUpdateState.MandatoryUpdate -> "Mise a jour requise : version ${state.manifest.versionName}."
                is AppUpdateState.Error -> state.message
            }
            status?.let { Text(it, color = CheminMuted, fontSize = 13.sp) }
            if (manifest != null) {
                PrimaryCheminButton(text = "Telecharger la mise a jour", onClick = { AppUpdateRepository.openUpdate(context, manifest) })
            }
            // The button is disabled while the state is Checking, so it cannot start a second
            // check while one is running.
            SecondaryCheminButton(
                text = "Verifier les mises a jour",
                onClick = { scope.launch { checkForAppUpdate(context) } },
                enabled = updateState != AppUpdateState.Checking,
            )
        }
    }

    // While a deletion is loading, tapping outside cannot dismiss the dialog, but the Annuler
    // button still closes it.
    if (showDeleteAccountDialog.value) {
        AlertDialog(
            onDismissRequest = { if (!deleteAccountLoading.value) showDeleteAccountDialog.value = false },
            title = { Text("Supprimer le compte", fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Cette action est definitive. Tapez SUPPRIMER pour confirmer.")
                    OutlinedTextField(
                        value = deleteAccountConfirmation.value,
                        onValueChange = { deleteAccountConfirmation.value = it },
                        label = { Text("Confirmation") },
                        singleLine = true,
                    )
                    deleteAccountError.value?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !deleteAccountLoading.value && deleteAccountConfirmation.value.isNotBlank(),
                    onClick = {
                        scope.launch {
                            // Confirm only requires non-blank text and no deletion in progress.
                            // The work and all later state changes are handed to
                            // deleteAccountAndReport together with the dialog's MutableState
                            // holders.
                            deleteAccountAndReport(
                                deleteAccountLoading,
                                deleteAccountError,
                                deleteAccountConfirmation,
                                showDeleteAccountDialog,
                                message,
                                context,
                            )
                        }
                    },
                ) { Text("Supprimer definitivement") }
            },
            dismissButton = { TextButton(onClick = { showDeleteAccountDialog.value = false }) { Text("Annuler") } },
        )
    }
}

/**
 * The form state is remembered inside this card, so it is lost once a session appears and the card
 * leaves composition. Success reaches the screen only through the shared message and onSignedIn.
 */
@Composable
private fun AccountAuthCard(message: MutableState<String>, onSignedIn: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var registering by remember { mutableStateOf(false) }
    var identifier by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    CheminSurfaceCard {
        CheminSectionTitle(
            if (registering) "Creer un compte" else "Connexion",
            "Synchronisez vos sorties, votre progression et vos droits.",
        )
        // The Pseudo field exists only while registering. Switching modes keeps its text.
        if (registering) {
            OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(), label = { Text("Pseudo") }, singleLine = true)
        }
        OutlinedTextField(
            identifier,
            { identifier = it },
            Modifier.fillMaxWidth(),
            label = { Text(if (registering) "Email" else "Email ou pseudo") },
            singleLine = true,
        )
        OutlinedTextField(
            password,
            { password = it },
            Modifier.fillMaxWidth(),
            label = { Text("Mot de passe") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
        // The button needs a non-blank identifier and password, plus a username when registering,
        // and no request in flight. loading is set before the coroutine starts, so a second tap is
        // blocked at once.
        PrimaryCheminButton(
            text = if (registering) "Creer mon compte" else "Se connecter",
            enabled = !loading && identifier.isNotBlank() && password.isNotBlank() && (!registering || username.isNotBlank()),
            onClick = {
                loading = true
                error = null
                scope.launch {
                    // runCatching catches any failure of register or login, and
                    // AuthRepository.userMessage turns it into the error text. On success only the
                    // password is cleared, and the rest of the form disappears with the card.
                    runCatching {
                        if (registering) AuthRepository.register(username, identifier, password, context)
                        else AuthRepository.login(identifier, password, context)
                    }.onSuccess { session ->
                        password = ""
                        message.value = "Bienvenue ${session.user.displayName}."
                        onSignedIn()
                    }.onFailure { error = AuthRepository.userMessage(it) }
                    // loading is reset after both outcomes, because it sits after the onSuccess
                    // and onFailure chain.
                    loading = false
                }
            },
        )
        // Switching between sign-in and registration clears the error but keeps whatever was typed
        // in the fields.
        SecondaryCheminButton(
            text = if (registering) "J'ai deja un compte" else "Creer un compte",
            onClick = {
                registering = !registering
                error = null
            },
        )
    }
}
