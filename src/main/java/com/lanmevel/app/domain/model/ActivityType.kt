/*
 * Lists the eight kinds an ActivityType value can take, including Other.
 */
package com.lanmevel.app.domain.model

enum class ActivityType {
    Vtt,
    Hiking,
    Walking,
    Running,
    Trail,
    Gravel,
    Bikepacking,
    Other,
}
