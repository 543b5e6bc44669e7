/*
 * Compose screen where the user records a GPS route or imports a GPX file, then edits drafts and
 * proposes them. RecordRouteScreen reads the state of RecordRouteViewModel and passes each user
 * action to one of its methods. Three activity-result launchers cover the location permission
 * request, the GPX file pick and the photo pick. RecordingCard shows the live map, the status and
 * the recording controls, and DraftRow and DraftEditor show and edit the stored drafts. While
 * another tracking session is running, the recording card is replaced by a prompt to resume that
 * session.
 */
package com.lanmevel.app.ui.screens

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanmevel.app.domain.model.RecordedRouteDraft
import com.lanmevel.app.domain.model.TrackingLocation
import com.lanmevel.app.domain.model.TrackingSessionSnapshot
import com.lanmevel.app.domain.model.TrackingStatus
import com.lanmevel.app.domain.model.isPaused
import com.lanmevel.app.ui.components.CheminChipTone
import com.lanmevel.app.ui.components.CheminScreenTitle
import com.lanmevel.app.ui.components.CheminSectionTitle
import com.lanmevel.app.ui.components.CheminSpacing
import com.lanmevel.app.ui.components.CheminStatusChip
import com.lanmevel.app.ui.components.CheminSurfaceCard
import com.lanmevel.app.ui.components.DangerCheminButton
import com.lanmevel.app.ui.components.DynamicGpsMap
import com.lanmevel.app.ui.components.PrimaryCheminButton
import com.lanmevel.app.ui.components.ProductMetric
import com.lanmevel.app.ui.components.SecondaryCheminButton
import com.lanmevel.app.ui.record.RecordRouteSubmissionState
import com.lanmevel.app.ui.record.RecordRouteUiState
import com.lanmevel.app.ui.record.RecordRouteViewModel
import com.lanmevel.app.ui.theme.CheminGreen
import com.lanmevel.app.ui.theme.CheminMuted
import com.lanmevel.app.ui.theme.CheminSurfaceSoft
import java.text.DateFormat
import java.util.Date
import org.osmdroid.util.GeoPoint

/**
 * Chip labels are also the stored values: selection is an exact string match against
 * state.activity.
 */
private val recordActivities = listOf("VTT", "Randonnee", "Marche", "Course", "Trail", "Gravel")
/**
 * Difficulty chips match draft.difficulty by exact string, so a draft holding any other value
 * shows no chip selected.
 */
private val recordDifficulties = listOf("Facile", "Moyen", "Difficile")

