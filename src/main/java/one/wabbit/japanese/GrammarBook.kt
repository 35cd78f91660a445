/*
 * Builds a grammar book from JSON. Chapters keep their page slug lists in input order, and pages
 * are keyed by slug once their body blocks and inline runs are parsed. Required keys are read with
 * get calls, so a missing one throws, while optional keys fall back to defaults.
 */
package one.wabbit.japanese

import org.json.JSONArray
import org.json.JSONObject

// Grammar curriculum: chapters and the pages they list, keyed by slug

data class GrammarBook(val chapters: List<GrammarChapter>, val pages: Map<String, GrammarPage>) {
    companion object {
        /**
         * Shared instance with no chapters and no pages.
         */
        val Empty = GrammarBook(emptyList(), emptyMap())

        /**
         * Pages with a repeated slug collapse to the last one, since associate keeps the final
         * pair. An empty or absent stage becomes null, and written defaults to true.
         */
        fun parse(pages: List<JSONObject>, chapters: List<JSONObject>): GrammarBook = GrammarBook(
            chapters.map { c ->
                GrammarChapter(c.getString("id"), c.getString("title"), c.getJSONArray("pages").strings())
            },
            pages.associate { p ->
                p.getString("slug") to GrammarPage(
                    slug = p.getString("slug"),
                    title = p.getString("title"),
                    summary = p.getString("summary"),
                    chapter = p.getString("chapter"),
                    stage = p.optString("stage").ifEmpty { null },
                    body = p.getJSONArray("body").blocks(),
                    prerequisites = p.optJSONArray("prerequisites").strings(),
                    related = p.optJSONArray("related")?.let { links ->
                        (0 until links.length()).map { links.getJSONObject(it).getString("slug") }
                    } ?: emptyList(),
                    written = p.optBoolean("written", true),
                )
            },
        )

        /**
         * Takes a nullable receiver so absent optional arrays such as prerequisites give an empty
         * list instead of throwing.
         */
        private fun JSONArray?.strings(): List<String> =
            if (this == null) emptyList() else (0 until length()).map { getString(it) }

        /**
         * Each run needs text. Bold and italic default to false when absent, and a link is built
         * only when a link object is present.
         */
        private fun JSONArray.runs(): List<Run> = (0 until length()).map { i ->
            val run = getJSONObject(i)
            Run(
                text = run.getString("text"),
                bold = run.optBoolean("bold"),
                italic = run.optBoolean("italic"),
                link = run.optJSONObject("link")?.let { link ->
                    PageLink(link.getString("kind"), link.getString("target"))
                },
            )
        }

        private fun JSONArray.blocks(): List<Block> = (0 until length()).map { i ->
            val block = getJSONObject(i)
            // Any other type string fails the whole parse with an error naming that type.
            when (val type = block.getString("type")) {
                "heading" -> Block.Heading(block.getString("text"))
                "paragraph" -> Block.Paragraph(block.getJSONArray("inline").runs())
                "list" -> Block.Bullets(block.getJSONArray("items").let { items ->
                    (0 until items.length()).map { items.getJSONArray(it).runs() }
                })
                "table" -> {
                    // The header and each row are arrays of cells, and each cell is itself an
                    // array of runs. Rows may differ in length, since nothing checks them against
                    // the header.
                    val head = block.getJSONArray("header")
                    val rows = block.getJSONArray("rows")
                    Block.Table(
                        header = (0 until head.length()).map { head.getJSONArray(it).runs() },
                        rows = (0 until rows.length()).map { r ->
                            val row = rows.getJSONArray(r)
                            (0 until row.length()).map { row.getJSONArray(it).runs() }
                        },
                    )
                }

                else -> error("Unknown grammar block $type")
            }
        }
    }
}
