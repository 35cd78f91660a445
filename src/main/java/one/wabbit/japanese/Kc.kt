package one.wabbit.japanese

/** An item paired with one skill. */
data class Kc(val item: Item, val skill: Skill)
