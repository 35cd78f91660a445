package one.wabbit.japanese

/** A recording's loudness and elapsed length in seconds. */
data class RecordingMeter(val level: Float = 0f, val seconds: Float = 0f)
