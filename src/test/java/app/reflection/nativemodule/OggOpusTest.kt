/*
 * Checks the Ogg framing that OggOpusMux writes, using a header, three packets of different Opus
 * modes and a finish call. The test parses the joined byte stream page by page at the Ogg header
 * offsets, collecting flags, granule positions, lacing tables and bodies. It recomputes each
 * page's CRC with a local bitwise Ogg CRC-32. It then checks the OpusHead fields, and checks that
 * OggOpusDemux returns the same packets in order and then null.
 */
package app.reflection.nativemodule

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Under Robolectric like every test here: plain JVM tests would initialise Android classes outside the sandbox. */
@RunWith(RobolectricTestRunner::class)
class OggOpusTest {
    /** Ogg's CRC-32 (polynomial 0x04C11DB7, MSB first, no init or final xor) of [page] with its CRC field zeroed. */
    private fun crc(page: ByteArray): Int {
        // Zeroes bytes 22 to 25, the CRC field, before summing.
        val bytes = page.copyOf().also { for (i in 22 until 26) it[i] = 0 }
        var crc = 0L
        for (b in bytes) {
            crc = crc xor ((b.toLong() and 0xff) shl 24)
            // Shifts one bit at a time and applies the polynomial whenever the top bit leaves the
            // register, then masks back to 32 bits.
            repeat(8) { crc = ((crc shl 1) xor (if (crc and 0x80000000L != 0L) 0x04C11DB7L else 0L)) and 0xffffffffL }
        }
        return crc.toInt()
    }

    @Test
    fun pagesFollowOggOpusFraming() {
        // Pre-skip 312 and input rate 16000 go into the OpusHead.
        val mux = OggOpusMux(16000, 312)
        // SILK 20 ms (960 samples at 48 kHz); CELT 2.5 ms ×2 (240), 300 bytes; CELT 20 ms ×3 (2880), 510 bytes.
        val packets = listOf(
            ByteArray(10).also { it[0] = 0x08 },
            ByteArray(300).also { it[0] = 0x81.toByte() },
            ByteArray(510).also { it[0] = 0x9B.toByte(); it[1] = 3 },
        )
        val stream = mux.headers() + packets.map(mux::packet).reduce(ByteArray::plus) + mux.finish()

        val flags = mutableListOf<Int>()
        val granules = mutableListOf<Long>()
        val lacings = mutableListOf<List<Int>>()
        val bodies = mutableListOf<ByteArray>()
        var offset = 0
        // Each pass reads one page starting at offset and then moves offset to that page's end.
        while (offset < stream.size) {
            // The absolute gets below index the whole array, so page.getInt(14) is always the
            // first page's serial number.
            val page = ByteBuffer.wrap(stream, offset, stream.size - offset).order(ByteOrder.LITTLE_ENDIAN)
            assertEquals("OggS", String(stream, offset, 4))
            assertEquals(0, stream[offset + 4].toInt())
            flags += stream[offset + 5].toInt()
            granules += page.getLong(offset + 6)
            // Every page carries the first page's serial number.
            assertEquals(page.getInt(14), page.getInt(offset + 14))
            // The page sequence number counts from 0, in page order.
            assertEquals(flags.size - 1, page.getInt(offset + 18))
            val segments = stream[offset + 26].toInt() and 0xff
            val lacing = (0 until segments).map { stream[offset + 27 + it].toInt() and 0xff }
            lacings += lacing
            // A page ends after the 27-byte header, the lacing table and the sum of its lacing
            // values.
            val end = offset + 27 + segments + lacing.sum()
            assertEquals(page.getInt(offset + 22), crc(stream.copyOfRange(offset, end)))
            bodies += stream.copyOfRange(offset + 27 + segments, end)
            offset = end
        }
        assertEquals(listOf(OGG_BOS, 0, 0, 0, 0, OGG_EOS), flags)
        // Granules add up packet durations at 48 kHz: 960, then 960+240=1200, then 1200+2880=4080.
        // The final page, which completes no packet, carries -1.
        assertEquals(listOf(0L, 0L, 960L, 1200L, 4080L, -1L), granules)
        // OpusHead is 19 bytes. A 300-byte packet is laced as 255 and 45, and a 510-byte one as
        // 255, 255 and a closing 0 because it is an exact multiple of 255. The end page has no
        // segments.
        assertEquals(listOf(listOf(19), listOf(bodies[1].size), listOf(10), listOf(255, 45), listOf(255, 255, 0), listOf()), lacings)
        val head = ByteBuffer.wrap(bodies[0]).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("OpusHead", String(bodies[0], 0, 8))
        // Version 1, one channel, pre-skip 312, input rate 16000, gain 0 and mapping family 0.
        assertEquals(listOf(1, 1, 312, 16000, 0, 0), listOf(head.get(8).toInt(), head.get(9).toInt(), head.getShort(10).toInt(), head.getInt(12), head.getShort(16).toInt(), head.get(18).toInt()))
        assertEquals("OpusTags", String(bodies[1], 0, 8))

        val demux = OggOpusDemux(stream)
        packets.forEach { assertArrayEquals(it, demux.nextPacket()) }
        assertNull(demux.nextPacket())
    }
}
