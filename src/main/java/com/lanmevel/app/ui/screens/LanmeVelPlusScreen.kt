/*
 * Composable screen describing the Plus plan: a back button, a title, a card with one row per
 * FeatureAccess.Feature and a card naming the current plan. Both the screen and each row read
 * FeatureAccess.entitlements through collectAsState, so they recompose whenever entitlements
 * change. The screen offers no purchase action. Its only outward action is the onBack callback.
 */
package com.lanmevel.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanmevel.app.data.entitlements.LanmeVelPlan
import com.lanmevel.app.data.entitlements.FeatureAccess
import com.lanmevel.app.ui.components.CheminChipTone
import com.lanmevel.app.ui.components.CheminStatusChip
import com.lanmevel.app.ui.theme.cheminGreen
import com.lanmevel.app.ui.theme.cheminMuted
import com.lanmevel.app.ui.theme.cheminSurface

@Composable
fun LanmeVelPlusScreen(onBack: () -> Unit) {
    // The no-initial collectAsState overload takes a StateFlow, so the first composition already
    // has a value and later emissions trigger recomposition.
    val entitlements by FeatureAccess.entitlements.collectAsState()
    // verticalScroll comes before padding, so the 20dp padding sits inside the scrolled content
    // and scrolls with it.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The screen does no navigation itself; leaving depends entirely on the caller's onBack.
        OutlinedButton(onClick = onBack) { Text("Retour") }
        Text("CHEMIN LIBRE+", color = cheminGreen, fontSize = 30.sp, fontWeight = FontWeight.Black)
        Text("Plus de liberte pour preparer vos sorties.", color = cheminMuted, fontSize = 16.sp)
        // This is the feature card, outlined with cheminGreen at 25% alpha.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            colors = CardDefaults.cardColors(containerColor = cheminSurface),
            border = BorderStroke(1.dp, cheminGreen.copy(alpha = 0.25f)),
        ) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Iterates the enum in declaration order, so a new Feature constant gets a row
                // here with no change to this screen.
                FeatureAccess.Feature.entries.forEach { feature ->
                    FeatureAccessRow(feature)
                }
            }
        }
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            colors = CardDefaults.cardColors(containerColor = cheminSurface),
        ) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Votre plan", color = cheminGreen, fontWeight = FontWeight.Bold)
                // Only LanmeVelPlan.PLUS shows the active label; every other plan value, present
                // or future, displays "FREE".
                Text(
                    if (entitlements.plan == LanmeVelPlan.PLUS) "CHEMIN LIBRE+ actif" else "FREE",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                )
                // This is static text and triggers no request.
                Text(
                    "Le serveur reste la source de verite pour vos droits. Aucun paiement reel n'est disponible dans cette phase.",
                    color = cheminMuted,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
            }
        }
    }
}

/** One Plus feature: its label and whether the current plan includes it. */
@Composable
private fun FeatureAccessRow(feature: FeatureAccess.Feature) {
    // Each row collects the flow itself rather than receiving entitlements as a parameter, so a
    // row can recompose on its own when entitlements change.
    val entitlements by FeatureAccess.entitlements.collectAsState()
    // Inclusion is decided by Feature.isEnabled against the latest entitlements snapshot.
    val enabled = feature.isEnabled(entitlements)
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the label all leftover width, pushing the chip to the row's end.
        Text(feature.label, color = MaterialTheme.colorScheme.onSurface, modifier = Modifier.weight(1f))
        // An enabled feature shows "INCLUS" with Success tone. Otherwise it shows "PLUS" with
        // Neutral tone.
        CheminStatusChip(if (enabled) "INCLUS" else "PLUS", tone = if (enabled) CheminChipTone.Success else CheminChipTone.Neutral)
    }
}
