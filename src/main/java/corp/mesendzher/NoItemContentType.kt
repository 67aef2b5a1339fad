package corp.mesendzher

/** Тип элемента для LazyColumn по умолчанию (всегда null). */
object NoItemContentType : (Any?) -> Any? {
    /**
     * Returning null puts every item under one shared content type.
     */
    override fun invoke(item: Any?): Any? = null
}
