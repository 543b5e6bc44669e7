/*
 * Stateless Compose building blocks that give screens a shared look: headings, a bordered surface
 * card, three button styles, metric displays, a status chip, a tappable quick-action card,
 * loading, empty, error and offline states, and a report dialog. Colors come from the Chemin theme
 * colors, and sizes come from the CheminSpacing, CheminRadius, CheminTouch and CheminTypography
 * tokens. Composite pieces are built from simpler ones: the empty, error and offline states wrap
 * their content in CheminSurfaceCard with different border opacities, TerrainActionRow combines
 * the three button styles, and the offline state reuses the status chip. No composable holds
 * state; callers pass text and click lambdas, and any hiding or showing is done by the caller
 * choosing whether to compose a component.
 */
package com.lanmevel.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanmevel.app.ui.theme.CheminDark
import com.lanmevel.app.ui.theme.CheminGreen
import com.lanmevel.app.ui.theme.CheminMuted
import com.lanmevel.app.ui.theme.CheminSurface
import com.lanmevel.app.ui.theme.CheminSurfaceSoft

/**
 * Section-level heading with a green title at a fixed 16sp and a muted optional subtitle. It
 * differs from CheminScreenTitle only in the title's font size and line height.
 */
@Composable
fun CheminSectionTitle(
    title: String,
    subtitle: String? = null
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(CheminSpacing.xs),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = title,
            color = CheminGreen,
            fontSize = 16.sp,
            fontWeight = FontWeight.Black,
            lineHeight = 20.sp
        )
        // isNullOrBlank treats null, empty and whitespace-only subtitles alike, so none of them
        // adds a second Text or a spacedBy gap. Its contract also smart-casts subtitle to non-null
        // inside the branch.
        if (!subtitle.isNullOrBlank()) {
            Text(
                text = subtitle,
                color = CheminMuted,
                fontSize = CheminTypography.body,
                lineHeight = 16.sp
            )
        }
    }
}

/**
 * Screen-level heading. The title uses the screenTitle token and a 23sp line height, and the
 * subtitle rule is the same as in CheminSectionTitle.
 */
@Composable
fun CheminScreenTitle(
    title: String,
    subtitle: String? = null
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(CheminSpacing.xs),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = title,
            color = CheminGreen,
            fontSize = CheminTypography.screenTitle,
            fontWeight = FontWeight.Black,
            lineHeight = 23.sp
        )
        if (!subtitle.isNullOrBlank()) {
            Text(
                text = subtitle,
                color = CheminMuted,
                fontSize = CheminTypography.body,
                lineHeight = 16.sp
            )
        }
    }
}

/**
 * Full-width card with a 1dp green border whose opacity is set by borderAlpha. The states below
 * pass 0.18 (empty), 0.35 (error) and 0.28 (offline). fillMaxWidth is chained after the caller's
 * modifier, so the caller's modifiers apply first.
 */
@Composable
fun CheminSurfaceCard(
    modifier: Modifier = Modifier,
    borderAlpha: Float = 0.25f,
    content: @Composable ColumnScope.() -> Unit
) {
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(CheminRadius.card),
        colors = CardDefaults.cardColors(containerColor = CheminSurface),
        border = BorderStroke(1.dp, CheminGreen.copy(alpha = borderAlpha))
    ) {
        // Content runs in ColumnScope, so callers can use weight or align on their children. Every
        // child is padded by the card token and spaced by the item token.
        Column(
            modifier = Modifier.padding(CheminSpacing.card),
            verticalArrangement = Arrangement.spacedBy(CheminSpacing.item),
            horizontalAlignment = Alignment.Start
        ) {
            content()
        }
    }
}

/**
 * Filled green button with dark text. heightIn sets only a minimum, so a long label can wrap and
 * make the button taller instead of being clipped. Disabled colors are left to the Material
 * defaults.
 */
