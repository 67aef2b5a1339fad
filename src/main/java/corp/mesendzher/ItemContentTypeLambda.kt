package corp.mesendzher

/** Тип элемента LazyColumn по индексу. */
class ItemContentTypeLambda(
    private val contentTypeFn: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An idx outside items throws IndexOutOfBoundsException from the list access.
     */
    override fun invoke(idx: Int): Any? = contentTypeFn(items[idx])
}
