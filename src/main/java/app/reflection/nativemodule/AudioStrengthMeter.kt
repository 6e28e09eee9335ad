package app.reflection.nativemodule

/**
 * Rolling audio level for a strength meter.
 *
 * [noteRms] feeds RMS readings. Each elapsed [BUCKET_MS] closes one bucket
 * whose value is the peak normalized RMS seen during it; up to [BUCKETS]
 * closed buckets are kept. The current bucket is exposed live (instant +
 * open peak) so the newest bar reacts to sound immediately.
 */
open class AudioStrengthMeter {
    /**
     * One lock guards every field, because readings and snapshots may come from different threads.
     */
    private val lock = Any()
    private val levels = DoubleArray(BUCKETS)
    private var head = 0
    private var count = 0
    private var openStart = 0L
    private var openPeak = 0.0
    private var started = false
    private var instant = 0.0
    private var instantAt = 0L

    fun reset() {
        synchronized(lock) {
            levels.fill(0.0)
            head = 0
            count = 0
            openPeak = 0.0
            openStart = 0L
            started = false
            instant = 0.0
            instantAt = 0L
        }
    }

    /**
     * Record one RMS reading taken at [at] milliseconds, normalized against
     * [FULL_SCALE] and clamped to 0..1.
     */
    fun noteRms(rms: Double, at: Long = System.currentTimeMillis()) {
        val normalized = (rms / FULL_SCALE).coerceIn(0.0, 1.0)
        synchronized(lock) {
            // The first reading anchors bucket boundaries at its own timestamp, so buckets are
            // phased from it.
            if (!started) {
                started = true
                openStart = at
                openPeak = 0.0
            }
            advance(at)
            if (normalized > openPeak) openPeak = normalized
            instant = normalized
            instantAt = at
        }
    }

    /**
     * The most recent reading while it is still fresh, else 0 (silence).
     */
    fun instant(at: Long = System.currentTimeMillis()): Double = synchronized(lock) {
        // With STALE_MS 100, a reading taken at 1000 still counts at 1100 but returns 0 at 1101.
        if (!started || at - instantAt > STALE_MS) 0.0 else instant
    }

    /**
     * Oldest-to-newest levels with the current open bucket appended as the
     * final element. At most [BUCKETS] entries. Time keeps advancing this
     * even after readings stop, so gaps are counted in as silence.
     */
    fun snapshot(at: Long = System.currentTimeMillis()): DoubleArray = synchronized(lock) {
        if (!started) return DoubleArray(0)
        advance(at)
        val total = minOf(BUCKETS, count + 1)
        val out = DoubleArray(total)
        var i = 0
        // When count is BUCKETS, offsets run 1 until 40. The oldest closed bucket is dropped so
        // that 39 closed buckets plus the open one give 40 entries.
        for (offset in (count + 1) - total until count) {
            out[i++] = levels[(head + offset) % BUCKETS]
        }
        if (i < total) out[i] = openPeak
        out
    }

    private fun advance(at: Long) {
        // A timestamp earlier than the open bucket never rewinds or closes anything.
        if (!started || at < openStart) return
        // If openStart is 1000 and at is 3500, that is 2 whole slots. openStart moves by whole
        // buckets, so the phase is kept.
        val elapsedSlots = ((at - openStart) / BUCKET_MS).toInt()
        if (elapsedSlots <= 0) return
        // After more than BUCKETS silent slots, every kept bucket would be 0 anyway. The ring is
        // zeroed and marked full instead of pushing each slot.
        if (elapsedSlots > BUCKETS) {
            levels.fill(0.0)
            head = 0
            count = BUCKETS
            openPeak = 0.0
            openStart += elapsedSlots * BUCKET_MS
            return
        }
        repeat(elapsedSlots) {
            push(openPeak)
            openPeak = 0.0
            openStart += BUCKET_MS
        }
    }

    private fun push(level: Double) {
        if (count < BUCKETS) {
            levels[(head + count) % BUCKETS] = level
            count += 1
        } else {
            // When the ring is full, the oldest slot is overwritten and head moves to the
            // next-oldest.
            levels[head] = level
            head = (head + 1) % BUCKETS
        }
    }

    companion object {
        const val BUCKETS = 40
        const val BUCKET_MS = 1_000L

        /** 16-bit PCM full-scale amplitude; readings at or above it pin the full bar. */
        const val FULL_SCALE = 32_768.0

        /** A reading older than this is no longer "live". */
        const val STALE_MS = 100L
    }
}
