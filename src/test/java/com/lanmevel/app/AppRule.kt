package com.lanmevel.app

import com.lanmevel.stubs.StubServer
import com.lanmevel.stubs.device.AndroidKeyStoreStandIn
import org.junit.rules.ExternalResource

/**
 * What the device and the outside world give the app in tests: the Keystore stand-in and the
 * stand-in servers. Put it before the activity rule: `@get:Rule(order = 0) val app = AppRule()`.
 */
class AppRule : ExternalResource() {
    override fun before() {
        AndroidKeyStoreStandIn.install()
        StubServer.start()
    }
}
