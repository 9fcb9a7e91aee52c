package chat.mural.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import chat.mural.R

// Static content lambdas of the library screens (LibraryScreens.kt), created once.
object ComposableSingletonsLibraryScreens {
    internal val lambda_1334580272: @Composable LazyGridItemScope.() -> Unit = { LibraryHeader(R.string.topics_eyebrow, R.string.topics_title, R.string.topics_subtitle) }

    /**
     * This one has no receiver.
     */
    internal val lambda_907230924: @Composable () -> Unit = { Text(stringResource(R.string.topics_search_placeholder)) }

    /**
     * This is a grid item shown when there are no topic results. It is padded 28 dp above and
     * below.
     */
    internal val lambda338336300: @Composable LazyGridItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.topics_no_results),
            modifier = Modifier.padding(vertical = 28.dp),
            color = MuralColors.secondary,
        )
    }

    internal val lambda_529999881: @Composable LazyItemScope.() -> Unit = { LibraryHeader(R.string.topics_current_dialog_eyebrow, R.string.topics_current_dialog_title, R.string.topics_current_dialog_subtitle) }

    internal val lambda_1667296136: @Composable LazyItemScope.() -> Unit = { Text(stringResource(R.string.topics_sources_heading), style = MaterialTheme.typography.titleSmall) }

    /**
     * The RowScope receiver means this content only fits a Row-based slot.
     */
    internal val lambda1068521796: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.topics_talk_about_button)) }

    internal val lambda_214380706: @Composable LazyItemScope.() -> Unit = { Text(stringResource(R.string.topics_sources_note), color = MuralColors.secondary, style = MaterialTheme.typography.bodySmall) }

    internal val lambda1966730783: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.common_close))
    }

    internal val lambda_100636084: @Composable LazyItemScope.() -> Unit = { Text(stringResource(R.string.words_recall_note), color = MuralColors.secondary, style = MaterialTheme.typography.bodySmall) }

    internal val lambda_2039175381: @Composable LazyItemScope.() -> Unit = { LibraryHeader(R.string.words_eyebrow, R.string.words_title, R.string.words_subtitle) }

    internal val lambda15833858: @Composable RowScope.() -> Unit = { MuralIcon(MuralSymbol.Flashcards, Modifier.size(18.dp)); Text(stringResource(R.string.flashcards_open), Modifier.padding(start = 6.dp)) }

    /**
     * Label for the words screen's done button. It uses the default text color.
     */
    internal val lambda290621177: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.words_done_button))
    }
}
