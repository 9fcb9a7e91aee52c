/*
 * Wraps KeyOwnerGroupContent in a settings group with a localized footer and forwards every
 * constructor value to it unchanged. The mutable states are shared with whoever built this item.
 * Rows inside the group write them to ask for the key dialog, key removal or a provider switch, so
 * that holder can read the request.
 */
package chat.mural.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.res.stringResource
import chat.mural.MuralViewModel
import chat.mural.R
import chat.mural.core.ConversationProvider

internal class KeyOwnerFooterItem(
    private val vm: MuralViewModel,
    private val keyDialogUseAfterSave: MutableState<Boolean>,
    private val keyDialog: MutableState<Boolean>,
    private val uriHandler: UriHandler,
    private val deleteKey: MutableState<Boolean>,
    private val context: Context,
    private val pendingSource: MutableState<ConversationProvider?>,
    private val sourceDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The content lambda's receiver is a ColumnScope, so `this` hands that scope to the
        // content's invoke.
        SettingsGroup(
            footer = stringResource(R.string.settings_key_owner_footer),
            content = {
                KeyOwnerGroupContent(
                    vm,
                    keyDialogUseAfterSave,
                    keyDialog,
                    uriHandler,
                    deleteKey,
                    context,
                    pendingSource,
                    sourceDialog,
                )(this)
            },
        )
    }
}
