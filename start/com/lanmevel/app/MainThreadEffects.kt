package com.lanmevel.app

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestDispatcher

/**
 * A Compose test rule whose screens' coroutines resume on the main thread, as on a device. Given
 * no test dispatcher, the rule runs them unconfined, so one goes on on the thread that ended its
 * network call. Given this one, their due steps run on the main thread each time the rule waits
 * for the app to be idle (Robolectric asks Espresso's idling resources then, on the main thread;
 * the previous rule's resource is dropped).
 */
fun <R : ComposeTestRule> mainThreadEffects(rule: (CoroutineContext) -> R): R {
    val effects = StandardTestDispatcher()
    IdlingRegistry.getInstance().run {
        resources.filterIsInstance<DueEffects>().forEach { unregister(it) }
        register(DueEffects(effects))
    }
    return rule(effects)
}

private class DueEffects(private val effects: TestDispatcher) : IdlingResource {
    override fun getName() = "Compose effects"
    override fun isIdleNow() = true.also { effects.scheduler.runCurrent() }
    override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) = Unit
}
