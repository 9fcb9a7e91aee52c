package chat.mural.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import chat.mural.core.LanguageModule
import kotlin.comparisons.minOf

@Composable
private fun BoxWithConstraintsScope.OnboardingContent(
    current: Int,
    greeting: String,
    language: MutableState<String>,
    activeLanguage: LanguageModule,
    meaningLanguage: MutableState<String>,
) {
    // Short screens get a tighter layout and an orb scaled to the available height.
    val compact = maxHeight < 620.dp
    // Step 0 gets the larger orb. On compact screens the size is capped by height: at a maxHeight
    // of 500dp, step 0 gets min(112, 100) = 100dp and later steps get min(64, 70) = 64dp.
    val orbSize = when {
        !compact && current == 0 -> 142.dp
        !compact -> 104.dp
        current == 0 -> minOf(112.dp, maxHeight * .20f)
        else -> minOf(64.dp, maxHeight * .14f)
    }
    // The vertical scroll keeps everything reachable when the content is still taller than
    // maxHeight after compact sizing.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 28.dp, vertical = if (compact) 12.dp else 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(if (compact || current != 0) 4.dp else 20.dp))
        MuralOrb(modifier = Modifier.size(orbSize))
        // Keyed on the greeting text, so a new string fades in over 600 ms while the old one fades
        // out over 350 ms. The minimum height keeps shorter greetings from pulling the content
        // below upward.
        AnimatedContent(
            greeting,
            Modifier.heightIn(
                min = when {
                    compact && current == 0 -> 64.dp
                    compact -> 48.dp
                    current == 0 -> 82.dp
                    else -> 70.dp
                },
            ),
            transitionSpec = { fadeIn(tween(600)) togetherWith fadeOut(tween(350)) },
            label = "hello",
        ) { hello ->
            Text(
                hello,
                Modifier.testTag("onboarding-greeting"),
                style = if (compact) {
                    if (current == 0) MaterialTheme.typography.displayMedium else MaterialTheme.typography.displaySmall
                } else {
                    if (current == 0) MaterialTheme.typography.displayLarge else MaterialTheme.typography.displayMedium
                },
                textAlign = TextAlign.Center,
            )
        }
        Spacer(Modifier.height(if (compact) 12.dp else 30.dp))
        // Step 0 shows the language step and any other value shows the meaning step. Both write
        // the selection straight back into the caller's state.
        if (current == 0) {
            LanguageStep(language.value, compact, { language.value = it })
        } else {
            MeaningStep(activeLanguage, meaningLanguage.value, compact) { meaningLanguage.value = it }
        }
        Spacer(Modifier.height(if (compact) 8.dp else 16.dp))
    }
}
