/*
 * Holds the log's event names as compile-time string constants, grouped loosely by how a reading
 * opens and what happens during it. Values are compared as exact strings, so letter case is part
 * of each name.
 */
package one.wabbit.japanese

/**
 * The log's event names, kept in one place so writers and readers compare the same strings.
 */
internal object Events {
    /**
     * These lowercase values, like START_SCREEN_READER, START_AIDED, PRACTICE and ALL, differ in
     * case from the capitalized rest, so changing the case of any value changes which string it
     * matches.
     */
    const val READ_THROUGH = "read"
    const val LISTEN_THROUGH = "listen"

    const val PRACTICE = "practice"

    // How a reading opens.
    const val START = "Start"
    const val START_SCREEN_READER = "screenReader"
    const val START_AIDED = "aided"

    const val PLAY = "Play"
    const val TAKE = "Take"
    const val TAKE_WANTED = "TakeWanted"
    const val BACK = "Back"

    const val SHOW_TEXT = "ShowText"

    const val AUTO_PLAY = "AutoPlay"

    const val RETURN = "Return"

    const val SET_ASIDE = "SetAside"

    const val WITHDRAW = "Withdraw"

    const val PANEL = "Panel"
    const val KNOWLEDGE = "Knowledge"
    const val BOOK = "Book"

    const val CANT_NOW = "CantNow"
    const val NOT_NOW = "NotNow"

    const val LOOKED_UP = "LookedUp"

    const val REVEAL = "Reveal"
    const val GAVE_UP = "GaveUp"

    const val READING_SHOWN = "ReadingShown"

    const val NO_SPEECH = "NoSpeech"

    const val MIC_FAILURE = "MicFailure"

    const val EXPLAIN = "Explain"

    const val LEAVE = "Leave"

    const val UNDO = "Undo"

    const val RESTORE = "Restore"

    const val SKIP = "Skip"

    const val ANOTHER_WAY = "AnotherWay"

    const val FLUENCY_START = "FluencyStart"
    const val FLUENCY_LINE = "FluencyLine"

    const val ALL = "all"
}
