/*
 * Records which version of a page slug was read and when.
 */
package one.wabbit.japanese

data class PageRead(val slug: String, val version: Int, val readAt: Long)
