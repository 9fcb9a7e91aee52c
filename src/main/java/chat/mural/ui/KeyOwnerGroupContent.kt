/*
 * Draws the personal API key rows inside a settings column: key status, save or replace, a link to
 * the key page, removal, any provider issue, a usage link and, for the personal-key provider,
 * locally recorded usage. Clicks change no key or provider directly. They only open links or write
 * shared states such as keyDialog, deleteKey, pendingSource and sourceDialog. Which rows appear
 * depends on hasKey, isRunning, providerIssue and conversationProvider as read from the view model
 * when this composes.
 */
package chat.mural.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import chat.mural.MuralViewModel
import chat.mural.R
import chat.mural.core.ConversationProvider
import chat.mural.core.UsageSummary

internal class KeyOwnerGroupContent(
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
    operator fun invoke(columnScope: ColumnScope) {
                        with(columnScope) {
                            // Status row whose value text reads as saved when a key exists and as
                            // required otherwise.
                            SettingsRow(
                                stringResource(R.string.settings_openai_key),
                                stringResource(if (vm.hasKey) R.string.settings_key_saved_short else R.string.settings_key_required),
                            )
                            SettingsDivider()
                            // This row is disabled while vm.isRunning. Before opening the dialog
                            // it records whether the saved key should be used right away. That is
                            // true only when the personal-key provider is already selected and no
                            // key is stored yet. Replacing an existing key sets it to false.
                            SettingsRow(
                                label = stringResource(if (vm.hasKey) R.string.settings_replace_key else R.string.settings_save_key),
                                enabled = !vm.isRunning,
                                actionRow = true,
                                onClick = {
                                    keyDialogUseAfterSave.value =
                                        vm.conversationProvider == ConversationProvider.PERSONAL_KEY && !vm.hasKey
                                    keyDialog.value = true
                                },
                            )
                            SettingsDivider()
                            SettingsRow(
                                stringResource(R.string.settings_open_api_keys),
                                onClick = { uriHandler.openUrl("https://platform.openai.com/api-keys") },
                            )
                            // Removal appears only when a key exists and is also disabled while
                            // running. The click only raises the deleteKey confirmation flag.
                            if (vm.hasKey) {
                                SettingsDivider()
                                SettingsRow(
                                    label = stringResource(R.string.settings_remove_key),
                                    enabled = !vm.isRunning,
                                    color = MuralColors.red,
                                    onClick = { deleteKey.value = true },
                                )
                            }
                            // This appears only when the view model reports an issue, and
                            // issueLabel builds its text from the Android context.
                            vm.providerIssue?.let { issue ->
                                SettingsDivider()
                                Text(
                                    text = issueLabel(issue, context),
                                    modifier = Modifier
                                        .padding(16.dp)
                                        .testTag("settings-provider-issue"),
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                                // On the personal-key provider this offers hosted minutes instead.
                                // It stages HOSTED_MINUTES in pendingSource and opens the source
                                // dialog without switching yet.
                                if (vm.conversationProvider == ConversationProvider.PERSONAL_KEY) {
                                    SettingsRow(
                                        stringResource(R.string.settings_switch_hosted_title),
                                        onClick = {
                                            pendingSource.value = ConversationProvider.HOSTED_MINUTES
                                            sourceDialog.value = true
                                        },
                                    )
                                }
                            }
                            SettingsDivider()
                            SettingsRow(
                                stringResource(R.string.settings_usage_billing_link),
                                onClick = { uriHandler.openUrl("https://platform.openai.com/usage") },
                            )
                            // UsageSummary.of aggregates the archived sessions each time this
                            // composes. voiceTime is already text, while searchCalls is converted
                            // with toString.
                            if (vm.conversationProvider == ConversationProvider.PERSONAL_KEY) {
                                val summary = UsageSummary.of(vm.archive.sessions)
                                SettingsDivider()
                                SettingsRow(stringResource(R.string.settings_voice_time_label), summary.voiceTime)
                                SettingsDivider()
                                SettingsRow(stringResource(R.string.settings_search_calls_label), summary.searchCalls.toString())
                                Text(
                                    stringResource(R.string.settings_recorded_here),
                                    Modifier.padding(16.dp),
                                    color = MuralColors.secondary,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
    }
}
