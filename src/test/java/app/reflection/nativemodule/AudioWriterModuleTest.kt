/*
 * Tests drive the ReflectionAudioWriter module through a Robolectric Host, which takes script
 * lines and answers with "resolve …" or "reject …" strings; sealed clips are instead written
 * through the module's internal methods, as capture writes them. A one-second 440 Hz tone is the
 * shared fixture, both as raw PCM for WAV clips and as 50 Opus packets for Ogg clips. Each test
 * writes clips, then checks the bytes on disk, read-back through OggOpusDemux or the WAV header,
 * playback state over simulated time, sharing, picking, or temp-file housekeeping.
 */
package app.reflection.nativemodule

import android.net.Uri
import com.melvaza.host.Host
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusEncoder
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric lets the Android types used here, such as Uri, the content resolver and the app's
 * files and cache dirs, run on the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class AudioWriterModuleTest {
    private lateinit var host: Host
    /**
     * The module instance the Host dispatches to, used directly for the sealed-clip internal
     * calls.
     */
    private lateinit var writer: AudioWriterModule

    /** One second of a 440 Hz tone, 16 kHz mono: as 16-bit PCM, and as 50 Opus packets of 20 ms. */
    private val tone = ShortArray(16000) { (sin(it * 2 * Math.PI * 440 / 16000) * 12000).toInt().toShort() }
    /**
     * Little-endian 16-bit bytes of tone: 16000 samples × 2 = 32000 bytes, the layout of a WAV
     * data chunk.
     */
    private val pcm = ByteBuffer.allocate(32000).order(ByteOrder.LITTLE_ENDIAN).apply { asShortBuffer().put(tone) }.array()
    /**
     * Ten 3200-byte chunks, 100 ms each at 32000 bytes per second, so appends arrive in pieces.
     */
    private val pcmChunks = (0 until 10).map { pcm.copyOfRange(it * 3200, it * 3200 + 3200) }
    /**
     * Each 320-sample frame (20 ms at 16 kHz) is encoded into a 1275-byte scratch buffer and
     * trimmed to the length encode returns; 50 frames × 320 cover all 16000 samples.
     */
    private val packets = OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_VOIP).let { encoder ->
        (0 until 50).map { i -> ByteArray(1275).let { it.copyOf(encoder.encode(tone, i * 320, 320, it, 0, it.size)) } }
    }

    @Before
    fun start() {
        host = Host.start()
        writer = host.module("ReflectionAudioWriter") as AudioWriterModule
    }

    /**
     * Serialises the arguments as a JSON array after the method name and returns the Host's raw
     * reply line.
     */
    private fun call(method: String, vararg args: Any) = host.run("ReflectionAudioWriter.$method ${JSONArray(args)}")
    /**
     * Fails with the reply as message unless it starts with "resolve ", then parses the rest as
     * any JSON value, so callers cast to JSONObject, JSONArray, Boolean, Int or String.
     */
    private fun resolved(method: String, vararg args: Any): Any =
        call(method, *args).let { assertTrue(it, it.startsWith("resolve ")); JSONTokener(it.removePrefix("resolve ")).nextValue() }
    private fun status() = resolved("getPlaybackStatus") as JSONObject

    /**
     * Public path: open, one append per chunk as Base64, then close, whose object carries path and
     * byteLength.
     */
    private fun writeClip(id: String, codec: String, chunks: List<ByteArray>): JSONObject {
        resolved("open", id, codec)
        chunks.forEach { resolved("append", id, Base64.getEncoder().encodeToString(it)) }
        return resolved("close", id) as JSONObject
    }

    /** Writes a sealed clip as capture does. */
    private fun writeSealed(id: String, codec: String, chunks: List<ByteArray>): File {
        // encrypt = true seals the clip, which is why only .codec and .enc files appear later.
        writer.openInternal(id, codec, 312, encrypt = true)
        chunks.forEach { writer.appendBytesInternal(id, it) }
        // closeInternal returns a pair whose first element is the clip's file path.
        return File(writer.closeInternal(id).first)
    }

    /**
     * Sliding search for part inside bytes; when part is longer the range is empty and the answer
     * is false.
     */
    private fun contains(bytes: ByteArray, part: ByteArray) =
        (0..bytes.size - part.size).any { i -> part.indices.all { bytes[i + it] == part[it] } }

    @Test
    fun opusClipIsOggOpusThatDecodesBack() {
        val closed = writeClip("c1", "opus:16000", packets)
        val bytes = File(closed.getString("path")).readBytes()
        assertEquals(bytes.size, closed.getInt("byteLength"))
        // The last audio page ends at 50 × 20 ms in 48 kHz samples; an empty end-of-stream page follows.
        val lastAudio = bytes.size - 27 - 28 - packets.last().size
        // lastAudio steps back over the 27-byte empty end page, then a 28-byte page header (27
        // fixed bytes plus one lacing byte) and the last packet; the granule position sits at
        // offset 6 of an Ogg page header. 50 × 960 = 48000 samples at 48 kHz, one second.
        assertEquals(50 * 960L, ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getLong(lastAudio + 6))
        // Offset 5 of the final page is its header-type byte.
        assertEquals(OGG_EOS, bytes[bytes.size - 27 + 5].toInt())
        val demux = OggOpusDemux(bytes)
        val decoder = OpusDecoder(16000, 1)
        // Decoding at 16 kHz returns 320 samples per packet into a 1920-sample buffer; 50 × 320 =
        // 16000.
        val samples = packets.sumOf { packet ->
            val read = demux.nextPacket()!!
            assertArrayEquals(packet, read)
            decoder.decode(read, 0, read.size, ShortArray(1920), 0, 1920, false)
        }
        assertEquals(16000, samples)
        // A second open of the closed id c1 is rejected with E_AUDIO.
        assertTrue(call("open", "c1", "opus:16000").startsWith("reject E_AUDIO"))
    }

    @Test
    fun pcmClipIsWavWithItsSizes() {
        val bytes = File(writeClip("w1", "pcm:16000", pcmChunks).getString("path")).readBytes()
        val header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(bytes, 0, 4))
        assertEquals("WAVEfmt ", String(bytes, 8, 8))
        // Expected: RIFF size 32036 = 36 + 32000, fmt size 16, format 1 (PCM), 1 channel, 16000
        // Hz, byte rate 32000 = 16000 × 2, block align 2, 16 bits, data size 32000 at offset 40.
        assertEquals(listOf(32036, 16, 1, 1, 16000, 32000, 2, 16, 32000), listOf(header.getInt(4), header.getInt(16),
            header.getShort(20).toInt(), header.getShort(22).toInt(), header.getInt(24), header.getInt(28),
            header.getShort(32).toInt(), header.getShort(34).toInt(), header.getInt(40)))
        assertArrayEquals(pcm, bytes.copyOfRange(44, bytes.size))
    }

    @Test
    fun sealedClipsAreReadThroughTemporaryCopies() {
        val opus = writeSealed("s1", "opus:16000", packets)
        val wav = writeSealed("s2", "pcm:16000", pcmChunks)
        assertEquals(listOf("s1.codec", "s1.enc", "s2.codec", "s2.enc"), ClipFiles.audioDir(host.app).list()!!.sorted())
        // Neither the Ogg capture pattern nor packet 9, nor a 32-byte PCM slice from offset 20000,
        // may show in the sealed bytes.
        assertFalse(contains(opus.readBytes(), "OggS".toByteArray()) || contains(opus.readBytes(), packets[9]))
        assertFalse(contains(wav.readBytes(), pcm.copyOfRange(20000, 20032)))

        // For a sealed clip the resolved object is marked temporary and its path holds the opened
        // Ogg stream.
        val opusCopy = resolved("clipAudioForRead", "s1", true) as JSONObject
        assertTrue(opusCopy.getBoolean("temporary"))
        val demux = OggOpusDemux(File(opusCopy.getString("path")).readBytes())
        packets.forEach { assertArrayEquals(it, demux.nextPacket()) }
        val wavCopy = File((resolved("clipAudioForRead", "s2", true) as JSONObject).getString("path"))
        // The opened WAV copy carries a rebuilt header whose data size is again 32000.
        assertEquals(32000, ByteBuffer.wrap(wavCopy.readBytes()).order(ByteOrder.LITTLE_ENDIAN).getInt(40))
        assertArrayEquals(pcm, wavCopy.readBytes().copyOfRange(44, 32044))

        assertEquals(true, resolved("deleteSttTemp", "s1"))
        assertFalse(File(opusCopy.getString("path")).exists())
        // A stale s3.opus is planted; clearSttTemp keeps the listed s2, removes s3.opus and
        // resolves 1, the count removed (s1's copy is already gone).
        File(ClipFiles.sttTempDir(host.app), "s3.opus").writeText("stale")
        assertEquals(1, resolved("clearSttTemp", JSONArray(listOf("s2"))))
        assertEquals(listOf("s2.wav"), ClipFiles.sttTempDir(host.app).list()!!.toList())
    }

    @Test
    fun listStoredAudioListsFinishedClipsAndDeleteAudioRemovesThem() {
        writeClip("c1", "opus:16000", packets.take(5))
        writeClip("w1", "pcm:16000", listOf(pcm))
        // open1 stays open, so it must not appear in the listing.
        resolved("open", "open1", "pcm:16000")
        val listed = resolved("listStoredAudio") as JSONArray
        val codecs = (0 until listed.length()).associate { listed.getJSONObject(it).let { e -> e.getString("id") to e.getString("codec") } }
        assertEquals(mapOf("c1" to "opus:16000", "w1" to "pcm:16000"), codecs)
        assertEquals(true, resolved("deleteAudio", "c1"))
        // open1's in-progress files are filtered out, since they sit in the audio dir while open.
        assertEquals(listOf("w1.codec", "w1.wav"), ClipFiles.audioDir(host.app).list()!!.filter { !it.startsWith("open1") }.sorted())
        assertEquals("w1", (resolved("listStoredAudio") as JSONArray).getJSONObject(0).getString("id"))
    }

    @Test
    fun writeTempBase64WritesIntoTheCache() {
        // The name ../x/clip.bin is cut to its last segment, so the file lands directly in the
        // cache dir.
        val path = resolved("writeTempBase64", "../x/clip.bin", Base64.getEncoder().encodeToString(pcm)) as String
        assertEquals(File(host.app.cacheDir, "clip.bin").path, path)
        assertArrayEquals(pcm, File(path).readBytes())
    }

    @Test
    fun opusWavAndSealedClipsPlayPauseSeekAndStop() {
        writeClip("c1", "opus:16000", packets)
        writeClip("w1", "pcm:16000", pcmChunks)
        writeSealed("s1", "opus:16000", packets)
        writeSealed("s2", "pcm:16000", pcmChunks)
        for (id in listOf("c1", "w1", "s1", "s2")) {
            resolved("play", id)
            // The track plays in time: 700 ms in, the whole second of audio is decoded and written.
            host.idle(700)
            // 500..900 leaves scheduling slack around the 700 ms idled.
            status().let { assertTrue(id, it.getBoolean("playing") && it.getInt("positionMs") in 500..900) }
            assertEquals(true, resolved("pause"))
            val paused = status()
            host.idle(200)
            assertFalse(status().getBoolean("playing"))
            // After pause, 200 ms of idle time must leave the position unchanged.
            assertEquals(paused.getInt("positionMs"), status().getInt("positionMs"))
            val bars = resolved("getPlaybackWaveform", 8) as JSONArray
            // The tone peaks at 12000/32767 ≈ 0.37 with RMS about 0.26, both inside 0.1..0.4.
            assertTrue((0 until 8).all { bars.getDouble(it) in 0.1..0.4 })
            assertEquals(true, resolved("seek", 250))
            // The tone is one second long, so duration is 1000 ms for every clip kind.
            status().let { assertEquals(id, listOf(250, 1000), listOf(it.getInt("positionMs"), it.getInt("durationMs"))) }
            assertEquals(true, resolved("resume"))
            host.idle(100)
            assertTrue(status().getBoolean("playing"))
            assertEquals(true, resolved("stop"))
            assertFalse(status().getBoolean("active"))
        }
    }

    @Test
    fun seekWhileASealedClipIsStillStreamingSettles() {
        // Two copies of the chunks make a 2-second sealed WAV; the seek comes right after play,
        // with no idle time, while the clip may still be streaming.
        writeSealed("s3", "pcm:16000", pcmChunks + pcmChunks)
        resolved("play", "s3")
        assertEquals(true, resolved("seek", 1500))
        status().let { assertTrue(it.getInt("positionMs") in 1500..1700 && it.getInt("durationMs") == 2000) }
    }

    @Test
    fun shareFileAndShareJsonFileHandTheChooserAFileProviderUri() {
        val source = File(host.app.filesDir, "clip.opus").apply { writeBytes(pcm) }
        fun sharedBytes(): ByteArray {
            // The shared URI is the last space-separated word of the Host's last output line
            // starting with "activity".
            val uri = Uri.parse(host.output.last { it.startsWith("activity") }.substringAfterLast(' '))
            assertEquals("content://com.melvaza.app.reflection.fileprovider", "${uri.scheme}://${uri.authority}")
            // Reading through the content resolver proves the provider serves the shared bytes.
            return host.app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        }
        assertEquals(true, resolved("shareFile", source.path, "clip.opus"))
        assertArrayEquals(pcm, sharedBytes())
        assertEquals(true, resolved("shareJsonFile", "{\"a\":1}", "pkg.json"))
        assertEquals("{\"a\":1}", String(sharedBytes()))
        // A missing source file is rejected with E_SHARE.
        assertTrue(call("shareFile", File(host.app.filesDir, "gone.opus").path, "x.opus").startsWith("reject E_SHARE"))
    }

    @Test
    fun pickersCopyThePickedFileOrRejectCancelAndOversizedJson() {
        fun pick(method: String, answer: String): String {
            val before = host.output.size
            // The reply is not read here; the picker is answered with "host pick" and the reply
            // polled for below.
            host.run("& ReflectionAudioWriter.$method []")
            host.run("host pick $answer")
            // Up to 500 polls with 10 ms of idle time each, about 5 s, scanning only lines printed
            // since the call.
            repeat(500) {
                host.output.drop(before).firstOrNull { it.startsWith("resolve") || it.startsWith("reject") }?.let { return it }
                host.idle(10)
            }
            error("$method did not settle")
        }
        val memo = File(host.app.filesDir, "memo.wav").apply { writeBytes(pcm) }
        val audio = JSONObject(pick("pickAudioFile", memo.path).removePrefix("resolve "))
        assertEquals("memo.wav", audio.getString("filename"))
        assertArrayEquals(pcm, File(audio.getString("path")).readBytes())
        val json = File(host.app.filesDir, "pkg.json").apply { writeText("{\"voices\":[]}") }
        assertEquals("{\"voices\":[]}", JSONObject(pick("pickJsonFile", json.path).removePrefix("resolve ")).getString("text"))
        assertTrue(pick("pickJsonFile", "cancel").startsWith("reject E_CANCELLED"))
        // 2 × 1024 × 1024 + 1 spaces makes the file one byte past 2 MiB.
        json.writeBytes(ByteArray(2 * 1024 * 1024 + 1) { ' '.code.toByte() })
        assertEquals("reject E_PICK That file is too large to be a package", pick("pickJsonFile", json.path))
    }
}
