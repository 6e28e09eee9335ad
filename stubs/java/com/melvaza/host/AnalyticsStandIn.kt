/*
 * Stand-in for what Android does for Firebase Analytics (the real SDK) at process start, which
 * Robolectric leaves out, and for logcat. install(app), before the activity launches: the manifest's
 * content providers are created (FirebaseInitProvider; Robolectric creates them only on first use),
 * the install-time permissions Firebase needs are granted, binding AppMeasurementService hands over
 * its onBind binder (Robolectric hands null), and FA / FA-SVC log at VERBOSE, as after
 * `adb shell setprop log.tag.FA VERBOSE` on a developer's device.
 * `host fa-log [text]`: prints the FA and FA-SVC lines logged since the last `host fa-log` (those
 * containing text, if given) as `log <tag> <message>`, as `adb logcat -s FA FA-SVC` shows them.
 * Firebase logs from its own worker thread: let it run with `host wait <ms>` first.
 */
package com.melvaza.host

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import com.google.android.gms.measurement.AppMeasurementService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

object AnalyticsStandIn : HostCommands {
    private val TAGS = listOf("FA", "FA-SVC")
    private var printed = 0

    fun install(app: Application) {
        TAGS.forEach { ShadowLog.setLoggable(it, Log.VERBOSE) }
        printed = 0
        val shadowApp = shadowOf(app)
        shadowApp.grantPermissions(
            Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK,
        )
        val service = ComponentName(app, AppMeasurementService::class.java)
        val binder = Robolectric.buildService(AppMeasurementService::class.java).create().get()
            .onBind(Intent("com.google.android.gms.measurement.START").setComponent(service))
        shadowApp.setComponentNameAndServiceForBindService(service, binder)
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            app.contentResolver.acquireContentProviderClient(it.authority)?.close()
        }
    }

    override val commands = mapOf<String, (Host, List<String>) -> Unit>(
        "fa-log" to { host, args ->
            val lines = ShadowLog.getLogs().filter { it.tag in TAGS }
            val text = args.joinToString(" ")
            lines.drop(printed).filter { text in it.msg }.forEach { host.print("log ${it.tag} ${it.msg}") }
            printed = lines.size
        },
    )
}
