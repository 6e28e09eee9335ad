package app.reflection.nativemodule

class OggOpusMux(sampleRate: Int, preSkip: Int) {
    fun headers(): ByteArray = TODO()
    fun packet(bytes: ByteArray): ByteArray = TODO()
    fun finish(): ByteArray = TODO()
    fun close() {}
}

class OggOpusDemux(bytes: ByteArray) {
    fun nextPacket(): ByteArray? = TODO()
    fun close() {}
}
