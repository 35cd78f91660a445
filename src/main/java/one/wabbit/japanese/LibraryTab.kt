/*
 * Lists the four library tabs, each carrying its display label.
 */
package one.wabbit.japanese

enum class LibraryTab(val label: String) { Words("Words"), Kanji("Kanji"), Grammar("Grammar"), Scenes("Scenes") }
