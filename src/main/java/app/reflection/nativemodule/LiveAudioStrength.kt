package app.reflection.nativemodule

/** The process-wide live level meter: fed by PcmSpeechDetector, read by getAudioStrength and status. */
object LiveAudioStrength : AudioStrengthMeter()
