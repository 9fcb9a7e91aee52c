/*
 * Supplies one localized text as Row content. The RowScope receiver means it can only be called
 * inside a Row.
 */
package chat.mural.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import chat.mural.R

@Composable
internal fun RowScope.TalkReviewIssueContent() {
    Text(text = stringResource(R.string.talk_review_openai_issue))
}
