package app.reflection.nativemodule

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Starts the capture foreground service at boot when the user opted in
 * (the "Listen at startup" setting stores a device id).
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other broadcast delivered here is ignored.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        if (!CapturePrefs.bootListenEnabled(context)) return

        // This is logged before the start attempt, so the event list shows the boot was seen even
        // when the start fails.
        CapturePrefs.appendBootEvent(context, "Phone restarted; starting Listen in the background")
        val serviceIntent = Intent(context, CaptureForegroundService::class.java)
            .setAction(CaptureForegroundService.ACTION_BOOT)
        try {
            // From API 26 a background start must use startForegroundService. The service must
            // then call startForeground promptly.
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(serviceIntent)
            } else {
                context.startService(serviceIntent)
            }
        } catch (e: Exception) {
            // Android can refuse to start the service from this receiver;
            // record why instead of silently appearing to ignore the boot.
            CapturePrefs.appendBootEvent(
                context,
                "Background start failed: Android refused to start the capture service (${e.message ?: e.javaClass.simpleName})"
            )
        }
    }
}
