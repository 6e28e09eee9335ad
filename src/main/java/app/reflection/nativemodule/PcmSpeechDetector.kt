package app.reflection.nativemodule

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Speech verdict for one PCM frame. A frame counts as speech only when its
 * energy has risen above the slowly learned noise floor AND the level has
 * recently been changing frame-to-frame (running speech is constantly
 * modulated) AND the level has not stayed flat for too long. A steady hum is
 * flat and is rejected. Every frame's RMS is also reported to
 * [LiveAudioStrength].
 *
 * [PhoneMicCapture] owns an instance and calls [reset] when it starts.
 */
class PcmSpeechDetector {
    /**
     * Initial floor of 200 times 2.2 is 440, below SPEECH_RMS_THRESHOLD, so at first the fixed
     * threshold decides loudness.
     */
    private var noiseRms = 200.0
    private var previousRms = -1.0
    private var flatRun = 0
    private var modulationCredit = 0

    fun reset() {
        noiseRms = 200.0
        previousRms = -1.0
        flatRun = 0
        modulationCredit = 0
    }

    fun isSpeech(samples: ShortArray): Boolean {
        val rms = rms(samples)
        // Feed the live level meter with the raw frame level.
        LiveAudioStrength.noteRms(rms)
        val previous = previousRms
        // The first frame after reset counts as flat, since there is nothing to compare it with.
        val flat = previous < 0 ||
            abs(rms - previous) <= maxOf(FLAT_ABS, previous * FLAT_RATIO)
        previousRms = rms
        flatRun = if (flat) flatRun + 1 else 0
        val loud = rms >= maxOf(PhoneMicCapture.SPEECH_RMS_THRESHOLD, noiseRms * NOISE_MULTIPLIER)
        // A loud frame must show modulation; the credit then hangs on for a
        // short while before running out.
        if (loud && !flat) {
            modulationCredit = MODULATION_HANG_FRAMES
        } else if (modulationCredit > 0) {
            modulationCredit--
        }
        // The floor tracks ambient level: quick pull down, slow drift up over
        // quiet frames; a loud frame only raises it after a long flat run.
        if (loud && flatRun >= FLAT_NOISE_FRAMES && rms > noiseRms) {
            // A steady loud sound is absorbed into the floor, halfway per frame, only once it has
            // stayed flat long enough.
            noiseRms = noiseRms * 0.5 + rms * 0.5
        } else if (!loud) {
            // The floor falls fast (40% toward a quieter frame) and rises slowly (3%), so brief
            // noise barely lifts it.
            noiseRms = if (rms < noiseRms) noiseRms * 0.6 + rms * 0.4 else noiseRms * 0.97 + rms * 0.03
        }
        // Loud, recently modulated and not flat too long; all three are required.
        return loud && modulationCredit > 0 && flatRun < FLAT_NOISE_FRAMES
    }

    companion object {
        const val NOISE_MULTIPLIER = 2.2
        // Frame-to-frame RMS delta treated as 'barely moving' (absolute floor +
        // fraction of the previous level).
        const val FLAT_ABS = 120.0
        const val FLAT_RATIO = 0.2
        // This many flat frames (~0.8 s at 20 ms frames) separates a steady hum
        // from something still worth a listen.
        const val FLAT_NOISE_FRAMES = 40
        // How many frames the modulation evidence of a loud frame lasts.
        const val MODULATION_HANG_FRAMES = 25

        /** Frame RMS. */
        fun rms(samples: ShortArray): Double {
            if (samples.isEmpty()) return 0.0
            var sumSquares = 0.0
            for (sample in samples) {
                val value = sample.toDouble()
                sumSquares += value * value
            }
            return sqrt(sumSquares / samples.size)
        }
    }
}
