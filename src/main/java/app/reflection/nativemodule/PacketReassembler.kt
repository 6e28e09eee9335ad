package app.reflection.nativemodule

import java.io.ByteArrayOutputStream

/**
 * Omi audio framing: each notification starts with a 16-bit little-endian counter that advances
 * by one per notification and an 8-bit fragment index; the rest is a fragment of one Opus packet,
 * and fragment 0 starts a new packet. A packet is complete when the next one starts. A jump in the
 * counter means notifications were lost: they are counted, and a packet missing a fragment is
 * discarded.
 */
class PacketReassembler : WearableFramer {
    class Frame(val packets: List<ByteArray>, val dropped: Int)

    private val partial = ByteArrayOutputStream()
    private var lastCounter = -1
    private var nextFragment = 0
    // True while the packet in progress has lost a fragment (or none has started).
    private var broken = true

    override fun push(bytes: ByteArray): Frame {
        if (bytes.size < HEADER) return Frame(emptyList(), 0)
        val counter = (bytes[0].toInt() and 0xFF) or ((bytes[1].toInt() and 0xFF) shl 8)
        val fragment = bytes[2].toInt() and 0xFF
        val gap = if (lastCounter < 0) 1 else (counter - lastCounter) and 0xFFFF
        // A repeated counter is a duplicate notification.
        if (gap == 0) return Frame(emptyList(), 0)
        lastCounter = counter
        val lost = gap - 1
        val packets = mutableListOf<ByteArray>()
        if (fragment == 0) {
            // Lost notifications may have held the end of the packet in progress, so it is only
            // kept when nothing was lost.
            if (!broken && lost == 0 && partial.size() > 0) packets.add(partial.toByteArray())
            partial.reset()
            broken = false
        } else if (broken || lost > 0 || fragment != nextFragment) {
            broken = true
            partial.reset()
        }
        if (!broken) partial.write(bytes, HEADER, bytes.size - HEADER)
        nextFragment = fragment + 1
        return Frame(packets, lost)
    }

    override fun reset() {
        partial.reset()
        lastCounter = -1
        nextFragment = 0
        broken = true
    }

    private companion object {
        const val HEADER = 3
    }
}
