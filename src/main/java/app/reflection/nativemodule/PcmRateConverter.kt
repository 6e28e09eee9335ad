package app.reflection.nativemodule

/**
 * Streaming, dependency-free PCM sample-rate converter (linear interpolation)
 * with internal leftover buffering. Uses a floating read position so a 48→16 kHz
 * ratio of 3.0 — or any mic rate — converts without drift; input
 * consumed but not yet needed is carried to the next call.
 */
class PcmRateConverter(
    private val fromRate: Int,
    private val toRate: Int,
) {
    /**
     * Input samples advanced per output sample: 48000/16000 gives 3.0, 44100/16000 gives 2.75625.
     * A zero target rate falls back to 1.0 so the division cannot break.
     */
    private val step = if (toRate == 0) 1.0 else fromRate.toDouble() / toRate
    private var pending = ShortArray(0)
    private var pendingCount = 0
    private var nextOutAt = 0.0

    /** Converts [length] leading samples of [input] and returns the resampled chunk. */
    fun convert(input: ShortArray, length: Int): ShortArray {
        if (length <= 0) return ShortArray(0)
        // Equal rates skip the buffer entirely and leave the pending input untouched.
        if (fromRate == toRate) return input.copyOf(length)
        append(input, length)
        val out = ArrayList<Short>()
        // Interpolation needs sample i+1 as well, so output stops once that neighbour has not
        // arrived yet.
        while (nextOutAt + 1 < pendingCount) {
            val i = nextOutAt.toInt()
            val a = pending[i].toInt()
            val b = pending[(i + 1).coerceAtMost(pendingCount - 1)].toInt()
            val y = a + (b - a) * (nextOutAt - i).toFloat()
            out.add(y.toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort())
            nextOutAt += step
        }
        // Drop fully-consumed input, keep the fractional tail for the next call.
        val consumed = nextOutAt.toInt().coerceIn(0, pendingCount)
        if (consumed > 0 && consumed < pendingCount) {
            System.arraycopy(pending, consumed, pending, 0, pendingCount - consumed)
        }
        pendingCount -= consumed
        // Rebasing keeps the fractional read position. For example, 320 samples at step 3 yield
        // 107 outputs and leave nextOutAt at 321, so all 320 are consumed and the next call starts
        // at 1.0.
        nextOutAt -= consumed
        return ShortArray(out.size) { out[it] }
    }

    private fun append(input: ShortArray, length: Int) {
        if (pendingCount + length > pending.size) {
            pending = pending.copyOf(maxOf(pending.size * 2, pendingCount + length))
        }
        System.arraycopy(input, 0, pending, pendingCount, length)
        pendingCount += length
    }
}
