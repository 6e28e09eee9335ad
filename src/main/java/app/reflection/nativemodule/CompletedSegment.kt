package app.reflection.nativemodule

/** A finished capture clip waiting in the CapturePrefs ledger until JS acknowledges it. */
data class CompletedSegment(
    val segmentId: String,
    val path: String,
    val byteLength: Int,
    val openedAt: Long,
    val closedAt: Long,
    val hadSpeech: Boolean,
    val deviceId: String?,
    val codec: String?,
    val encrypted: Boolean,
)
