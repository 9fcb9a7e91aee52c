/*
 * Ignores whatever argument it receives and always returns null.
 */
package chat.mural.ui

object WordsItemNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
