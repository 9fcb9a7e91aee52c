/*
 * Renders the body of a sheet where the user types a reply: a title row with a close button, a
 * subtitle naming languageName, a multi-line input, an optional error line and a full-width send
 * button. The text and the one-time focus flag live in caller-owned MutableState holders, so they
 * survive recomposition and are read again when the button is pressed. The caller invokes an
 * instance with its ColumnScope. Results leave only through callbacks: onTyping after each edit,
 * onSend with the trimmed text, and onDismiss from the close button.
 */
package chat.mural.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import chat.mural.R

/**
 * A null error hides the error line, working set to true disables sending, and sendIntoView is
 * attached to the send button so the caller can scroll it into sight.
 */
internal class TypedReplySheetContent(
    private val languageName: String,
    private val focus: FocusRequester,
    private val text: MutableState<String>,
    private val onTyping: () -> Unit,
    private val error: String?,
    private val working: Boolean,
    private val sendIntoView: BringIntoViewRequester,
    private val onSend: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val requestedFocus: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        with (scope) {
            // imePadding comes before verticalScroll, so the scrollable area shrinks above the
            // keyboard. The padding comes after it, so the padding scrolls with the content.
            Column(
                modifier = Modifier.fillMaxWidth().imePadding().verticalScroll(rememberScrollState()).padding(horizontal = 26.dp)
                    .padding(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weight gives the title all spare width, which pushes the close button to
                    // the row's end.
                    Text(
                        text = stringResource(R.string.talk_typed_reply_title),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.headlineMedium,
                    )
                    SoftRoundButton(
                        symbol = MuralSymbol.Close,
                        contentDescription = stringResource(R.string.common_close),
                        onClick = onDismiss,
                        size = 40.dp,
                    )
                }
                Text(
                    text = stringResource(R.string.talk_typed_reply_subtitle, languageName),
                    color = MuralColors.secondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The field shows text.value, so each edit writes the state first and then calls
                // onTyping. Pasting 2500 characters keeps the first 2000.
                MuralTextField(
                    value = text.value,
                    onValueChange = { value ->
                        // Typed input is capped at 2000 characters.
                        text.value = value.take(2000);
                        onTyping()
                    },
                    modifier = Modifier.fillMaxWidth().testTag("typed-reply-input").focusRequester(focus).onGloballyPositioned {
                        // Request focus only once, after the field is first laid out.
                        if (!requestedFocus.value) {
                            // The flag is set before focus is requested, so later layout passes do
                            // not pull focus back, such as when the field grows from 3 toward 6
                            // lines.
                            requestedFocus.value = true;
                            focus.requestFocus()
                        }
                    },
                    placeholder = {
                        Text(text = stringResource(R.string.talk_typed_reply_placeholder))
                    },
                    minLines = 3,
                    maxLines = 6,
                )
                // The text is shown exactly as given, with no formatting added here.
                error?.let {
                    Text(
                        text = it,
                        modifier = Modifier.testTag("typed-reply-error"),
                        color = MuralColors.secondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Blank means empty or whitespace only. For example, "   " disables the button,
                // and "hi" still disables it while working is true.
                val canSend = !text.value.isBlank() && !working
                // onSend gets the trimmed text, so "  hello " is sent as "hello". The field is not
                // cleared here, so clearing text is left to the caller.
                Button(
                    onClick = {
                        onSend(text.value.trim())
                    },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)
                        .bringIntoViewRequester(sendIntoView)
                        .testTag("typed-reply-send"),
                    enabled = canSend,
                    shape = CircleShape,
                    content = {
                        Text(text = stringResource(R.string.talk_typed_reply_send))
                    },
                )
            }
        }
    }

}
