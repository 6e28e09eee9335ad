package app.reflection.nativemodule

class PacketReassembler : WearableFramer {
    class Frame(val packets: List<ByteArray>, val dropped: Int)
    override fun push(bytes: ByteArray): Frame = TODO()
    override fun reset() { TODO() }
}
