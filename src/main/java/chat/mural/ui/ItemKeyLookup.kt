package chat.mural.ui

/** Maps an item index to the key of the item at that index. */
class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * index must be within items; the key is computed on every call.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
