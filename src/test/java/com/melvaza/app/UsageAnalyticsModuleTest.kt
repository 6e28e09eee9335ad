/*
 * Calls four UsageAnalytics methods through the host, and each must resolve true. It then polls
 * the FA and FA-SVC log tags until Firebase's worker thread has logged app_error. Finally it
 * checks the logged setting and the event parameters.
 */
package com.melvaza.app

import com.melvaza.host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class UsageAnalyticsModuleTest {
    @Test
    fun eachCallReachesFirebaseAnalytics() {
        val host = Host.start()
        // The context is 150 characters long, and the last assertion expects error_context to hold
        // exactly the first 100 of them, so the logged value must be cut there.
        val context = "c".repeat(100) + "d".repeat(50)
        for (call in listOf(
            "setCollectionEnabled [true]", """logScreen ["Settings"]""", """logModel ["whisper-base", "stt"]""",
            """logError ["$context", "E42"]""",
        )) assertEquals("resolve true", host.run("UsageAnalytics.$call"))

        // Firebase logs each event once its worker thread has taken it.
        fun fa() = ShadowLog.getLogsForTag("FA").map { it.msg } + ShadowLog.getLogsForTag("FA-SVC").map { it.msg }
        fun event(name: String) = fa().firstOrNull { it.startsWith("Logging event: origin=app,name=$name") }
        // Idles in 50 ms steps until app_error appears, at most 200 times (about 10 seconds); if
        // an event is still missing after that, the !! below throws.
        for (i in 0 until 200) if (event("app_error") == null) host.idle(50)

        assertTrue(fa().contains("Setting app measurement enabled (FE): true"))
        assertTrue(event("screen_view")!!.contains("ga_screen(_sn)=Settings"))
        assertTrue(event("model_used")!!.let { it.contains("model_id=whisper-base") && it.contains("model_kind=stt") })
        val error = event("app_error")!!
        assertTrue(error, error.contains("error_context=${"c".repeat(100)},") && error.contains("error_code=E42"))
    }
}
