/*
 * Builds Row content with the text label first and an 18dp arrow icon after it, the reverse of the
 * icon-first order used by the help and type button contents.
 */
package chat.mural.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import chat.mural.R

@Composable
internal fun RowScope.TalkSendButtonContent() {
    Text(text = stringResource(R.string.talk_typed_reply_send_button))
    // This 8dp gap is wider than the 6dp gap used beside the smaller 15dp icons.
    Spacer(Modifier.width(8.dp))
    MuralIcon(
        symbol = MuralSymbol.ArrowUp,
        modifier = Modifier.size(18.dp)
    )
}
