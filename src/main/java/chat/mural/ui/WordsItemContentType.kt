/*
 * Turns a per-word content-type function into an index lookup over items; an index outside items
 * throws.
 */
package chat.mural.ui

import chat.mural.core.WordState

class WordsItemContentType(
    private val contentType: (WordState) -> Any?,
    private val items: List<WordState>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
