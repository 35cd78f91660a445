package one.wabbit.japanese

/**
 * A reader's "this audio is wrong" flag, kept on their device.
 */
data class CorrectionReport(
    val id: Long = 0,
    val lessonId: String,
    /** The release the audio carried when it was wrong. */
    val release: String,
    val audioSha256: String,
    val category: String,
    /** What the reader wrote. */
    val detail: String,
    val at: Long,
)
