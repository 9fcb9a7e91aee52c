/*
 * Turns a per-word key function into an index lookup; out-of-range indexes throw.
 */
package chat.mural.ui

import chat.mural.core.WordState

class WordsItemKey(
    private val key: (WordState) -> Any,
    private val items: List<WordState>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
