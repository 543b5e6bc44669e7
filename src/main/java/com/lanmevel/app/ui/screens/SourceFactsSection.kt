/*
 * Delegates to a SourceFacts overload with the route source and a label derived from verification
 * status and origin.
 */
package com.lanmevel.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.lanmevel.app.domain.model.Route

@Composable
internal fun ColumnScope.SourceFacts(route: Route) {
    SourceFacts(route.source, route.verificationStatus.toValidationLevel(route.origin).toLabel())
}
