/*
 * Renders a report button's label from the delivery state, showing retry wording after a failed
 * delivery and send wording otherwise.
 */
package chat.mural.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import chat.mural.core.ReportDelivery

internal class ReportSendLabel(
    private val delivery: ReportDelivery,
    private val copy: ReportCopy,
) {
    @Composable
    fun RowScope.Content() {
        // Only FAILED shows the retry text; every other delivery value shows the send text.
        Text(if (delivery == ReportDelivery.FAILED) copy.retry else copy.send)
    }
}
