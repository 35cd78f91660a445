package one.wabbit.japanese

/**
 * Every item yields a null key, whatever its value.
 */
private object WordNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
