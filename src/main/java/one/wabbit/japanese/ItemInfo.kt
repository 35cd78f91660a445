package one.wabbit.japanese

/**
 * A library item with its printed label, how many times it has been met, and its difficulty
 * and usefulness numbers.
 */
data class ItemInfo(val item: Item, val label: String, val detail: String, val count: Int, val difficulty: Double, val usefulness: Double, val kanji: Boolean = true, val spelled: Boolean = true, val recognition: Double = 0.8)
