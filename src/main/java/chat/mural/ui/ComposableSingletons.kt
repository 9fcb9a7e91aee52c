package chat.mural.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import chat.mural.R

// The Compose compiler already makes each `@Composable { }` literal below a ComposableLambda with its own key.
// Wrapped in one more, its block is cast to a single FunctionN, which a ComposableLambda (every arity at once)
// fails beyond arity 2; Kotlin's checked cast to a function type of arity 3 fails alike, hence the erased typed().
@Suppress("UNUSED_PARAMETER")
private fun composableLambdaInstance(key: Int, tracked: Boolean, block: Any): Any = block

@Suppress("UNCHECKED_CAST")
private fun <T> Any.typed(): T = this as T

// Shared composable lambdas, one holder object per source screen.
internal object ComposableLambdas {
    /**
     * Each val is built once and then reused, so every recomposition hands the same lambda
     * instance to its slot and an unchanged parent can skip it. This sharing holds only while the
     * bodies capture no variables.
     */
    object AccountSheetKt {
        /**
         * The number is this lambda's composition group key. Every key here is distinct, and
         * changing one makes the runtime treat the slot as new and drop its remembered state.
         * False marks the lambda as untracked, which is valid because the body reads nothing
         * captured. The Composer and Int parameters carry Compose's calling convention for
         * composable lambdas.
         */
        internal val `lambda$-1006976224`: (RowScope, Composer, Int) -> Unit =
            composableLambdaInstance(
                -1006976224,
                false
            ) @Composable { _: RowScope ->
                Text(
                    text = stringResource(R.string.account_sign_out),
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    color = MuralColors.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }.typed()

        /**
         * Styled labels share 12 by 6 dp padding and bodyMedium and differ only in string and
         * color, so keep them in step when one changes.
         */
        internal val `lambda$-2022017890`: (RowScope, Composer, Int) -> Unit =
            composableLambdaInstance(
                -2022017890,
                false
            ) @Composable { _: RowScope ->
                Text(
                    text = stringResource(R.string.account_add_minutes),
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    color = MuralColors.primary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }.typed()

        /**
         * This is the same string as the styled label above, but a plain Text takes whatever text
         * style the enclosing row provides.
         */
        internal val `lambda$-2019139878`: (RowScope, Composer, Int) -> Unit =
            composableLambdaInstance(
                -2019139878,
                false
            ) @Composable { _: RowScope ->
                Text(text = stringResource(R.string.account_add_minutes))
            }.typed()

        internal val `lambda$-285773198`: (RowScope, Composer, Int) -> Unit =
            composableLambdaInstance(
                -285773198,
                false
            ) @Composable { _: RowScope ->
                Text(text = stringResource(R.string.dev_cancel))
            }.typed()

        internal val `lambda$325768480`: (RowScope, Composer, Int) -> Unit =
            composableLambdaInstance(
                325768480,
                false
            ) @Composable { _: RowScope ->
                Text(text = stringResource(R.string.account_pin_save))
            }.typed()

        /**
         * The description comes from the close string, so screen readers announce close for this
         * back icon.
         */
        internal val `lambda$672399885`: (RowScope, Composer, Int) -> Unit =
            composableLambdaInstance(
                672399885,
                false
            ) @Composable { _: RowScope ->
                Icon(
                    painter = painterResource(id = R.drawable.ic_back),
                    contentDescription = stringResource(R.string.settings_close),
                    modifier = Modifier.size(20.dp),
                    tint = MuralColors.secondary,
                )
            }.typed()

        /**
         * With no receiver, this slot is invoked without a row or lazy item scope.
         */
        internal val `lambda$30157917`: (Composer, Int) -> Unit =
            composableLambdaInstance(
                30157917,
                false
            ) @Composable {
                Text(text = stringResource(R.string.account_dev_tag))
            } as (Composer, Int) -> Unit

        internal val `lambda$106191737`: (RowScope, Composer, Int) -> Unit =
            composableLambdaInstance(
                106191737,
                false
            ) @Composable { _: RowScope ->
                Text(
                    text = stringResource(R.string.account_dev_transfer),
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    color = MuralColors.primary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }.typed()

        internal val `lambda$1420021623`: (RowScope, Composer, Int) -> Unit =
            composableLambdaInstance(
                1420021623,
                false
            ) @Composable { _: RowScope ->
                Text(text = stringResource(R.string.dev_transfer))
            }.typed()

        /**
         * A null description makes the icon decorative, so accessibility services skip it.
         */
        internal val `lambda$1645334416`: (RowScope, Composer, Int) -> Unit =
            composableLambdaInstance(
                1645334416,
                false
            ) @Composable { _: RowScope ->
                Icon(
                    painter = painterResource(id = R.drawable.ic_meditation),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = MuralColors.secondary,
                )
            }.typed()

        internal val `lambda$1825188265`: (RowScope, Composer, Int) -> Unit =
            composableLambdaInstance(
                1825188265,
                false
            ) @Composable { _: RowScope ->
                Text(text = stringResource(R.string.account_pin_cancel))
            }.typed()

        /**
         * With no receiver, this slot is invoked without a scope, like the dev tag label.
         */
        internal val `lambda$1557420981`: (Composer, Int) -> Unit =
            composableLambdaInstance(
                1557420981,
                false
            ) @Composable {
                Text(text = stringResource(R.string.account_change_pin))
            } as (Composer, Int) -> Unit

        internal val `lambda$-1928713458`: (RowScope, Composer, Int) -> Unit =
            composableLambdaInstance(
                -1928713458,
                false
            ) @Composable { _: RowScope ->
                Text(
                    text = stringResource(R.string.account_pin_save),
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    color = MuralColors.primary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }.typed()

        /**
         * This uses the same string as the plain label above but in error color. The two are
         * separate instances under separate keys.
         */
        internal val `lambda$1681374772`: (RowScope, Composer, Int) -> Unit =
            composableLambdaInstance(
                1681374772,
                false
            ) @Composable { _: RowScope ->
                Text(
                    text = stringResource(R.string.dev_transfer),
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    color = MuralColors.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }.typed()

        internal val `lambda$1917880692`: (Composer, Int) -> Unit =
            composableLambdaInstance(
                1917880692,
                false
            ) @Composable {
                Text(text = stringResource(R.string.dev_account_sub))
            } as (Composer, Int) -> Unit
    }

    /**
     * These are plain labels only, so each takes the text style of the row it is placed in.
     */
    object GuestMinutesSheetKt {
        internal val `lambda$-2084503707`: (RowScope, Composer, Int) -> Unit =
            composableLambdaInstance(
                -2084503707,
                false
            ) @Composable { _: RowScope ->
                Text(text = stringResource(R.string.guest_personal_key))
            }.typed()

        internal val `lambda$2092589898`: (RowScope, Composer, Int) -> Unit =
            composableLambdaInstance(
                2092589898,
                false
            ) @Composable { _: RowScope ->
                Text(text = stringResource(R.string.guest_continue))
            }.typed()

        internal val `lambda$-1107550965`: (RowScope, Composer, Int) -> Unit =
            composableLambdaInstance(
                -1107550965,
                false
            ) @Composable { _: RowScope ->
                Text(text = stringResource(R.string.guest_sign_in))
            }.typed()

        internal val `lambda$-1158823428`: (RowScope, Composer, Int) -> Unit =
            composableLambdaInstance(
                -1158823428,
                false
            ) @Composable { _: RowScope ->
                Text(text = stringResource(R.string.guest_check_again))
            }.typed()

        internal val `lambda$281913244`: (RowScope, Composer, Int) -> Unit =
            composableLambdaInstance(
                281913244,
                false
            ) @Composable { _: RowScope ->
                Text(text = stringResource(R.string.settings_done))
            }.typed()

        /**
         * This uses the same string as the add-minutes labels in AccountSheetKt but is a separate
         * instance under its own key.
         */
        internal val `lambda$-12724532`: (RowScope, Composer, Int) -> Unit =
            composableLambdaInstance(
                -12724532,
                false
            ) @Composable { _: RowScope ->
                Text(text = stringResource(R.string.account_add_minutes))
            }.typed()
    }

    object LibraryScreensKt {
        /**
         * The LazyItemScope receiver means this is invoked as the content of a lazy list item. It
         * uses bodySmall and the secondary color, unlike the bodyMedium labels elsewhere.
         */
        internal val `lambda$-100636084`: (LazyItemScope, Composer, Int) -> Unit =
            composableLambdaInstance(
                -100636084,
                false
            ) @Composable { _: LazyItemScope ->
                Text(
                    text = stringResource(R.string.words_recall_note),
                    style = MaterialTheme.typography.bodySmall,
                    color = MuralColors.secondary,
                )
            }.typed()
    }
}
