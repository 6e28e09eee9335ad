package app.reflection.nativemodule

import java.util.UUID

/**
 * Everything that differs between wearables that speak Opus over BLE notifications:
 * the audio GATT service/characteristic and how a notification stream becomes Opus
 * packets.
 */
class WearableProtocol(
    /** Stable id the wearable is selected by. */
    val id: String,
    val audioService: UUID,
    val audioData: UUID,
    /** Builds a fresh framer. */
    val newFramer: () -> WearableFramer,
)
