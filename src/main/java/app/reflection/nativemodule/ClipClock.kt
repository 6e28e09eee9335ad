package app.reflection.nativemodule

/**
 * Clip-duration and trailing-quiet accounting for capture frames.
 *
 * A clip is complete once its audio reaches maxClipMs (when positive) or, after
 * speech, once the trailing quiet reaches the pause-cut threshold for the current
 * audio position.
 *
 *   - trailing quiet: accrues only ACROSS speechless frames; once
 *     a frame carries speech it resets to 0 rather than + durationMs.
 */
class ClipClock {
    var clipAudioMs: Double = 0.0
        private set
    var quietRunMs: Double = 0.0
        private set

    fun reset() {
        clipAudioMs = 0.0
        quietRunMs = 0.0
    }

    /** Account one decoded frame and decide whether its clip is complete. */
    fun onFrame(
        durationMs: Double,
        speech: Boolean,
        hadSpeech: Boolean,
        maxClipMs: Long,
        pauseCuts: List<PauseCut>,
    ): Boolean {
        // The current frame counts toward clip length before either check.
        clipAudioMs += durationMs
        val audioMs = clipAudioMs
        quietRunMs = if (speech) 0.0 else quietRunMs + durationMs
        // A zero or negative maxClipMs disables the length cap.
        val maxReached = maxClipMs > 0 && audioMs >= maxClipMs
        // A null threshold from pauseCutQuietMs leaves pauseDue null, so only the length cap can
        // end the clip; quiet before any speech never cuts it.
        val pauseDue = CaptureForegroundService.pauseCutQuietMs(pauseCuts, audioMs)?.let { hadSpeech && quietRunMs >= it }
        if (pauseDue == true) return true
        return maxReached
    }
}