@Composable
fun RecordRouteScreen(
    onUseActiveSession: (TrackingSessionSnapshot) -> Unit,
    viewModel: RecordRouteViewModel = viewModel(),
) {
    val context = LocalContext.current
    // Every section below is drawn from this one state snapshot, and each change to uiState
    // triggers a recomposition.
    val state by viewModel.uiState.collectAsState()
    // Recording starts if at least one of fine or coarse location is granted. If both are refused,
    // nothing happens and no message is shown.
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        if (grants.values.any { it }) viewModel.startRecording()
    }
    // Cancelling the picker returns a null URI, which is ignored, so importGpx only ever receives
    // a real document.
    val gpxPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let(viewModel::importGpx) }
    // The system picker lets the user choose at most 8 images per launch. A cancelled pick returns
    // an empty list and adds nothing.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(8)) { uris ->
        if (uris.isNotEmpty()) viewModel.addPhotoUris(uris)
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).navigationBarsPadding().padding(CheminSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(CheminSpacing.l),
    ) {
        CheminScreenTitle("CREER UN PARCOURS", "Enregistrez votre trace GPS ou importez un GPX, puis proposez-le.")
        // When this flag is set, the recording card and its start button are not drawn, so the
        // only way forward is to resume the existing session.
        if (state.blockingExistingSession) {
            CheminSurfaceCard {
                Text("Une sortie est deja en cours : ${state.session.routeTitle.orEmpty()}", color = Color.White, fontWeight = FontWeight.Bold)
                Text("Terminez-la avant d'enregistrer un nouveau parcours.", color = CheminMuted, fontSize = 12.sp)
                // The whole session snapshot is passed on, so the caller can resume it without
                // looking it up again.
                PrimaryCheminButton("REPRENDRE LA SORTIE", onClick = { onUseActiveSession(state.session) }, modifier = Modifier.fillMaxWidth())
            }
        } else {
            RecordingCard(
                state = state,
                onActivity = viewModel::setActivity,
                onStart = {
                    if (hasLocationPermission(context)) {
                        viewModel.startRecording()
                    } else {
                        permissions.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                    }
                },
                onPause = viewModel::pauseRecording,
                onResume = viewModel::resumeRecording,
                onFinish = viewModel::finishRecording,
            )
        }
        SecondaryCheminButton(
            "Importer un fichier GPX",
            onClick = { gpxPicker.launch(arrayOf("application/gpx+xml", "application/octet-stream", "text/xml", "*/*")) },
            modifier = Modifier.fillMaxWidth(),
        )
        // The single message line from the view model is shown whether recording is active or not.
        state.message?.let { Text(it, color = CheminGreen, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
        // The drafts card is omitted entirely when there are no drafts.
        if (state.drafts.isNotEmpty()) {
            CheminSurfaceCard {
                CheminSectionTitle("Mes brouillons", "Gardes sur ce telephone jusqu'a leur proposition.")
                // A row is highlighted when its id equals the selected draft's id, so an edited
                // copy of that draft stays highlighted.
                state.drafts.forEach { draft ->
                    DraftRow(draft, selected = draft.id == state.selectedDraft?.id, onClick = { viewModel.selectDraft(draft) })
                }
            }
        }
        // The editor appears only while a draft is selected, and it always edits that selected
        // draft.
        state.selectedDraft?.let { draft ->
            DraftEditor(
                draft = draft,
                state = state,
                onUpdate = viewModel::updateDraft,
                onAddPhotos = { photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                onCheckDuplicates = viewModel::checkDuplicates,
                onAcknowledge = viewModel::acknowledgeDuplicate,
                onPropose = viewModel::submitProposal,
                onDelete = { viewModel.deleteDraft(draft) },
            )
        }
    }
}

@Composable
private fun RecordingCard(
    state: RecordRouteUiState,
    onActivity: (String) -> Unit,
    onStart: () -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onFinish: () -> Unit,
) {
    val context = LocalContext.current
    val session = state.session
    // This flag, and not session.status, decides whether the controls, the metrics and the drawn
    // track appear.
    val recording = state.activeRecordingSession
    // The display location takes priority; lastLocation is used only when it is null.
    val fix = session.displayLocation ?: session.lastLocation
    // The map target is recomputed only when the fix changes. While the fix stays null, the
    // last-known-position lookup runs once and is not refreshed.
    val target = remember(fix) { recordingMapTarget(fix, context) }
    CheminSurfaceCard {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(CheminSpacing.s)) {
            // Chips are disabled during a recording, so the activity cannot change partway through
            // a trace.
            recordActivities.forEach { activity ->
                FilterChip(
                    selected = state.activity == activity,
                    onClick = { onActivity(activity) },
                    enabled = !recording,
                    label = { Text(activity) },
                )
            }
        }
        DynamicGpsMap(
            modifier = Modifier.fillMaxWidth().height(230.dp).clipToBounds(),
            userLocation = target?.let { TrackingLocation(it.center.latitude, it.center.longitude, it.accuracyMeters, null, session.displayLocation?.timestampMillis ?: 0L) },
            recordedTrack = if (recording) state.activePoints else emptyList(),
            initialZoom = target?.initialZoom ?: 15.5,
            activityHint = state.activity,
        )
        target?.let {
            Text(
                when (it.state) {
                    RecordingMapState.PreciseGps -> "GPS precis"
                    RecordingMapState.ApproximateGps -> "GPS approximatif, la trace attend un meilleur signal"
                    RecordingMapState.LastKnown -> "Derniere position connue"
                },
                color = CheminMuted,
                fontSize = 12.sp,
            )
        }
        if (recording) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(CheminSpacing.s)) {
                Text(session.routeTitle.orEmpty(), color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                CheminStatusChip(
                    if (session.status == TrackingStatus.ACTIVE) "Enregistrement" else "En pause",
                    tone = if (session.status == TrackingStatus.ACTIVE) CheminChipTone.Success else CheminChipTone.Warning,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(CheminSpacing.m)) {
                ProductMetric("DISTANCE", followDistance(session.distanceMeters), Modifier.weight(1f))
                ProductMetric("TEMPS", followDuration(session.elapsedMillis), Modifier.weight(1f))
                ProductMetric("POINTS", "${session.acceptedPointCount}", Modifier.weight(1f))
            }
            session.statusMessage?.let { Text(it, color = CheminMuted, fontSize = 12.sp) }
            Row(horizontalArrangement = Arrangement.spacedBy(CheminSpacing.s)) {
                // The label and the action are chosen together from isPaused, so the button always
                // calls resume on a paused session and pause on any other status.
                SecondaryCheminButton(
                    if (session.status.isPaused) "REPRENDRE" else "PAUSE",
                    onClick = if (session.status.isPaused) onResume else onPause,
                    modifier = Modifier.weight(1f),
                )
                DangerCheminButton("TERMINER", onClick = onFinish, modifier = Modifier.weight(1f))
            }
        } else {
            // This is shown when no recording is active; onStart handles the permission request
            // first.
            PrimaryCheminButton("DEMARRER L'ENREGISTREMENT", onClick = onStart, modifier = Modifier.fillMaxWidth())
        }
    }
}

@Composable
private fun DraftRow(draft: RecordedRouteDraft, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(if (selected) CheminSurfaceSoft else Color.Transparent).clickable(onClick = onClick).padding(CheminSpacing.s),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(CheminSpacing.s),
    ) {
        Column(Modifier.weight(1f)) {
            // A blank or whitespace-only title is shown as "Sans titre".
            Text(draft.title.ifBlank { "Sans titre" }, color = Color.White, fontWeight = FontWeight.Bold)
            Text(
                "${draft.activity} - ${followDistance(draft.distanceMeters)} - ${DateFormat.getDateInstance(DateFormat.SHORT).format(Date(draft.createdAtMillis))}",
                color = CheminMuted,
                fontSize = 12.sp,
            )
        }
        // Once a post id exists the draft counts as proposed; the same field disables the propose
        // button in DraftEditor.
        if (draft.submittedPostId != null) CheminStatusChip("Propose", tone = CheminChipTone.Success)
    }
}

