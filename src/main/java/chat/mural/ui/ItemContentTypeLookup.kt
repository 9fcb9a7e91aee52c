package chat.mural.ui

/** Maps an item index to the content type of the item at that index. */
class ItemContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * index must be within items; the type is computed on every call.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
