/*
 * Starts the host, checks that Robolectric built MainApplication from the manifest, then checks
 * that each listed name reaches a module that reports that same name.
 */
package com.melvaza.app

import com.melvaza.host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun appStartsAndEveryModuleIsReachableByName() {
        val host = Host.start()
        assertTrue(RuntimeEnvironment.getApplication() is MainApplication)
        val names = listOf(
            "UsageAnalytics", "ReflectionKeepAlive", "ReflectionSecrets", "ReflectionAudioWriter",
            "ReflectionCapture", "ReflectionWhisper", "ReflectionLocalAi",
        )
        // An unknown name gives null from module, which fails the assertion instead of throwing.
        for (name in names) assertEquals(name, host.module(name)?.name)
    }
}
