/*
 * Holds ready-made composable content blocks for the topics, current-topic and words screens. Each
 * is a property of a singleton, so every use passes the same lambda instance rather than a fresh
 * one. The receiver type of each property decides where it can go: LazyGridItemScope content goes
 * in a lazy grid item, LazyItemScope content in a lazy list item, and RowScope content in a
 * button's Row slot. Every text is looked up through stringResource at composition, so it follows
 * the current locale.
 */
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
object LibraryScreensLambdas {
    /**
     * Grid-item header of the topics screen. Because its receiver is LazyGridItemScope, it cannot
     * be handed to a lazy list item; currentTopicHeader fills that role instead.
     */
    internal val topicsHeader: @Composable LazyGridItemScope.() -> Unit = { LibraryHeader(R.string.topics_eyebrow, R.string.topics_title, R.string.topics_subtitle) }

    /**
     * This one has no receiver.
     */
    internal val topicsSearchPlaceholder: @Composable () -> Unit = { Text(stringResource(R.string.topics_search_placeholder)) }

    /**
     * This is a grid item shown when there are no topic results. It is padded 28 dp above and
     * below.
     */
    internal val topicsNoResults: @Composable LazyGridItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.topics_no_results),
            modifier = Modifier.padding(vertical = 28.dp),
            color = MuralColors.secondary,
        )
    }

    /**
     * Uses the same LibraryHeader layout as topicsHeader, but with the current-topic dialog
     * strings and a list-item receiver.
     */
    internal val currentTopicHeader: @Composable LazyItemScope.() -> Unit = { LibraryHeader(R.string.topics_current_dialog_eyebrow, R.string.topics_current_dialog_title, R.string.topics_current_dialog_subtitle) }

    internal val sourcesHeading: @Composable LazyItemScope.() -> Unit = { Text(stringResource(R.string.topics_sources_heading), style = MaterialTheme.typography.titleSmall) }

    /**
     * The RowScope receiver means this content only fits a Row-based slot.
     */
    internal val talkAboutLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.topics_talk_about_button)) }

    /**
     * A small secondary-colored note, matching recallNote in color and typography.
     */
    internal val sourcesNote: @Composable LazyItemScope.() -> Unit = { Text(stringResource(R.string.topics_sources_note), color = MuralColors.secondary, style = MaterialTheme.typography.bodySmall) }

    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.common_close))
    }

    internal val recallNote: @Composable LazyItemScope.() -> Unit = { Text(stringResource(R.string.words_recall_note), color = MuralColors.secondary, style = MaterialTheme.typography.bodySmall) }

    internal val wordsHeader: @Composable LazyItemScope.() -> Unit = { LibraryHeader(R.string.words_eyebrow, R.string.words_title, R.string.words_subtitle) }

    /**
     * Two children in one lambda: an 18 dp icon, then text with a 6 dp start gap, so the button's
     * Row lays them out side by side.
     */
    internal val openFlashcardsLabel: @Composable RowScope.() -> Unit = { MuralIcon(MuralSymbol.Flashcards, Modifier.size(18.dp)); Text(stringResource(R.string.flashcards_open), Modifier.padding(start = 6.dp)) }

    /**
     * Label for the words screen's done button. It uses the default text color.
     */
    internal val wordsDoneLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.words_done_button))
    }
}
