/*
 * Font sizes in sp for titles, body text, captions, and metric values and labels, from 10 to 20.
 */
package com.lanmevel.app.ui.components

import androidx.compose.ui.unit.sp

object CheminTypography {
    val screenTitle = 20.sp
    val sectionTitle = 14.sp
    val cardTitle = 13.sp
    val body = 11.sp
    val bodySmall = 10.sp
    val caption = 10.sp
    val metricValue = 14.sp
    val metricLabel = 10.sp
}
