/*
 * Captures microphone audio on its own thread, runs each 20 ms frame through a speech detector and
 * the Opus encoder, and pushes the packet and its verdict to the caller. start() opens the mic and
 * builds the encoder before launching the thread, and stop() must be called to release them. The
 * shared running flag is what ends the loop, so it is cleared before the mic is stopped.
 */
package app.reflection.nativemodule

import android.os.Process
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import io.github.jaredmdobson.concentus.OpusException
import io.github.jaredmdobson.concentus.OpusSignal
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Captures microphone PCM, encodes Opus (VOIP, 24 kbps mono, 20 ms @ 16 kHz), and
 * hands frames to [onFrame] with a VAD `isSpeech` verdict (RMS).
 */
class PhoneMicCapture(
    private val onFrame: (packet: ByteArray, isSpeech: Boolean) -> Unit,
    private val onError: (Throwable) -> Unit,
) {
    /**
     * Set before any opening work, so a second start() cannot open another mic while the first is
     * still in progress.
     */
    private val running = AtomicBoolean(false)
    private var opened: OpenedPhoneMic? = null
    private var encoder: OpusEncoder? = null
    private var thread: Thread? = null
    private val speechDetector = PcmSpeechDetector()

    /** Encoder lookahead in 48 kHz ticks — the Opus pre-skip. */
    var preSkip48k: Int = 0
        private set

    @Throws(OpusException::class)
    fun start(): Int {
        // A repeat call does not reopen anything and returns the pre-skip of the running session.
        if (running.getAndSet(true)) return preSkip48k
        try {
            val openedMic = openPhoneMicrophone()
            opened = openedMic
            val enc = OpusEncoder(SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP).apply {
                setBitrate(BITRATE)
                setComplexity(5)
                setUseVBR(false)
                setSignalType(OpusSignal.OPUS_SIGNAL_VOICE)
            }
            encoder = enc
            speechDetector.reset()
            // Opus lookahead is reported in 16 kHz samples; pre-skip is in
            // 48 kHz output ticks, so scale by 3.
            preSkip48k = (enc.getLookahead().toLong() * 48_000L / SAMPLE_RATE).toInt().coerceIn(0, 65535)
            // The thread gets the mic and encoder as arguments, so a later stop() that clears the
            // fields does not null them under the loop.
            thread = Thread(
                {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
                    runLoop(openedMic, enc)
                },
                "reflection-phone-mic",
            ).apply { start() }
            return preSkip48k
        } catch (e: Exception) {
            // A failed open must not leave the capture looking 'running': the
            // encoder and microphone are only ever valid in the started state.
            running.set(false)
            releaseMic()
            encoder = null
            throw e
        }
    }

    fun stop() {
        // Clearing the flag before stopping the recorder lets the blocked read return and the loop
        // see it should exit. The mic is released only after the join, waiting at most 2 s.
        running.set(false)
        try { opened?.record?.stop() } catch (_: Exception) {}
        try { thread?.join(2000) } catch (_: InterruptedException) {}
        thread = null
        releaseMic()
        encoder = null
    }

    private fun releaseMic() {
        try { opened?.release() } catch (_: Exception) {}
        opened = null
    }

    private fun runLoop(mic: OpenedPhoneMic, enc: OpusEncoder) {
        val frame = ShortArray(FRAME_SAMPLES)
        val packet = ByteArray(4000)

        try {
            while (running.get()) {
                // The predicate lets the read give up early once the capture is stopped.
                val read = mic.read16k(frame, 0, FRAME_SAMPLES, { running.get() })
                if (read < FRAME_SAMPLES) {
                    if (!running.get()) break
                    // A negative read is an error from the recorder, so the loop backs off 20 ms
                    // before retrying instead of spinning. A short positive read just retries.
                    if (read < 0) { try { Thread.sleep(20) } catch (_: InterruptedException) {} }
                    continue
                }
                val isSpeech = speechDetector.isSpeech(frame)
                val len = try {
                    enc.encode(frame, 0, FRAME_SAMPLES, packet, 0, packet.size)
                } catch (e: Exception) {
                    onError(e)
                    break
                }
                // The packet buffer is reused for every frame, so each callback gets its own
                // trimmed copy.
                if (len > 0) onFrame(packet.copyOf(len), isSpeech)
            }
        } catch (e: Exception) {
            // Errors thrown after stop() cleared the flag come from the teardown and are not
            // reported.
            if (running.get()) onError(e)
        }
    }

    companion object {
        const val SAMPLE_RATE = 16000
        const val FRAME_SAMPLES = 320 // 20 ms
        const val BITRATE = 24000
        const val SPEECH_RMS_THRESHOLD = 500.0
    }
}
