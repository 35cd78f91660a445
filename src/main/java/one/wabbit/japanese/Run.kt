package one.wabbit.japanese

/** A run of text with optional bold or italic emphasis and an optional link. */
data class Run(
  val text: String,
  val bold: Boolean = false,
  val italic: Boolean = false,
  val link: PageLink? = null,
)