@Composable
fun PrimaryCheminButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    minHeight: Dp = CheminTouch.button,
    enabled: Boolean = true
) {
    // The caller's modifier comes first, so a weight(1f) passed from a Row fixes the button's
    // share, and fillMaxWidth then fills that share.
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = minHeight),
        enabled = enabled,
        shape = RoundedCornerShape(CheminRadius.button),
        colors = ButtonDefaults.buttonColors(
            containerColor = CheminGreen,
            contentColor = CheminDark
        )
    ) {
        Text(
            text = text,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Outlined button that uses CheminColors.danger for both its text and its border. The border is a
 * fixed BorderStroke, so enabled only changes the content color.
 */
@Composable
fun DangerCheminButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    minHeight: Dp = CheminTouch.button,
    enabled: Boolean = true
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = minHeight),
        enabled = enabled,
        shape = RoundedCornerShape(CheminRadius.button),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = CheminColors.danger
        ),
        border = BorderStroke(1.dp, CheminColors.danger)
    ) {
        Text(
            text = text,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Same shape and sizing as DangerCheminButton, but in green. It serves as the second action in
 * TerrainActionRow and in the empty state.
 */
@Composable
fun SecondaryCheminButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    minHeight: Dp = CheminTouch.button,
    enabled: Boolean = true
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = minHeight),
        enabled = enabled,
        shape = RoundedCornerShape(CheminRadius.button),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = CheminGreen
        ),
        border = BorderStroke(1.dp, CheminGreen)
    ) {
        Text(
            text = text,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Primary and secondary actions sit side by side, with an optional full-width danger action below
 * them. Both side buttons get weight(1f), so they split the width left after the 10dp gap equally.
 * For example, a 360dp row gives each button 175dp.
 */
@Composable
fun TerrainActionRow(
    primaryText: String,
    onPrimary: () -> Unit,
    secondaryText: String,
    onSecondary: () -> Unit,
    modifier: Modifier = Modifier,
    dangerText: String? = null,
    onDanger: (() -> Unit)? = null
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The terrainButton touch height replaces the default button height for all three
            // actions in this row.
            PrimaryCheminButton(
                text = primaryText,
                onClick = onPrimary,
                modifier = Modifier.weight(1f),
                minHeight = CheminTouch.terrainButton
            )
            SecondaryCheminButton(
                text = secondaryText,
                onClick = onSecondary,
                modifier = Modifier.weight(1f),
                minHeight = CheminTouch.terrainButton
            )
        }

        // The danger button appears only when both the text and the callback are supplied. Passing
        // only one of them shows nothing, and no error is raised.
        if (dangerText != null && onDanger != null) {
            DangerCheminButton(
                text = dangerText,
                onClick = onDanger,
                minHeight = CheminTouch.terrainButton
            )
        }
    }
}

/**
 * Compact metric with the small muted label above the value. It has no background, unlike
 * CheminMetricTile.
 */
@Composable
fun ProductMetric(
    label: String,
    value: String,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = label,
            color = CheminMuted,
            fontSize = CheminTypography.metricLabel,
            fontWeight = FontWeight.Bold,
            lineHeight = 12.sp
        )
        Text(
            text = value,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = CheminTypography.metricValue,
            fontWeight = FontWeight.Black,
            lineHeight = 18.sp
        )
    }
}

/**
 * Tile version of a metric that puts the value above the label.
 */
