package app.reflection.nativemodule

/**
 * A silent-run observation: `quietMs` of uninterrupted silence, placed
 * `fromAgeMs` back from now.
 */
data class PauseCut(val fromAgeMs: Long, val quietMs: Long)
