/*
 * Checks the clip helpers against audio that the audio writer module produces, reaching it both
 * through host command lines and through its internal methods. Each test writes clips by id, plain
 * or sealed, and then reads them back through ClipFiles. It checks file headers byte by byte and
 * compares the decoded PCM with what went in. The tests also simulate a session that died
 * mid-write, by tearing the file by hand, and assert that finalizeOrphan turns each kind of torn
 * file into a finished, readable one.
 */
package app.reflection.nativemodule

import com.melvaza.host.Host
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClipFilesTest {
    /**
     * A fresh host and writer module per test, set up in start before any test body runs.
     */
    private lateinit var host: Host
    private lateinit var writer: AudioWriterModule

    @Before
    fun start() {
        host = Host.start()
        writer = host.module("ReflectionAudioWriter") as AudioWriterModule
    }

    /**
     * Joins every PCM frame that ClipFiles yields for the clip into one byte array, so whole clips
     * can be compared with assertArrayEquals.
     */
    private fun pcmOf(id: String, codec: String) = ByteArrayOutputStream().also { out ->
        ClipFiles.forEachPcmFrame(host.app, id, codec) { out.write(it); true }
    }.toByteArray()

    /**
     * Packs each int as a little-endian 16-bit sample, for example le16(0, 120) gives 00 00 78 00.
     */
    private fun le16(vararg samples: Int) =
        ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { samples.forEach { putShort(it.toShort()) } }.array()

    @Test
    fun ulawClipsAreFormat7WavsReadAs16BitPcm() {
        // The codec string is split at the colon into encoding and rate, and only the opus prefix
        // counts as Opus.
        assertEquals(listOf("ulaw", "8000", "false", "true"), listOf(ClipFiles.encodingOf("ulaw:8000"),
            "${ClipFiles.sampleRateOf("ulaw:8000")}", "${ClipFiles.isOpusCodec("pcm:16000")}", "${ClipFiles.isOpusCodec("opus:16000")}"))
        // G.711 μ-law: 0xFF is 0, 0x00 and 0x80 the loudest negative and positive, 0xF0 is 120.
        val ulaw = byteArrayOf(0xFF.toByte(), 0x00, 0x80.toByte(), 0xF0.toByte())
        val expanded = le16(0, -32124, 32124, 120)
        host.run("ReflectionAudioWriter.open [\"u1\",\"ulaw:8000\"]")
        host.run("ReflectionAudioWriter.append [\"u1\",\"${Base64.getEncoder().encodeToString(ulaw)}\"]")
        host.run("ReflectionAudioWriter.close [\"u1\"]")
        // The WAV header is read at its standard offsets: format tag, channels, sample rate, byte
        // rate, block align, bits per sample and data size.
        val header = ByteBuffer.wrap(ClipFiles.wavFile(host.app, "u1").readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // μ-law is stored undecoded: one byte per sample gives a byte rate of 8000, block align 1,
        // 8 bits, and a data size equal to the four bytes appended.
        assertEquals(listOf(7, 1, 8000, 8000, 1, 8, 4), listOf(header.getShort(20).toInt(), header.getShort(22).toInt(),
            header.getInt(24), header.getInt(28), header.getShort(32).toInt(), header.getShort(34).toInt(), header.getInt(40)))
        // Decoding expands each byte to a 16-bit sample, so four stored bytes come back as eight
        // PCM bytes.
        assertArrayEquals(expanded, pcmOf("u1", "ulaw:8000"))
        // The same bytes are written to a sealed clip, which must decode to identical PCM.
        writer.openInternal("u2", "ulaw:8000", encrypt = true)
        writer.appendBytesInternal("u2", ulaw)
        writer.closeInternal("u2")
        assertArrayEquals(expanded, pcmOf("u2", "ulaw:8000"))
    }

    @Test
    fun orphanedClipsAreFinishedAndSealedOnRequest() {
        // Three 20-byte packets, each filled with its own number and led by a 0x08 TOC byte.
        val packets = (1..3).map { n -> ByteArray(20) { n.toByte() }.also { it[0] = 0x08 } }
        for (id in listOf("o1", "o2")) {
            writer.openInternal(id, "opus:16000")
            packets.forEach { writer.appendBytesInternal(id, it) }
            // The session was killed in the middle of writing a page.
            File(ClipFiles.audioDir(host.app), "$id.opus").appendBytes(OggOpusMux(16000, 0).headers().copyOf(30))
        }
        // The plain orphan is finished in place, so the returned file is the clip's .opus file.
        val plain = ClipFiles.finalizeOrphan(host.app, "o1", "opus:16000", encrypt = false)!!
        assertEquals(ClipFiles.opusFile(host.app, "o1"), plain)
        // Asking for encryption moves the finished stream into the sealed file and removes the
        // plain .opus.
        assertEquals(ClipFiles.encFile(host.app, "o2"), ClipFiles.finalizeOrphan(host.app, "o2", "opus:16000", encrypt = true))
        assertFalse(ClipFiles.opusFile(host.app, "o2").exists())
        for (id in listOf("o1", "o2")) {
            val ogg = ClipFiles.oggBytes(host.app, id)!!
            // Collects each page's start offset by walking page ends until the file's end is
            // reached.
            val pages = generateSequence(0) { oggPageEnd(ogg, it).takeIf { end -> end < ogg.size } }.toList()
            // Six pages: the two header pages, one page per packet and a closing page, so the torn
            // 30 bytes were dropped rather than kept as a page.
            assertEquals(6, pages.size)
            assertEquals(OGG_EOS, ogg[pages.last() + 5].toInt())
            // The last page must end exactly at the file's end, leaving no trailing garbage.
            assertEquals(ogg.size, oggPageEnd(ogg, pages.last()))
            val demux = OggOpusDemux(ogg)
            packets.forEach { assertArrayEquals(it, demux.nextPacket()) }
        }
        // A stream that has its end-of-stream page is left as it is.
        val finished = plain.readBytes()
        ClipFiles.finalizeOrphan(host.app, "o1", "opus:16000", encrypt = false)
        assertArrayEquals(finished, plain.readBytes())

        // 500 samples, so 1000 bytes of PCM.
        val pcm = le16(*IntArray(500) { it * 7 })
        writer.openInternal("o3", "pcm:16000")
        writer.appendBytesInternal("o3", pcm)
        val wav = ClipFiles.finalizeOrphan(host.app, "o3", "pcm:16000", encrypt = false)!!
        // For a finished WAV the RIFF size is 36 plus the data size, so 1036, and the data chunk
        // size is 1000.
        assertEquals(listOf(1036, 1000), ByteBuffer.wrap(wav.readBytes()).order(ByteOrder.LITTLE_ENDIAN).let { listOf(it.getInt(4), it.getInt(40)) })
        writer.openInternal("o4", "pcm:16000", encrypt = true)
        writer.appendBytesInternal("o4", pcm)
        // A torn sealed chunk: its length is written, its body not.
        ClipFiles.encFile(host.app, "o4").appendBytes(byteArrayOf(0, 0, 4, 0, 1, 2))
        // A sealed PCM orphan keeps its sealed file, and reading it back yields every whole chunk
        // while the torn one is ignored.
        assertEquals(ClipFiles.encFile(host.app, "o4"), ClipFiles.finalizeOrphan(host.app, "o4", "pcm:16000", encrypt = true))
        assertArrayEquals(pcm, pcmOf("o4", "pcm:16000"))
        // A clip with no files on disk gives null.
        assertTrue(ClipFiles.finalizeOrphan(host.app, "none", "pcm:16000", encrypt = true) == null)
    }
}
