package app.reflection.nativemodule

import java.util.UUID

/** The enabled wearable protocols. */
object WearableProtocols {
    /** Omi. */
    val OMI = WearableProtocol(
        id = "omi",
        audioService = UUID.fromString("19b10000-e8f2-537e-4f6c-d104768a1214"),
        audioData = UUID.fromString("19b10001-e8f2-537e-4f6c-d104768a1214"),
        newFramer = { PacketReassembler() },
    )

    /** Every protocol the app speaks, by id. */
    private val byId: Map<String, WearableProtocol> = listOf(OMI).associateBy { it.id }

    /**
     * A null or unknown id gives null, meaning no supported protocol.
     */
    fun forId(id: String?): WearableProtocol? = byId[id]
}
