/*
 * Carries message text plus an optional action label and callback.
 */
package one.wabbit.japanese

data class Notice(val text: String, val action: String? = null, val item: Long = 0, val onAction: (() -> Unit)? = null)
