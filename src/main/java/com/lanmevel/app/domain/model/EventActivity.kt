/*
 * Lists the seven values an Event's activityType can take, Mixed among them.
 */
package com.lanmevel.app.domain.model

enum class EventActivity {
    Mtb,
    Hiking,
    Cycling,
    Walking,
    Running,
    Trail,
    Mixed,
}
