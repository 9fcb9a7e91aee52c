/*
 * Content-type function that gives every session record the same null type.
 */
package chat.mural.ui

import chat.mural.core.SessionRecord

internal object SettingsHistoryNoContentType : (SessionRecord) -> Any? {
  override fun invoke(item: SessionRecord): Any? = null
}
