/*
 * Provides the app's shared building blocks: a text button and an outlined text field with fixed
 * styling, a round icon button, a decorative gradient orb, the floating tab bar and the top bar.
 * None of them holds state of its own. Selection, values and visibility come in as parameters and
 * leave through callbacks, except that the top bar writes directly into the MutableState it is
 * given. The top bar is built on SoftRoundButton, and MuralTextButton's RowScope content slot is
 * the shape the label lambdas elsewhere are written for.
 */
package chat.mural.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import chat.mural.R

@Composable
fun MuralTextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // Only the content color is overridden, to ink; the disabled colors keep the Material
    // defaults.
    TextButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colors = ButtonDefaults.textButtonColors(contentColor = MuralColors.ink),
        content = content,
    )
}

/**
 * The default modifier already fills the width, so a caller that passes its own modifier loses
 * that unless it adds fillMaxWidth again. The default maxLines of Int.MAX_VALUE lets the field
 * grow without limit.
 */
@Composable
fun MuralTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier.fillMaxWidth(),
    placeholder: @Composable (() -> Unit)? = null,
    minLines: Int = 1,
    maxLines: Int = Int.MAX_VALUE,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        placeholder = placeholder,
        minLines = minLines,
        maxLines = maxLines,
        shape = RoundedCornerShape(18.dp),
    )
}

/** A round, softly tinted icon button; `active` draws the symbol filled. */
@Composable
fun SoftRoundButton(
    symbol: MuralSymbol,
    contentDescription: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 56.dp,
    containerColor: Color = Color.White.copy(alpha = 0.72f),
    enabled: Boolean = true,
    active: Boolean = false,
) {
    // The Surface takes both the click and the enabled flag, so a disabled button ignores taps
    // while its icon is dimmed.
    Surface(
        onClick = onClick,
        modifier = modifier.size(size),
        enabled = enabled,
        shape = CircleShape,
        color = containerColor,
    ) {
        Box(contentAlignment = Alignment.Center) {
            // The icon is 42 percent of the button size: 23.52 dp at the default 56 dp, and 18.48
            // dp at the top bar's 44 dp. The ink color drops to 45 percent alpha when disabled.
            MuralIcon(
                symbol,
                Modifier.size(size * 0.42f),
                color = MuralColors.ink.copy(alpha = if (enabled) 1f else 0.45f),
                contentDescription = contentDescription,
                filled = active,
            )
        }
    }
}

/** The decorative warm orb of the onboarding screens. */
@Composable
fun MuralOrb(modifier: Modifier = Modifier) {
    // The Box has no content, so its size comes entirely from the caller's modifier. The gradient
    // runs from butter at the center, through orange at 85 percent alpha, to peach at the edge.
    Box(
        modifier
            .clip(CircleShape)
            .background(Brush.radialGradient(listOf(MuralColors.butter, MuralColors.orange.copy(alpha = 0.85f), MuralColors.peach))),
    )
}

/** The floating pill with the Talk, Topics and Words tabs; the selected tab is drawn filled. */
@Composable
fun FloatingNavigation(selected: Int, onSelect: (Int) -> Unit) {
    // List order defines the indices used by selected and onSelect: 0 is Talk, 1 is Topics, 2 is
    // Words. A selected value outside 0 to 2 highlights no tab.
    val tabs = listOf(
        Triple(MuralSymbol.Captions, R.string.talk_tab_title, "tab-talk"),
        Triple(MuralSymbol.Themes, R.string.topics_tab_title, "tab-topics"),
        Triple(MuralSymbol.Words, R.string.words_tab_title, "tab-words"),
    )
    Surface(
        modifier = Modifier.navigationBarsPadding().padding(bottom = 14.dp),
        shape = RoundedCornerShape(32.dp),
        color = MuralColors.surfaceBright,
        shadowElevation = 8.dp,
    ) {
        Row(Modifier.padding(6.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            tabs.forEachIndexed { index, (symbol, label, tag) ->
                val isSelected = index == selected
                // Clip comes before background and selectable so that both the highlight and the
                // touch feedback are rounded. Selectable comes before padding so the padded area
                // is also tappable. Role.Tab tells accessibility services these are tabs.
                Column(
                    Modifier
                        .clip(RoundedCornerShape(26.dp))
                        .background(if (isSelected) MuralColors.butter else Color.Transparent)
                        .selectable(isSelected, role = Role.Tab) { onSelect(index) }
                        .padding(horizontal = 18.dp, vertical = 7.dp)
                        .testTag(tag),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    MuralIcon(symbol, Modifier.size(22.dp), filled = isSelected)
                    Text(stringResource(label), style = MaterialTheme.typography.labelSmall, color = MuralColors.ink)
                }
            }
        }
    }
}

/**
 * Tapping settings only sets showSettings to true; closing settings is left to whatever reads that
 * state.
 */
@Composable
fun MuralAppTopBar(showSettings: MutableState<Boolean>) {
    Row(
        Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 20.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Mural", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        SoftRoundButton(
            MuralSymbol.Settings,
            stringResource(R.string.settings_tab_title),
            { showSettings.value = true },
            Modifier.testTag("open-settings"),
            size = 44.dp,
        )
    }
}
