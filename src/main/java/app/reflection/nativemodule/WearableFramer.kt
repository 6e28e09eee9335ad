package app.reflection.nativemodule

/**
 * Frames a wearable's BLE notification stream into Opus packets: feed the
 * notification bytes, get back the complete packets.
 */
interface WearableFramer {
    /**
     * Called once per notification, in arrival order; partial packets carry over until reset.
     */
    fun push(bytes: ByteArray): PacketReassembler.Frame

    /** Drop any partial stream state. */
    fun reset()
}
