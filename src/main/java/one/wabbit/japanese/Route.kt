/*
 * Lists the navigation destinations; each carries the single key its screen needs, and Library
 * defaults to the Words tab.
 */
package one.wabbit.japanese

sealed interface Route {
    data class Library(val tab: LibraryTab = LibraryTab.Words) : Route
    data class Scene(val group: String) : Route
    data class Word(val lexeme: String) : Route
    data class Grammar(val slug: String) : Route
    data class Kanji(val char: String) : Route
    data object Settings : Route
}
