/*
 * Serves map tiles for a single route from files on the device, and reports that it uses no data
 * connection. osmdroid hands the tile loader a packed tile index. The loader unpacks the zoom, x
 * and y, asks OfflineMapRepository for the matching file, and decodes that file into a
 * BitmapDrawable. The zoom range comes from the route's offline metadata, and any tile source
 * passed in is ignored.
 */
package com.lanmevel.app.ui.components

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.lanmevel.app.data.offline.OfflineMapMetadata
import com.lanmevel.app.data.offline.OfflineMapRepository
import java.io.FileNotFoundException
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase
import org.osmdroid.tileprovider.tilesource.ITileSource
import org.osmdroid.util.MapTileIndex

/**
 * The superclass arguments give one loader thread and a queue of up to 20 pending tile requests.
 */
internal class LocalRouteTileProvider(
    val context: Context,
    val routeId: String,
    private val metadata: OfflineMapMetadata,
) : MapTileModuleProviderBase(1, 20) {
    override fun getName(): String = "LanmeVelLocalTiles"
    override fun getThreadGroupName(): String = "chemin-libre-local-tiles"
    override fun getUsesDataConnection(): Boolean = false
    override fun getMinimumZoomLevel(): Int = metadata.minZoom
    override fun getMaximumZoomLevel(): Int = metadata.maxZoom
    override fun setTileSource(tileSource: ITileSource) = Unit

    override fun getTileLoader(): TileLoader = object : TileLoader() {
        override fun loadTile(pMapTileIndex: Long): Drawable? {
            val file = OfflineMapRepository.tileFile(
                routeId,
                MapTileIndex.getZoom(pMapTileIndex),
                MapTileIndex.getX(pMapTileIndex),
                MapTileIndex.getY(pMapTileIndex),
            )
            // A missing or zero-length file yields null without opening the file, and the tile
            // stays unavailable.
            if (!file.exists() || file.length() == 0L) return null
            return try {
                file.inputStream().use { stream -> BitmapDrawable(context.resources, stream) }
            } catch (notFound: FileNotFoundException) {
                null
            }
        }
    }
}
