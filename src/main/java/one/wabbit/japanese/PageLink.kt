/*
 * Pairs a link kind with its target, compared by value.
 */
package one.wabbit.japanese

data class PageLink(val kind: String, val target: String)
