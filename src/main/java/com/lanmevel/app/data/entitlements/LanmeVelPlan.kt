package com.lanmevel.app.data.entitlements

/**
 * Plans Chemin Libre connus de l'application.
 */
enum class LanmeVelPlan { FREE, PLUS }