@Composable
fun CheminMetricTile(
    label: String,
    value: String,
    modifier: Modifier = Modifier
) {
    // background comes before padding in the chain, so the rounded dark fill also covers the
    // padded area around the text. Reversing the order would leave the padding unfilled.
    Column(
        modifier = modifier
            .background(
                color = CheminDark.copy(alpha = 0.72f),
                shape = RoundedCornerShape(CheminRadius.card)
            )
            .padding(CheminSpacing.item),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = value,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 14.sp,
            fontWeight = FontWeight.Black,
            lineHeight = 17.sp
        )
        Text(
            text = label,
            color = CheminMuted,
            fontSize = CheminTypography.metricLabel,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
fun CheminStatusChip(
    text: String,
    modifier: Modifier = Modifier,
    tone: CheminChipTone = CheminChipTone.Neutral
) {
    // This when is an expression with no else branch, so adding a value to CheminChipTone stops
    // compilation until it gets its own accent here. The chosen accent colors both the text and
    // the border.
    val accent = when (tone) {
        CheminChipTone.Neutral -> CheminMuted
        CheminChipTone.Success -> CheminColors.success
        CheminChipTone.Warning -> CheminColors.warning
        CheminChipTone.Danger -> CheminColors.danger
        CheminChipTone.Info -> CheminColors.info
        CheminChipTone.Offline -> CheminColors.offline
    }
    // The chip background is always dark at 62% opacity, whatever the tone. Only the border, at
    // 36% of the accent, and the text change with tone.
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(CheminRadius.chip),
        colors = CardDefaults.cardColors(containerColor = CheminDark.copy(alpha = 0.62f)),
        border = BorderStroke(1.dp, accent.copy(alpha = 0.36f))
    ) {
        // Padding is applied before heightIn, so the 18dp minimum applies to the text area inside
        // the 9dp by 6dp padding.
        Text(
            text = text,
            modifier = Modifier
                .padding(horizontal = 9.dp, vertical = 6.dp)
                .heightIn(min = 18.dp),
            color = accent,
            fontSize = CheminTypography.caption,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * The default minHeight is read from prominent when the call is made: prominent=true gives 82dp
 * and false gives 76dp, unless the caller passes minHeight. prominent also switches the container
 * to CheminSurfaceSoft and raises the border opacity from 0.22 to 0.38. Card(onClick) makes the
 * whole card one tap target.
 */
@Composable
fun QuickActionCard(
    title: String,
    subtitle: String,
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    prominent: Boolean = false,
    showArrow: Boolean = true,
    minHeight: Dp = if (prominent) 82.dp else 76.dp
) {
    Card(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = minHeight),
        shape = RoundedCornerShape(CheminRadius.card),
        colors = CardDefaults.cardColors(
            containerColor = if (prominent) {
                CheminSurfaceSoft
            } else {
                CheminSurface
            }
        ),
        border = BorderStroke(
            1.dp,
            CheminGreen.copy(alpha = if (prominent) 0.38f else 0.22f)
        )
    ) {
        Row(
            modifier = Modifier.padding(CheminSpacing.m),
            horizontalArrangement = Arrangement.spacedBy(CheminSpacing.item),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null contentDescription leaves the icon without an accessibility label, so the
            // title and subtitle carry the meaning.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = CheminGreen
            )
            // weight(1f) gives the text column all the width left over from the icon and arrow.
            // Long text therefore wraps inside the column instead of pushing the arrow off the
            // card's right edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = title,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = CheminTypography.cardTitle,
                    fontWeight = FontWeight.Black,
                    lineHeight = 17.sp
                )
                Text(
                    text = subtitle,
                    color = CheminMuted,
                    fontSize = CheminTypography.caption,
                    lineHeight = 13.sp
                )
            }
            // The arrow is a plain green ">" Text, not an icon, and showArrow=false removes it
            // without changing the column's weight.
            if (showArrow) {
                Text(
                    text = ">",
                    color = CheminGreen,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Black
                )
            }
        }
    }
}

/**
 * Shows a green spinner with the message left-aligned beneath it. Size and position come only from
 * the caller's modifier.
 */
@Composable
fun CheminLoadingState(
    message: String,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(CheminSpacing.m),
        horizontalAlignment = Alignment.Start
    ) {
        CircularProgressIndicator(color = CheminGreen)
        Text(
            text = message,
            color = CheminMuted,
            fontSize = CheminTypography.body
        )
    }
}

/**
 * Muted card for lists with no content, drawn with the faintest border of the states (0.18).
 */
