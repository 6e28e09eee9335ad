/*
 * Phone microphone stand-in: `host mic <wav>` feeds every AudioRecord the app opens from then on
 * (Robolectric's ShadowAudioRecord) with the WAV's 16-bit samples, resampled to the rate the record
 * was opened at, from the start of the file; reads block until that much audio has "been recorded"
 * in real time, as a microphone's do, and after the file the microphone hears silence. Grants
 * RECORD_AUDIO.
 */
package com.melvaza.host

import android.Manifest
import android.media.AudioRecord
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import java.util.WeakHashMap
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

object MicStandIn : HostCommands {
    override val commands = mapOf<String, (Host, List<String>) -> Unit>(
        "mic" to { host, args ->
            shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            val file = File(args[0])
            // Robolectric asks for the source at every read: one recording per AudioRecord.
            val recordings = Collections.synchronizedMap(WeakHashMap<AudioRecord, Recording>())
            ShadowAudioRecord.setSourceProvider { record ->
                recordings.getOrPut(record) { Recording(readWav(file, record.sampleRate), record.sampleRate) }
            }
        },
    )

    private class Recording(val samples: ShortArray, val rate: Int) : ShadowAudioRecord.AudioRecordSource {
        private var position = 0
        private var startedAt = 0L

        override fun readInShortArray(buffer: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
            if (startedAt == 0L) startedAt = System.nanoTime()
            val wait = startedAt + (position + size) * 1_000_000_000L / rate - System.nanoTime()
            if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
            for (i in 0 until size) buffer[offset + i] = samples.getOrElse(position + i) { 0 }
            position += size
            return size
        }
    }

    /** The samples of a 16-bit PCM WAV (channels mixed down), linearly resampled to [rate]. */
    fun readWav(file: File, rate: Int): ShortArray {
        val bytes = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        var channels = 1
        var fileRate = rate
        var at = 12
        while (at + 8 <= bytes.limit()) {
            val id = String(ByteArray(4) { bytes.get(at + it) }, Charsets.US_ASCII)
            val size = bytes.getInt(at + 4)
            if (id == "fmt ") {
                channels = bytes.getShort(at + 10).toInt()
                fileRate = bytes.getInt(at + 12)
            } else if (id == "data") {
                val frames = minOf(size, bytes.limit() - at - 8) / (2 * channels)
                val mono = DoubleArray(frames) { f ->
                    (0 until channels).sumOf { c -> bytes.getShort(at + 8 + (f * channels + c) * 2).toDouble() } / channels
                }
                val count = (frames.toLong() * rate / fileRate).toInt()
                return ShortArray(count) { i ->
                    val x = i.toDouble() * fileRate / rate
                    val j = x.toInt()
                    val next = mono.getOrElse(j + 1) { mono[j] }
                    (mono[j] + (next - mono[j]) * (x - j)).toInt().toShort()
                }
            }
            at += 8 + size + (size and 1)
        }
        error("No audio data in $file")
    }
}
