package app.reflection.nativemodule

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.random.Random

/**
 * Writes one mono Ogg Opus stream (RFC 3533 pages, RFC 7845 headers), one page per packet.
 * Granule positions count 48 kHz samples, pre-skip included.
 */
class OggOpusMux(private val sampleRate: Int, private val preSkip: Int) {
    private val serial = Random.nextInt()
    private var sequence = 0
    private var granule = 0L

    /** The OpusHead page (beginning of stream) followed by the OpusTags page. */
    fun headers(): ByteArray {
        val head = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN)
            .put("OpusHead".toByteArray()).put(1).put(1).putShort(preSkip.toShort())
            .putInt(sampleRate).putShort(0).put(0).array()
        val vendor = "OggOpusMux".toByteArray()
        val tags = ByteBuffer.allocate(16 + vendor.size).order(ByteOrder.LITTLE_ENDIAN)
            .put("OpusTags".toByteArray()).putInt(vendor.size).put(vendor).putInt(0).array()
        return oggPage(OGG_BOS, 0, serial, sequence++, head) + oggPage(0, 0, serial, sequence++, tags)
    }

    fun packet(bytes: ByteArray): ByteArray {
        granule += opusSamples48k(bytes)
        return oggPage(0, granule, serial, sequence++, bytes)
    }

    /** An empty page flagged end of stream; no packet ends on it, so its granule position is -1. */
    fun finish(): ByteArray = oggPage(OGG_EOS, -1, serial, sequence++, null)

    fun close() {}
}

/** Reads the audio packets of an Ogg Opus stream in order; the two header packets are skipped. */
class OggOpusDemux(bytes: ByteArray) {
    private val packets = ArrayDeque<ByteArray>()

    init {
        val packet = ByteArrayOutputStream()
        var start = 0
        var end = oggPageEnd(bytes, start)
        while (end > 0) {
            val segments = bytes[start + 26].toInt() and 0xff
            var body = start + 27 + segments
            for (i in 0 until segments) {
                val lacing = bytes[start + 27 + i].toInt() and 0xff
                packet.write(bytes, body, lacing)
                body += lacing
                // A lacing value under 255 ends the packet.
                if (lacing < 255) {
                    packets.addLast(packet.toByteArray())
                    packet.reset()
                }
            }
            start = end
            end = oggPageEnd(bytes, start)
        }
        repeat(2) { packets.removeFirstOrNull() }
    }

    fun nextPacket(): ByteArray? = packets.removeFirstOrNull()

    fun close() {
        packets.clear()
    }
}

internal const val OGG_BOS = 0x02
internal const val OGG_EOS = 0x04

/** One Ogg page holding [packet] whole (up to 65,024 bytes), or no packet; its CRC filled in. */
internal fun oggPage(flags: Int, granule: Long, serial: Int, sequence: Int, packet: ByteArray?): ByteArray {
    val segments = if (packet == null) 0 else packet.size / 255 + 1
    val size = packet?.size ?: 0
    val page = ByteBuffer.allocate(27 + segments + size).order(ByteOrder.LITTLE_ENDIAN)
    page.put("OggS".toByteArray()).put(0).put(flags.toByte()).putLong(granule).putInt(serial)
        .putInt(sequence).putInt(0).put(segments.toByte())
    for (i in 0 until segments) page.put((if (i < segments - 1) 255 else size % 255).toByte())
    packet?.let { page.put(it) }
    val bytes = page.array()
    val crc = oggCrc(bytes)
    for (i in 0 until 4) bytes[22 + i] = (crc ushr (8 * i)).toByte()
    return bytes
}

/** The end offset of the whole Ogg page starting at [start], or -1 when none is there. */
internal fun oggPageEnd(bytes: ByteArray, start: Int): Int {
    if (start + 27 > bytes.size || String(bytes, start, 4, Charsets.ISO_8859_1) != "OggS") return -1
    val segments = bytes[start + 26].toInt() and 0xff
    if (start + 27 + segments > bytes.size) return -1
    var end = start + 27 + segments
    for (i in 0 until segments) end += bytes[start + 27 + i].toInt() and 0xff
    return if (end <= bytes.size) end else -1
}

/** Ogg's CRC-32: polynomial 0x04C11DB7, initial value 0, no reflection, no final xor. */
private fun oggCrc(bytes: ByteArray): Int {
    var crc = 0
    for (b in bytes) {
        crc = crc xor ((b.toInt() and 0xff) shl 24)
        repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
    }
    return crc
}

/** Duration of an Opus packet in 48 kHz samples, from its TOC byte (RFC 6716 section 3.1). */
private fun opusSamples48k(packet: ByteArray): Int {
    if (packet.isEmpty()) return 0
    val toc = packet[0].toInt() and 0xff
    val config = toc shr 3
    val frame = when {
        config < 12 -> intArrayOf(480, 960, 1920, 2880)[config and 3]
        config < 16 -> intArrayOf(480, 960)[config and 1]
        else -> intArrayOf(120, 240, 480, 960)[config and 3]
    }
    val frames = when (toc and 3) {
        0 -> 1
        3 -> if (packet.size > 1) packet[1].toInt() and 0x3f else 0
        else -> 2
    }
    return frame * frames
}
