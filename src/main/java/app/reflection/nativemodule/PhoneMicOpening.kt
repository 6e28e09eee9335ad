package app.reflection.nativemodule

/** One opening the microphone may try: an audio source and a requested rate. */
data class PhoneMicOpening(val source: Int, val sampleRate: Int)
