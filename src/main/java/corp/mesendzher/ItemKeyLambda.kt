package corp.mesendzher

/** Ключ строки LazyColumn по индексу. */
class ItemKeyLambda(private val keyFn: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Keys must be unique across items. An idx out of range throws.
     */
    override fun invoke(idx: Int): Any? = keyFn(items[idx])
}
