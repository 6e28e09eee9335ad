package app.reflection.nativemodule

/**
 * A pause-cut rule: once the clip's audio has reached `fromAgeMs`, a quiet run of
 * `quietMs` after speech ends the clip.
 */
data class PauseCut(val fromAgeMs: Long, val quietMs: Long)
