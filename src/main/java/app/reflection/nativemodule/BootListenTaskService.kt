package app.reflection.nativemodule

import android.content.Intent
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig

/**
 * Headless JS entrypoint for the "Listen at startup" boot path; runs the
 * "ReflectionBootListen" task.
 */
class BootListenTaskService : HeadlessJsTaskService() {
    /**
     * Runs with an empty argument map and a two-minute timeout. The final true lets the task run
     * while the app is in the foreground.
     */
    override fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? =
        HeadlessJsTaskConfig(TASK, Arguments.createMap(), TIMEOUT_MS, true)

    companion object {
        const val TASK = "ReflectionBootListen"

        /** Task timeout. */
        private const val TIMEOUT_MS = 120_000L
    }
}
