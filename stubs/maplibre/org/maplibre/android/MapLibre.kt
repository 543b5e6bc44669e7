// Stand-in for the MapLibre Android SDK entry point (org.maplibre.android.MapLibre): the SDK's native
// renderer cannot load under Robolectric. Only what the app calls: getInstance(context).
package org.maplibre.android

import android.content.Context

class MapLibre private constructor(val context: Context) {
    companion object {
        private var instance: MapLibre? = null

        @JvmStatic
        fun getInstance(context: Context): MapLibre =
            instance ?: MapLibre(context.applicationContext).also { instance = it }
    }
}
