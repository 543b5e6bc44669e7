/*
 * Two ways to set a loop target: by distance or by duration.
 */
package com.lanmevel.app.data.loops

enum class LoopTargetMode { Distance, Duration }
