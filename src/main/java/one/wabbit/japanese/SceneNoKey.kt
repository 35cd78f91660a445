package one.wabbit.japanese

/**
 * Returns null for any item, giving none of them a key.
 */
private object SceneNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
