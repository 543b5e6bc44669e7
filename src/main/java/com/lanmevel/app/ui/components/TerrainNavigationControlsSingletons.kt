/*
 * Holds six label contents, each an icon followed by an uppercase text, as lambdas stored once in
 * an object, so callers pass the same instance on every recomposition instead of building a new
 * one. Five take no receiver, so the composable they are passed to decides how the icon and text
 * are arranged.
 */
package com.lanmevel.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Terrain
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable lambdas of the terrain navigation controls; only the "SIGNALER" one is a button row content.
internal object TerrainNavigationControlsSingletons {
  /**
   * Shrinks the icon to 18.dp and the text to 12.sp; carteContent, saisPasContent, accidentContent
   * and signalerRowContent repeat this compact pattern.
   */
  internal val subdiviserContent: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Terrain, contentDescription = null, modifier =
        Modifier.size(18.dp))
    Text(text = "SUBDIVISER", fontSize = 12.sp, fontWeight = FontWeight.Black)
  }

  /**
   * Unlike the compact ones, this keeps the icon's default size and the text's default font size.
   * It also places an explicit 12.dp Spacer between them, so the gap does not depend on the
   * parent's arrangement.
   */
  internal val franchirMerContent: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.LocationOn, contentDescription = null)
    Spacer(modifier = Modifier.width(12.dp))
    Text(text = "FRANCHIR MER", fontWeight = FontWeight.Black)
  }

  internal val carteContent: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.DirectionsCar, contentDescription = null, modifier =
        Modifier.size(18.dp))
    Text(text = "CARTE", fontSize = 12.sp, fontWeight = FontWeight.Black)
  }

  internal val saisPasContent: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.MyLocation, contentDescription = null, modifier =
        Modifier.size(18.dp))
    Text(text = "SAIS-PAS", fontSize = 12.sp, fontWeight = FontWeight.Black)
  }

  internal val accidentContent: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Warning, contentDescription = null, modifier =
        Modifier.size(18.dp))
    Text(text = "ACCIDENT", fontSize = 12.sp, fontWeight = FontWeight.Black)
  }

  /**
   * The RowScope receiver means it can only be invoked inside a Row scope, such as a button's
   * content slot. maxLines = 1 keeps the label from wrapping when the row is narrow.
   */
  internal val signalerRowContent: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Default.Flag, contentDescription = null, modifier =
        Modifier.size(18.dp))
    Text(text = "SIGNALER", fontSize = 12.sp, fontWeight = FontWeight.Black, maxLines = 1)
  }
}
