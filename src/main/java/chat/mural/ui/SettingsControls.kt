package chat.mural.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import chat.mural.R

/** A rounded card of settings rows, with an optional note under it. */
@Composable
fun SettingsGroup(footer: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = MuralColors.surfaceBright) {
            Column(content = content)
        }
        footer?.let {
            Text(it, Modifier.padding(horizontal = 16.dp), color = MuralColors.secondary, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * One row: a label with an optional value. A clickable row that is not an action row leads on, so
 * it shows a chevron; an action row shows its label in the accent colour.
 */
@Composable
fun SettingsRow(
    label: String,
    value: String? = null,
    enabled: Boolean = true,
    actionRow: Boolean = false,
    color: Color = if (actionRow) MuralColors.primary else MuralColors.ink,
    onClick: (() -> Unit)? = null,
) {
    val alpha = if (enabled) 1f else 0.45f
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(enabled = enabled, onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), color = color.copy(alpha = alpha), style = MaterialTheme.typography.bodyLarge)
        value?.let { Text(it, color = MuralColors.secondary, style = MaterialTheme.typography.bodyMedium) }
        if (onClick != null && !actionRow) {
            MuralIcon(MuralSymbol.ChevronRight, Modifier.size(16.dp), color = MuralColors.secondary.copy(alpha = alpha))
        }
    }
}

@Composable
fun SettingsDivider() {
    HorizontalDivider(Modifier.padding(start = 16.dp), thickness = 0.5.dp, color = MuralColors.ink.copy(alpha = 0.1f))
}

/** The sheet title with its done or back action at the end. */
@Composable
fun SettingsSheetHeader(title: String, onClose: () -> Unit, actionLabel: Int = R.string.settings_done) {
    Row(
        Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 4.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f).semantics { heading() }, style = MaterialTheme.typography.titleLarge)
        MuralTextButton(onClose) { SettingsSheetHeaderAction(actionLabel) }
    }
}
