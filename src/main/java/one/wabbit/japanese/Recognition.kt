package one.wabbit.japanese

/** A speech recognition result: its text, the model, the time taken and the audio length. */
data class Recognition(
  val text: String,
  val model: String,
  val milliseconds: Long,
  val audioSeconds: Float,
)
