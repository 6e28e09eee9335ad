/*
 * The start command's entry (see README): starts the app under Robolectric, Android's host here,
 * and runs the calls file named by -Dcalls through the React Native host stand-in.
 */
package com.melvaza.host

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HostRun {
    @Test
    fun run() {
        Host.start().runFile(File(System.getProperty("calls") ?: error("Give the calls file: -Dcalls=FILE")))
    }
}
