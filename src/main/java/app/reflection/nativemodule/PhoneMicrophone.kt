package app.reflection.nativemodule

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AutomaticGainControl

/**
 * Opening attempts in preference order: voice recognition, the plain
 * microphone, then voice communication, each tried at 16 kHz directly and then
 * at 48 kHz; finally the plain microphone at 44.1 kHz and the default source
 * at 48 kHz.
 */
fun phoneMicOpenings(): List<PhoneMicOpening> = listOf(
    PhoneMicOpening(MediaRecorder.AudioSource.VOICE_RECOGNITION, 16000),
    PhoneMicOpening(MediaRecorder.AudioSource.MIC, 16000),
    PhoneMicOpening(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 16000),
    PhoneMicOpening(MediaRecorder.AudioSource.VOICE_RECOGNITION, 48000),
    PhoneMicOpening(MediaRecorder.AudioSource.MIC, 48000),
    PhoneMicOpening(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 48000),
    PhoneMicOpening(MediaRecorder.AudioSource.MIC, 44100),
    PhoneMicOpening(MediaRecorder.AudioSource.DEFAULT, 48000),
)

/**
 * Phone microphone open with a source cascade; the first opening that
 * initializes and starts recording wins.
 */
fun openPhoneMicrophone(): OpenedPhoneMic {
    var last: Exception? = null
    for ((src, requestedRate) in phoneMicOpenings()) {
        val min = AudioRecord.getMinBufferSize(
            requestedRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // A rate this device cannot record at yields a non-positive size, so that opening is
        // skipped.
        if (min <= 0) continue
        // Twice the minimum with a floor, rounded up to an even byte count
        // (whole 16-bit samples).
        val bufferSize = maxOf(min * 2, 8192).let { if (it % 2 == 0) it else it + 1 }
        val record = try {
            AudioRecord(
                src,
                requestedRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize,
            )
        } catch (e: SecurityException) {
            // A missing permission fails the whole open, since no other source would succeed.
            throw e
        } catch (e: Exception) {
            last = e
            continue
        }
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            continue
        }
        // The converter matches the rate actually opened, so a 48 kHz opening steps by 3.0.
        // Automatic gain is turned off before recording starts.
        val opened = OpenedPhoneMic(
            record,
            requestedRate,
            PcmRateConverter(requestedRate, PhoneMicCapture.SAMPLE_RATE),
            disableAutomaticGain(record.audioSessionId),
        )
        try {
            record.startRecording()
        } catch (e: Exception) {
            last = e
            opened.release()
            continue
        }
        // startRecording can return without throwing and still not be recording, so that opening
        // is released and the next one tried.
        if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            opened.release()
            continue
        }
        return opened
    }
    // The cause is the latest exception seen and may be null when every opening failed only on
    // state checks.
    throw IllegalStateException("Could not initialize the microphone", last)
}

/**
 * Turns off the automatic gain control for the recording session, best-effort.
 * Returns the disabled effect, or null when it is unavailable or could not be
 * disabled.
 */
private fun disableAutomaticGain(sessionId: Int): AutomaticGainControl? {
    if (!AutomaticGainControl.isAvailable()) return null
    return try {
        AutomaticGainControl.create(sessionId)?.also { agc ->
            try {
                agc.setEnabled(false)
            } catch (_: Exception) {
                try { agc.release() } catch (_: Exception) {}
                // A non-local return from the function, so an effect that could not be disabled is
                // never handed back.
                return null
            }
        }
    } catch (_: Exception) {
        null
    }
}
