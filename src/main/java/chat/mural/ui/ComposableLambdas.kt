package chat.mural.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import chat.mural.R

// Shared composable lambdas, one holder object per source screen.
internal object ComposableLambdas {
    /**
     * Each val is built once and then reused, so every recomposition hands the same lambda
     * instance to its slot and an unchanged parent can skip it. This sharing holds only while the
     * bodies capture no variables.
     */
    object AccountSheet {
        internal val signOutAction: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.account_sign_out),
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                color = MuralColors.error,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        /**
         * Styled labels share 12 by 6 dp padding and bodyMedium and differ only in string and
         * color, so keep them in step when one changes.
         */
        internal val addMinutesAction: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.account_add_minutes),
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                color = MuralColors.primary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        /**
         * This is the same string as the styled label above, but a plain Text takes whatever text
         * style the enclosing row provides.
         */
        internal val addMinutesLabel: @Composable RowScope.() -> Unit = {
            Text(text = stringResource(R.string.account_add_minutes))
        }

        internal val devCancelLabel: @Composable RowScope.() -> Unit = {
            Text(text = stringResource(R.string.dev_cancel))
        }

        internal val pinSaveLabel: @Composable RowScope.() -> Unit = {
            Text(text = stringResource(R.string.account_pin_save))
        }

        /**
         * The description comes from the close string, so screen readers announce close for this
         * back icon.
         */
        internal val closeIcon: @Composable RowScope.() -> Unit = {
            Icon(
                painter = painterResource(id = R.drawable.ic_back),
                contentDescription = stringResource(R.string.settings_close),
                modifier = Modifier.size(20.dp),
                tint = MuralColors.secondary,
            )
        }

        /**
         * With no receiver, this slot is invoked without a row or lazy item scope.
         */
        internal val devTagLabel: @Composable () -> Unit = {
            Text(text = stringResource(R.string.account_dev_tag))
        }

        internal val devTransferAction: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.account_dev_transfer),
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                color = MuralColors.primary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        internal val transferLabel: @Composable RowScope.() -> Unit = {
            Text(text = stringResource(R.string.dev_transfer))
        }

        /**
         * A null description makes the icon decorative, so accessibility services skip it.
         */
        internal val meditationIcon: @Composable RowScope.() -> Unit = {
            Icon(
                painter = painterResource(id = R.drawable.ic_meditation),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MuralColors.secondary,
            )
        }

        internal val pinCancelLabel: @Composable RowScope.() -> Unit = {
            Text(text = stringResource(R.string.account_pin_cancel))
        }

        /**
         * With no receiver, this slot is invoked without a scope, like the dev tag label.
         */
        internal val changePinLabel: @Composable () -> Unit = {
            Text(text = stringResource(R.string.account_change_pin))
        }

        internal val pinSaveAction: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.account_pin_save),
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                color = MuralColors.primary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        /**
         * This uses the same string as the plain label above but in error color. The two are
         * separate instances.
         */
        internal val transferAction: @Composable RowScope.() -> Unit = {
            Text(
                text = stringResource(R.string.dev_transfer),
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                color = MuralColors.error,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        internal val devAccountSubLabel: @Composable () -> Unit = {
            Text(text = stringResource(R.string.dev_account_sub))
        }
    }

    /**
     * These are plain labels only, so each takes the text style of the row it is placed in.
     */
    object GuestMinutesSheet {
        internal val personalKeyLabel: @Composable RowScope.() -> Unit = {
            Text(text = stringResource(R.string.guest_personal_key))
        }

        internal val continueLabel: @Composable RowScope.() -> Unit = {
            Text(text = stringResource(R.string.guest_continue))
        }

        internal val signInLabel: @Composable RowScope.() -> Unit = {
            Text(text = stringResource(R.string.guest_sign_in))
        }

        internal val checkAgainLabel: @Composable RowScope.() -> Unit = {
            Text(text = stringResource(R.string.guest_check_again))
        }

        internal val doneLabel: @Composable RowScope.() -> Unit = {
            Text(text = stringResource(R.string.settings_done))
        }

        /**
         * This uses the same string as the add-minutes labels in AccountSheet but is a separate
         * instance.
         */
        internal val addMinutesLabel: @Composable RowScope.() -> Unit = {
            Text(text = stringResource(R.string.account_add_minutes))
        }
    }

    object LibraryScreens {
        /**
         * The LazyItemScope receiver means this is invoked as the content of a lazy list item. It
         * uses bodySmall and the secondary color, unlike the bodyMedium labels elsewhere.
         */
        internal val recallNote: @Composable LazyItemScope.() -> Unit = {
            Text(
                text = stringResource(R.string.words_recall_note),
                style = MaterialTheme.typography.bodySmall,
                color = MuralColors.secondary,
            )
        }
    }
}
