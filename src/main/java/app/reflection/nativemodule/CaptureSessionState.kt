package app.reflection.nativemodule

/**
 * Per-session capture state.
 */
data class CaptureSessionState(
    val deviceId: String,
    val conversationId: String,
    val segmentId: String,
    val codec: String,
    val maxClipMs: Long,
    val openedAt: Long,
    val title: String,
    val body: String,
    val active: Boolean,
    val source: String = "omi",
    val preSkip: Int = 0,
    // Whether any frame has carried speech since the session opened.
    val hadSpeech: Boolean = false,
    // Whether this segment's audio is stored encrypted.
    val encryptAudio: Boolean = false,
    // Pause-cut rules: the quiet run that ends a clip after speech, by clip length.
    val pauseCuts: List<PauseCut> = emptyList(),
    // Origin protocol tag.
    val protocol: String = "omi",
    val listenStartedAt: Long = 0,
    val processingMode: String = "",
    val conversationIdleMs: Long = 0L,
    val wakeWindowMs: Long = 0L
)
