/*
 * Renders the centered label for the continue button, choosing the add-minutes text when the view
 * model reports that continuing needs minutes and the continue-conversation text otherwise; the
 * extension function wraps a private invokable class so the label runs inside the caller's row
 * scope.
 */
package chat.mural.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import chat.mural.MuralViewModel
import chat.mural.R

private class ContinueLabel(private val vm: MuralViewModel) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            stringResource(
                if (vm.continuationNeedsMinutes) {
                    R.string.talk_continue_add_minutes
                } else {
                    R.string.talk_continue_conversation_button
                },
            ),
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Builds a fresh label object on every call.
 */
@Composable
internal fun RowScope.ContinueButtonLabel(vm: MuralViewModel) = with(ContinueLabel(vm)) { invoke() }
