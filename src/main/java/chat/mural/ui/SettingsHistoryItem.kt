/*
 * Renders one saved session as an entry in a lazy history list: a tappable summary that passes the
 * record to onSelect, then a divider and a red delete row that passes it to onDelete. The lazy
 * list supplies only a position, and the record is read from the list given at construction, so
 * that list must be the one the item count came from.
 */
package chat.mural.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import chat.mural.MuralViewModel
import chat.mural.R
import chat.mural.core.LanguageRegistry
import chat.mural.core.SessionRecord

internal class SettingsHistoryItem(
  private val items: List<SessionRecord>,
  private val onSelect: (SessionRecord) -> Unit,
  private val vm: MuralViewModel,
  private val onDelete: (SessionRecord) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // Index must be within items, or this lookup throws.
    val rec = items[index]
    SettingsGroup {
      // Keyed on both the callback and the record, so the click lambda stays the same object
      // across recompositions and is rebuilt only when either changes.
      val select = remember(onSelect, rec) { { onSelect(rec) } }
      Column(
        Modifier.fillMaxWidth().clickable(onClick = select).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
      ) {
        Text(text = rec.title, style = MaterialTheme.typography.titleMedium)
        // Fall back to the raw language ID when the language is not registered
        val name = LanguageRegistry.get(rec.languageID)?.name ?: rec.languageID
        // The subtitle is the language name (or the raw ID), a middle dot, then startedAt run
        // through formatDate.
        Text(
          text = "$name · ${formatDate(rec.startedAt)}",
          color = MuralColors.secondary,
          style = MaterialTheme.typography.bodySmall,
        )
      }
      SettingsDivider()
      val deleteClick = remember(onDelete, rec) { { onDelete(rec) } }
      // Deletion is turned off while the view model reports a run in progress.
      SettingsRow(
        label = stringResource(R.string.common_delete),
        enabled = !vm.isRunning,
        color = MuralColors.red,
        onClick = deleteClick,
      )
    }
  }
}
