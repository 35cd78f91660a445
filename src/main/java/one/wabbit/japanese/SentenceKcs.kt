/*
 * Pairs an id with its list of Item values.
 */
package one.wabbit.japanese

data class SentenceKcs(
  val id: String,
  val items: List<Item>,
)
