/*
 * Holds a chapter's id, title and ordered list of page slugs.
 */
package one.wabbit.japanese

data class GrammarChapter(val id: String, val title: String, val pages: List<String>)
