package chat.mural.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import chat.mural.R

// Lambdas created through composableLambdaInstance keep their bodies in the lambda classes of this package.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$LibraryScreensKt` {
    /**
     * The first argument is the group key and equals the number in the name. Keep it distinct from
     * the other keys here. false makes the instance untracked, so it records no calling scopes.
     * The cast is unchecked, so the body class must take exactly these parameters or the call
     * fails at run time.
     */
    internal val `lambda$_1334580272`: Function3<LazyGridItemScope, Composer, Int, Unit> = composableLambdaInstance(
        -1334580272,
        false,
        `ComposableSingletons$LibraryScreensKt$2`.INSTANCE,
    ) as Function3<LazyGridItemScope, Composer, Int, Unit>

    /**
     * This one has no receiver. It takes only the Composer and the Int change flags.
     */
    internal val `lambda$_907230924`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -907230924,
        false,
        `ComposableSingletons$LibraryScreensKt$7`.INSTANCE,
    ) as Function2<Composer, Int, Unit>

    /**
     * This is a grid item shown when there are no topic results. It is padded 28 dp above and
     * below.
     */
    internal val `lambda$338336300`: @Composable LazyGridItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.topics_no_results),
            modifier = Modifier.padding(vertical = 28.dp),
            color = MuralColors.secondary,
        )
    }

    internal val `lambda$_529999881`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        -529999881,
        false,
        `ComposableSingletons$LibraryScreensKt$6`.INSTANCE,
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    internal val `lambda$_1667296136`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        -1667296136,
        false,
        `ComposableSingletons$LibraryScreensKt$3`.INSTANCE,
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * The RowScope receiver means this content only fits a Row-based slot.
     */
    internal val `lambda$1068521796`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1068521796,
        false,
        `ComposableSingletons$LibraryScreensKt$lambda$1068521796$1`.INSTANCE,
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$_214380706`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        -214380706,
        false,
        `ComposableSingletons$LibraryScreensKt$5`.INSTANCE,
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * This is a plain value with no composableLambdaInstance wrapper, so no group key is attached.
     */
    internal val `lambda$1966730783`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.common_close))
    }

    internal val `lambda$_100636084`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        -100636084,
        false,
        `ComposableSingletons$LibraryScreensKt$1`.INSTANCE,
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    internal val `lambda$_2039175381`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        -2039175381,
        false,
        `ComposableSingletons$LibraryScreensKt$4`.INSTANCE,
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    internal val `lambda$15833858`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        15833858,
        false,
        `ComposableSingletons$LibraryScreensKt$lambda$15833858$1`.INSTANCE,
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Label for the words screen's done button. It uses the default text color.
     */
    internal val `lambda$290621177`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.words_done_button))
    }
}
