/*
 * Sorts session records newest first, because comparing b's startedAt with a's reverses ascending
 * order.
 */
package chat.mural.ui

import chat.mural.core.SessionRecord

internal class SettingsHistoryNewestFirst : Comparator<SessionRecord> {
  override fun compare(
    a: SessionRecord,
    b: SessionRecord,
  ): Int = compareValues(b.startedAt, a.startedAt)
}
