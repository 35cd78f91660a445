package one.wabbit.japanese

/**
 * Yields null for any argument, whatever its type; usable as a default key or content-type
 * function.
 */
internal val KanjiPageItemNull: (Any?) -> Nothing? = { null }
