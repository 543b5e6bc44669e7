/*
 * Shows the current navigation activity's label in a read-only field that anchors a Material3
 * exposed dropdown. The open flag is a shared MutableState that drives the menu, the trailing icon
 * and the items.
 */
package com.lanmevel.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.lanmevel.app.domain.model.NavigationActivity

/**
 * The caller owns activityOpen and can open or close the menu through it.
 */
internal class ActivityDropdownContent(
    private val activity: NavigationActivity,
    private val activityOpen: MutableState<Boolean>,
    private val onActivity: (NavigationActivity) -> Unit
) {
    /**
     * Must be called inside an ExposedDropdownMenuBox, since menuAnchor and ExposedDropdownMenu
     * need this scope.
     */
    @Composable
    fun ExposedDropdownMenuBoxScope.Content() {
        // Read-only field that anchors the dropdown and shows the current activity
        OutlinedTextField(
            value = activity.label,
            onValueChange = {},
            readOnly = true,
            modifier = Modifier.menuAnchor().fillMaxWidth(),
            label = { Text("Activite de navigation") },
            trailingIcon = { dropdownIconContent(activityOpen) }
        )
        // Dismissal clears the shared flag, so the next recomposition hides the menu.
        ExposedDropdownMenu(
            expanded = activityOpen.value,
            onDismissRequest = { activityOpen.value = false }
        ) {
            // Items receive the callback and the open flag.
            dropdownMenuContent(onActivity, activityOpen)
        }
    }
}
