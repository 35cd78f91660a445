package one.wabbit.japanese

/** One operation in an edit path between the heard sequence and the expected one. */
data class DiffOp(val expected: Char?, val heard: Char?) {
    /**
     * Two nulls never match, and neither does an insertion or a deletion.
     */
    val match get() = expected != null && expected == heard
}
