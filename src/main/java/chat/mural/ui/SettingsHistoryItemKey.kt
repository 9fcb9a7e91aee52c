/*
 * Turns a per-record key function into the index-based key lookup a lazy list needs.
 */
package chat.mural.ui

import chat.mural.core.SessionRecord

internal class SettingsHistoryItemKey(
  private val key: (SessionRecord) -> Any,
  private val items: List<SessionRecord>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
