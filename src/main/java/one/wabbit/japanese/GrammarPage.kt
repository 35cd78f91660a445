package one.wabbit.japanese

/**
 * One grammar point as a document: a [title], a [summary] for the index, a [body] of [Block]s,
 * and its place in a [chapter]. [contentHash] is computed over [title], [summary] and [body] only.
 *
 * @property slug URL-safe stable id ("te-form")
 * @property summary one line for the index
 * @property chapter the chapter's title
 * @property stage the stage this point belongs to, if any
 * @property body the article
 * @property prerequisites slugs of points to read first
 * @property related slugs shown as "see also"
 * @property written whether the page has been written yet
 */
data class GrammarPage(
    val slug: String,
    val title: String,
    val summary: String,
    val chapter: String,
    val stage: String?,
    val body: List<Block>,
    val prerequisites: List<String>,
    val related: List<String>,
    val written: Boolean,
) {
    /**
     * Computed once, on first read. Only edits to the title, summary or body change it; slug,
     * chapter, stage, links and written do not. Being outside the constructor, it takes no part in
     * equals or copy.
     */
    val contentHash: Int by lazy { listOf(title, summary, body).hashCode() }
}
