package app.reflection.nativemodule

import android.media.AudioRecord
import android.media.audiofx.AutomaticGainControl

class OpenedPhoneMic(
    val record: AudioRecord,
    val requestedRate: Int,
    private val converter: PcmRateConverter,
    private val agc: AutomaticGainControl?,
) {
    fun release() { TODO() }
    fun read16k(buffer: ShortArray, offset: Int, length: Int, keepReading: () -> Boolean): Int = TODO()
}
