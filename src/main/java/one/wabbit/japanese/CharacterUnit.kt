package one.wabbit.japanese

/** One displayed character: its code point and its [start, end) range in the string. */
private class CharacterUnit(val cp: Int, val start: Int, val end: Int)