@Composable
private fun DraftEditor(
    draft: RecordedRouteDraft,
    state: RecordRouteUiState,
    onUpdate: (RecordedRouteDraft) -> Unit,
    onAddPhotos: () -> Unit,
    onCheckDuplicates: () -> Unit,
    onAcknowledge: () -> Unit,
    onPropose: () -> Unit,
    onDelete: () -> Unit,
) {
    CheminSurfaceCard {
        // The elevation is truncated, not rounded, and left out when null. For example, 412.7 m
        // gives "412 m D+" between the distance and "N points".
        CheminSectionTitle("Infos du parcours", "${followDistance(draft.distanceMeters)}${draft.elevationGainMeters?.let { " - ${it.toInt()} m D+" }.orEmpty()} - ${draft.points.size} points")
        // Each field shows the draft from state and sends a modified copy on every keystroke.
        // Typed text appears only after updateDraft puts the new draft back into uiState.
        OutlinedTextField(draft.title, { onUpdate(draft.copy(title = it)) }, label = { Text("Titre") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(draft.description, { onUpdate(draft.copy(description = it)) }, label = { Text("Description") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(draft.commune, { onUpdate(draft.copy(commune = it)) }, label = { Text("Commune") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(draft.department, { onUpdate(draft.copy(department = it)) }, label = { Text("Departement") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(draft.videoUrl, { onUpdate(draft.copy(videoUrl = it)) }, label = { Text("Lien video (facultatif)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        FlowRow(horizontalArrangement = Arrangement.spacedBy(CheminSpacing.s)) {
            recordDifficulties.forEach { level ->
                FilterChip(selected = draft.difficulty == level, onClick = { onUpdate(draft.copy(difficulty = level)) }, label = { Text(level) })
            }
        }
        // Disabled once 8 photos are attached. A single pick can still return up to 8 more images.
        TextButton(onClick = onAddPhotos, enabled = draft.photoUris.size < 8) { Text("Ajouter des photos (${draft.photoUris.size}/8)") }
        // Candidates come from the view model's duplicate check. The acknowledge button is shown
        // until the draft's duplicateAck becomes true.
        if (state.duplicateCandidates.isNotEmpty()) {
            Text("Parcours proches deja connus :", color = Color.White, fontWeight = FontWeight.Bold)
            state.duplicateCandidates.forEach { candidate ->
                Text("${candidate.title} - ressemblance ${candidate.score} %", color = CheminMuted, fontSize = 12.sp)
            }
            if (!draft.duplicateAck) TextButton(onClick = onAcknowledge) { Text("C'est un autre parcours") }
        }
        // Only the checking and submitting states show a progress line; every other state shows
        // nothing here.
        when (state.submissionState) {
            RecordRouteSubmissionState.CheckingDuplicates -> Text("Recherche de doublons...", color = CheminMuted, fontSize = 12.sp)
            RecordRouteSubmissionState.Submitting -> Text("Envoi de la proposition...", color = CheminMuted, fontSize = 12.sp)
            else -> Unit
        }
        SecondaryCheminButton("Verifier les doublons", onClick = onCheckDuplicates, modifier = Modifier.fillMaxWidth())
        PrimaryCheminButton(
            "PROPOSER LE PARCOURS",
            onClick = onPropose,
            modifier = Modifier.fillMaxWidth(),
            enabled = draft.title.isNotBlank() && draft.submittedPostId == null,
        )
        // This is only a hint: the propose button above stays enabled for a signed-out user.
        if (!state.isAuthenticated) Text("Connexion requise pour proposer (Mon espace).", color = CheminMuted, fontSize = 12.sp)
        DangerCheminButton("Supprimer le brouillon", onClick = onDelete, modifier = Modifier.fillMaxWidth())
    }
}

/**
 * Where the recording map opens: the session's fix when there is one (precise within 20 m), else
 * the phone's last known position.
 */
@SuppressLint("MissingPermission")
private fun recordingMapTarget(fix: TrackingLocation?, context: Context): RecordingMapTarget? {
    if (fix != null) {
        // A null accuracy fails the "== true" test, so a fix without accuracy counts as
        // approximate. A 12 m fix is precise; a 35 m fix is approximate.
        val precise = fix.accuracyMeters?.let { it <= 20f } == true
        return RecordingMapTarget(GeoPoint(fix.latitude, fix.longitude), fix.accuracyMeters, if (precise) RecordingMapState.PreciseGps else RecordingMapState.ApproximateGps)
    }
    // Without permission there is no fallback position, and the map opens without a user marker.
    if (!hasLocationPermission(context)) return null
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // Reads the cached fix of every enabled provider and keeps the most recent by time. Any
    // exception thrown here becomes null through runCatching, so the function returns null.
    val last = runCatching { manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time } }.getOrNull()
        ?: return null
    // The accuracy is passed only when the platform location has one; otherwise it is null.
    return RecordingMapTarget(GeoPoint(last.latitude, last.longitude), if (last.hasAccuracy()) last.accuracy else null, RecordingMapState.LastKnown)
}
