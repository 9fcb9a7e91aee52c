/*
 * Renders the backup section of a settings list as a group with a localized footer. The view
 * model, the export and import callbacks and the history and deleteAll flags pass unchanged to
 * BackupGroupContent, which draws the group's rows in the group's column scope.
 */
package chat.mural.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import chat.mural.MuralViewModel
import chat.mural.R

internal class BackupFooterItem(
    private val vm: MuralViewModel,
    private val onExport: () -> Unit,
    private val onImport: () -> Unit,
    private val history: MutableState<Boolean>,
    private val deleteAll: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        SettingsGroup(
            footer = stringResource(R.string.settings_backup_footer),
            content = {
                BackupGroupContent(
                    vm,
                    onExport,
                    onImport,
                    history,
                    deleteAll,
                )(this)
            },
        )
    }
}
