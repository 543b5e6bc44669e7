package com.lanmevel.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import com.lanmevel.app.data.remote.SurpriseItemDto
import com.lanmevel.app.data.surprise.SurpriseCriteria
import com.lanmevel.app.data.surprise.SurpriseRepository
import com.lanmevel.app.data.surprise.SurpriseResult
import com.lanmevel.app.ui.components.CheminChipTone
import com.lanmevel.app.ui.components.CheminEmptyState
import com.lanmevel.app.ui.components.CheminLoadingState
import com.lanmevel.app.ui.components.CheminOfflineState
import com.lanmevel.app.ui.components.CheminScreenTitle
import com.lanmevel.app.ui.components.CheminSpacing
import com.lanmevel.app.ui.components.CheminStatusChip
import com.lanmevel.app.ui.components.CheminSurfaceCard
import com.lanmevel.app.ui.components.CheminTypography
import com.lanmevel.app.ui.components.PrimaryCheminButton
import com.lanmevel.app.ui.components.SecondaryCheminButton
import com.lanmevel.app.ui.components.TerrainActionRow
import com.lanmevel.app.ui.theme.CheminMuted
import java.util.Locale
import kotlinx.coroutines.launch

private val surpriseLevels = listOf("easy" to "Facile", "medium" to "Moyen", "hard" to "Difficile")
private val surpriseTerrains = listOf("any" to "Peu importe", "nature" to "Chemins", "roulant" to "Roulant")
private val surpriseIntents = listOf("discover" to "Decouvrir", "verify" to "Verifier un chemin", "safe" to "Sans incident")

@Composable
fun SurpriseMeScreen(
    onOpenRoute: (String) -> Unit,
    onOpenFollow: (String) -> Unit,
    onOpenPlanner: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val cached = remember { SurpriseRepository.cachedCriteria(context) }
    val start = remember {
        currentGeoPoint(context)?.let { SurpriseStart(it.latitude, it.longitude, it.label) }
            ?: cached?.let { SurpriseStart(it.latitude, it.longitude, it.startLabel) }
            ?: SurpriseStart(null, null, "Position inconnue")
    }
    var radiusKm by remember { mutableStateOf(cached?.radiusKm ?: 25) }
    var activity by remember { mutableStateOf(cached?.activity ?: "vtt") }
    var durationMin by remember { mutableStateOf(cached?.durationMin) }
    var distanceKm by remember { mutableStateOf(cached?.distanceKm) }
    var level by remember { mutableStateOf(cached?.level ?: "medium") }
    var terrain by remember { mutableStateOf(cached?.terrain ?: "any") }
    var intent by remember { mutableStateOf(cached?.intent ?: "discover") }
    var loading by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<SurpriseResult?>(null) }

    LazyColumn(
        modifier = Modifier.fillMaxSize().navigationBarsPadding(),
        contentPadding = PaddingValues(CheminSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(CheminSpacing.l),
    ) {
        item { CheminScreenTitle("PARCOURS CONSEILLE", "Depart : ${start.label}") }
        item {
            CheminSurfaceCard {
                SurpriseLabel("Rayon")
                ExplorationChoiceRow(listOf(10, 25, 50).map { "$it" to "$it km" }, "$radiusKm") { radiusKm = it.toInt() }
                SurpriseLabel("Activite")
                ExplorationChoiceRow(explorationActivities.drop(1), activity) { activity = it }
                SurpriseLabel("Duree")
                ExplorationChoiceRow(listOf("" to "Libre", "60" to "1 h", "120" to "2 h", "180" to "3 h"), durationMin?.toString().orEmpty()) {
                    durationMin = it.toIntOrNull()
                }
                SurpriseLabel("Distance")
                ExplorationChoiceRow(listOf("" to "Libre", "10" to "10 km", "25" to "25 km", "50" to "50 km"), distanceKm?.toInt()?.toString().orEmpty()) {
                    distanceKm = it.toDoubleOrNull()
                }
                SurpriseLabel("Niveau")
                ExplorationChoiceRow(surpriseLevels, level) { level = it }
                SurpriseLabel("Terrain")
                ExplorationChoiceRow(surpriseTerrains, terrain) { terrain = it }
                SurpriseLabel("Envie")
                ExplorationChoiceRow(surpriseIntents, intent) { intent = it }
                PrimaryCheminButton(
                    text = "SURPRENDS-MOI",
                    enabled = !loading,
                    onClick = {
                        val criteria = SurpriseCriteria(
                            start.latitude, start.longitude, start.label, radiusKm, activity,
                            durationMin, distanceKm, level, terrain, intent,
                        )
                        scope.launch {
                            loading = true
                            result = SurpriseRepository.surprise(context, criteria)
                            loading = false
                        }
                    },
                )
            }
        }
        if (loading) item { CheminLoadingState("Recherche de suggestions...") }
        result?.let { current ->
            if (current.fromCache) item { CheminOfflineState(description = current.message.orEmpty()) }
            val suggestions = current.payload?.items.orEmpty()
            current.payload?.summary?.title?.let { title -> item { Text(title, color = CheminMuted, fontSize = CheminTypography.body) } }
            if (suggestions.isEmpty()) {
                item {
                    CheminEmptyState(
                        title = "Aucune suggestion",
                        description = current.payload?.summary?.emptyReason ?: current.message ?: "Essayez d'autres criteres.",
                    )
                }
            }
            items(suggestions) { item -> SurpriseItemCard(item, onOpenRoute, onOpenFollow) }
        }
        item { SecondaryCheminButton(text = "PLANIFIER MOI-MEME", onClick = onOpenPlanner) }
    }
}

@Composable
private fun SurpriseLabel(text: String) {
    Text(text, color = CheminMuted, fontSize = CheminTypography.caption)
}

@Composable
private fun SurpriseItemCard(item: SurpriseItemDto, onOpenRoute: (String) -> Unit, onOpenFollow: (String) -> Unit) {
    CheminSurfaceCard {
        Row(horizontalArrangement = Arrangement.spacedBy(CheminSpacing.s)) {
            item.difficulty?.let { CheminStatusChip(it.uppercase()) }
            item.reliability?.statusLabel?.let { CheminStatusChip(it, tone = CheminChipTone.Success) }
            if (item.outsideTarget == true) CheminStatusChip("HORS CIBLE", tone = CheminChipTone.Warning)
        }
        Text(
            item.name.orEmpty(),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = CheminTypography.cardTitle,
            fontWeight = FontWeight.Black,
        )
        val facts = listOfNotNull(
            item.distanceKm?.let { String.format(Locale.FRANCE, "%.1f km", it) },
            item.estimatedDurationLabel,
            item.distanceToStartLabel?.let { "depart a $it" },
        )
        Text(facts.joinToString(" - "), color = CheminMuted, fontSize = CheminTypography.body)
        listOfNotNull(item.incidentSummary?.label, item.missionSummary?.label).forEach {
            Text(it, color = CheminMuted, fontSize = CheminTypography.caption)
        }
        item.recommendationReasons?.takeIf { it.isNotEmpty() }?.let {
            Text(it.joinToString(" - "), color = CheminMuted, fontSize = CheminTypography.caption)
        }
        item.id?.let { id -> TerrainActionRow("VOIR", { onOpenRoute(id) }, "SUIVRE", { onOpenFollow(id) }) }
    }
}
