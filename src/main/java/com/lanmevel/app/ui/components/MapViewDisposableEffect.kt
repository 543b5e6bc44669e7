/*
 * Ends a map view's life when the Compose disposable effect that owns it is disposed.
 */
package com.lanmevel.app.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import org.maplibre.android.maps.MapView

internal class MapViewDisposableEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val mapView: MapView,
) : DisposableEffectResult {
    override fun dispose() {
        // The observer is removed first so no later lifecycle event reaches the view being
        // destroyed; pause and stop then run before destroy, in lifecycle order.
        lifecycleOwner.lifecycle.removeObserver(observer)
        mapView.onPause()
        mapView.onStop()
        mapView.onDestroy()
    }
}
