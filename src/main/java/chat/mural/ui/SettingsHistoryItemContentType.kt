/*
 * Adapts a per-record content-type function to the lazy list's index-based contentType, looking up
 * items[index].
 */
package chat.mural.ui

import chat.mural.core.SessionRecord

internal class SettingsHistoryItemContentType(
  private val contentType: (SessionRecord) -> Any?,
  private val items: List<SessionRecord>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
