package one.wabbit.japanese

/** A sense numbered [n], with its glosses, tags and extra info. */
data class Sense(
  val n: Int,
  val glosses: List<String>,
  val tags: List<String>,
  val info: List<String>,
)