@Composable
fun CheminEmptyState(
    title: String,
    description: String,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null
) {
    CheminSurfaceCard(
        modifier = modifier,
        borderAlpha = 0.18f
    ) {
        Text(
            text = title,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = CheminTypography.cardTitle,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = description,
            color = CheminMuted,
            fontSize = CheminTypography.bodySmall,
            lineHeight = 18.sp
        )
        // The action button needs both actionLabel and onAction, as in TerrainActionRow. With only
        // one of them the card shows text only.
        if (actionLabel != null && onAction != null) {
            SecondaryCheminButton(text = actionLabel, onClick = onAction)
        }
    }
}

/**
 * Error card that always ends with a full-width primary retry button. Its label is fixed, and
 * onRetry is required, so this state cannot be shown without a retry path.
 */
@Composable
fun CheminErrorState(
    title: String,
    message: String,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier
) {
    CheminSurfaceCard(
        modifier = modifier,
        borderAlpha = 0.35f
    ) {
        Text(
            text = title,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = CheminTypography.cardTitle,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = message,
            color = CheminMuted,
            fontSize = CheminTypography.body,
            lineHeight = 20.sp
        )
        PrimaryCheminButton(text = "REESSAYER", onClick = onRetry)
    }
}

/**
 * Both texts have French defaults, so callers can show the state without arguments. The title
 * appears as an Offline-toned chip rather than as a heading.
 */
@Composable
fun CheminOfflineState(
    title: String = "HORS CONNEXION",
    description: String = "Dernieres donnees disponibles lorsque c'est possible.",
    modifier: Modifier = Modifier
) {
    CheminSurfaceCard(
        modifier = modifier,
        borderAlpha = 0.28f
    ) {
        CheminStatusChip(text = title, tone = CheminChipTone.Offline)
        Text(
            text = description,
            color = CheminMuted,
            fontSize = CheminTypography.bodySmall,
            lineHeight = 18.sp
        )
    }
}

@Composable
fun CheminFactRow(
    label: String,
    value: String?,
    modifier: Modifier = Modifier
) {
    // Returning before the Row is emitted drops the whole row, label included, when the value is
    // null, empty or whitespace. Parent spacing therefore adds no gap for it, and value is
    // smart-cast to non-null below.
    if (value.isNullOrBlank()) return
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        // The label and value split the width 45/55, so a 300dp row gives 135dp to the label and
        // 165dp to the value. Each text wraps within its share.
        Text(
            text = label,
            modifier = Modifier.weight(0.45f),
            color = CheminMuted,
            fontSize = CheminTypography.body
        )
        Text(
            text = value,
            modifier = Modifier.weight(0.55f),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = CheminTypography.body,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Both a dismiss request (tap outside or back) and the close button call onDismiss. The caller
 * must stop composing the dialog in response, or it stays on screen.
 */
@Composable
fun TerrainReportCategoriesDialog(
    title: String,
    text: String,
    onDismiss: () -> Unit
) {
    // The category list is fixed and is rebuilt on each recomposition. It does not depend on title
    // or text.
    val categories = listOf("Arbre tombe", "Chemin impraticable", "Danger", "Balisage manquant", "Autre")
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            PrimaryCheminButton(text = "FERMER", onClick = onDismiss)
        },
        title = {
            Text(title, color = CheminGreen, fontWeight = FontWeight.Bold)
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(text, color = CheminMuted, fontSize = 13.sp, lineHeight = 18.sp)
                // Kotlin's uppercase() is locale-independent, so "Arbre tombe" always becomes
                // "ARBRE TOMBE". Each category is listed as a non-interactive outlined button with
                // a no-op onClick.
                categories.forEach { category ->
                    SecondaryCheminButton(
                        text = category.uppercase(),
                        onClick = { },
                        enabled = false
                    )
                }
            }
        },
        containerColor = CheminSurface
    )
}
