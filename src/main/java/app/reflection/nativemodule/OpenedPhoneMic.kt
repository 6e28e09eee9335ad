package app.reflection.nativemodule

import android.media.AudioRecord
import android.media.audiofx.AutomaticGainControl

/**
 * A recording AudioRecord opened at [requestedRate], read as 16 kHz mono through [converter].
 * Converted samples beyond what a read asked for carry over to the next read.
 */
class OpenedPhoneMic(
    val record: AudioRecord,
    val requestedRate: Int,
    private val converter: PcmRateConverter,
    private val agc: AutomaticGainControl?,
) {
    private var carry = ShortArray(0)
    private var raw = ShortArray(0)

    fun release() {
        try { agc?.release() } catch (_: Exception) {}
        try { record.stop() } catch (_: Exception) {}
        record.release()
    }

    /**
     * Fills [length] 16 kHz samples at [offset]; returns fewer when keepReading() turns false or
     * the recorder returns nothing, and a negative AudioRecord error code when the first read fails.
     */
    fun read16k(buffer: ShortArray, offset: Int, length: Int, keepReading: () -> Boolean): Int {
        var filled = 0
        while (filled < length) {
            if (carry.isNotEmpty()) {
                val n = minOf(carry.size, length - filled)
                System.arraycopy(carry, 0, buffer, offset + filled, n)
                carry = carry.copyOfRange(n, carry.size)
                filled += n
                continue
            }
            if (!keepReading()) break
            // Enough input at the opened rate for the samples still missing.
            val want = ((length - filled).toLong() * requestedRate / PhoneMicCapture.SAMPLE_RATE + 1).toInt()
            if (raw.size < want) raw = ShortArray(want)
            val read = record.read(raw, 0, want)
            if (read < 0) return if (filled > 0) filled else read
            if (read == 0) break
            carry = converter.convert(raw, read)
        }
        return filled
    }
}
