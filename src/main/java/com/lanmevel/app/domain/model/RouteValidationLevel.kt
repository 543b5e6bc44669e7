/*
 * Lists four validation levels for a route, including an Unknown value.
 */
package com.lanmevel.app.domain.model

enum class RouteValidationLevel { TestedLanmeVel, CommunityPublished, OpenDataUnverified, Unknown }
