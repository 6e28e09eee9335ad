/*
 * Media stand-in. Robolectric's MediaPlayer never reads its data source and needs each source's
 * media info: MediaStandIn gives it the duration computed from the file itself, a WAV's data size
 * over its byte rate (the 44-byte header the app writes). Robolectric's AudioTrack takes any amount
 * of audio at once and reports it all played: ShadowPacedAudioTrack plays it in time instead (on the
 * main looper's clock, only while the track is playing) and makes a blocking write wait, as a
 * streaming track's does, while the audio written but not yet played exceeds the track's buffer.
 */
package com.melvaza.host

import android.media.AudioTrack
import android.os.SystemClock
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

object MediaStandIn {
    fun install() {
        val path = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            val header = File(path.get(source) as String).inputStream().use { it.readNBytes(44) }
            require(header.size == 44 && String(header, 0, 4) == "RIFF") { "Not a WAV file" }
            val wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
            ShadowMediaPlayer.MediaInfo((wav.getInt(40).toLong() * 1000 / wav.getInt(28)).toInt(), 0)
        }
    }
}

@Implements(AudioTrack::class)
class ShadowPacedAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var played = 0.0
    private var at = 0L

    /** Frames played by now: time passes for a playing track, up to what was written. */
    private fun advance(): Double {
        val playing = track.playState == AudioTrack.PLAYSTATE_PLAYING
        val written = super.getPlaybackHeadPosition()
        return synchronized(this) {
            val now = SystemClock.uptimeMillis()
            if (playing) played = minOf(played + (now - at) * track.sampleRate / 1000.0, written.toDouble())
            at = now
            played
        }
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int = advance().toInt()

    @Implementation
    override fun play() {
        advance()
        super.play()
    }

    @Implementation
    protected fun native_pause() {
        advance()
    }

    @Implementation
    override fun flush() {
        super.flush()
        synchronized(this) { played = 0.0 }
    }

    @Implementation
    override fun native_write_byte(data: ByteArray, offset: Int, size: Int, format: Int, isBlocking: Boolean): Int {
        val written = super.native_write_byte(data, offset, size, format, isBlocking)
        while (isBlocking && track.state == AudioTrack.STATE_INITIALIZED &&
            super.getPlaybackHeadPosition() - advance() > track.bufferSizeInFrames
        ) {
            Thread.sleep(5)
        }
        return written
    }
}
