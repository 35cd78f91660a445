package one.wabbit.japanese

/**
 * Kinds of observations a review can record.
 */
enum class Signal {
  /**
   * Declaration order fixes ordinal(), so reordering changes ordinals and sort order.
   */
  Unmarked,

  Marked,

  Rated,

  GrammarSeen,

  GrammarUnclear,

  Spoken,

  Heard,

  Written,

  MarkedAfterReveal,

  LookedUp,

  ReadAloud,

  SpokenFromMeaning,
}
