/*
 * Runs a two-step first-run flow: step 0 picks a learning language from LanguageRegistry, and step
 * 1 picks a meaning language from MeaningLanguages. OnboardingScreen owns the saveable step index
 * and both selections, and derives from them the greeting and whether Continue is enabled.
 * OnboardingContent lays out the orb, the animated greeting and the current step's choice list,
 * and the choice lists write taps straight back into the screen's MutableState holders. Back, from
 * the system or the button, only moves step 1 to step 0, and onDone is reached only from step 1's
 * Continue.
 */
package chat.mural.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import chat.mural.R
import chat.mural.core.LanguageModule
import chat.mural.core.LanguageRegistry
import chat.mural.core.MeaningLanguages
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
    // Non-compact sizes are fixed, while compact ones are capped by a share of the height. For a
    // 500dp-tall box, step 0 gets min(112, 100) = 100dp and step 1 gets min(64, 70) = 64dp.
    val orbSize = when {
        !compact && current == 0 -> 142.dp
        !compact -> 104.dp
        current == 0 -> minOf(112.dp, maxHeight * .20f)
        else -> minOf(64.dp, maxHeight * .14f)
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 28.dp, vertical = if (compact) 12.dp else 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(if (compact || current != 0) 4.dp else 20.dp))
        MuralOrb(modifier = Modifier.size(orbSize))
        // Keyed on the greeting text, so picking another language or switching steps cross-fades
        // the old greeting out over 350ms and the new one in over 600ms. The min height puts a
        // floor under this area's height.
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
        // The lambdas write into state owned by OnboardingScreen, so a tap recomposes the screen
        // with a new greeting and a new Continue state.
        if (current == 0) {
            LanguageStep(language.value, compact, { language.value = it })
        } else {
            MeaningStep(activeLanguage, meaningLanguage.value, compact) { meaningLanguage.value = it }
        }
        Spacer(Modifier.height(if (compact) 8.dp else 16.dp))
    }
}

/** First run: pick the learning language, then the meaning language; `onDone` gets both. */
@Composable
fun OnboardingScreen(
    initialLearningLanguageID: String,
    initialMeaningLanguageID: String,
    onDone: (String, String) -> Unit,
) {
    // All three values are rememberSaveable, so they survive configuration changes. The initial
    // IDs seed the selections only when there is no saved value.
    var current by rememberSaveable { mutableIntStateOf(0) }
    val language = rememberSaveable { mutableStateOf(initialLearningLanguageID) }
    val meaningLanguage = rememberSaveable { mutableStateOf(initialMeaningLanguageID) }
    // An unknown learning ID falls back to the first registered module. That needs at least one
    // module, since first() throws on an empty list.
    val activeLanguage = LanguageRegistry.get(language.value) ?: LanguageRegistry.all.first()
    // On step 1 the stored meaning must still be among the filtered choices. If going back and
    // picking a new learning language removes the stored meaning from the list, Continue stays
    // disabled until another one is picked.
    val chosen = if (current == 0) LanguageRegistry.get(language.value) != null else meaningLanguage.value in meaningChoices(activeLanguage)
    // Enabled only on step 1, so on step 0 the back press goes to the default handling.
    BackHandler(enabled = current > 0) { current = 0 }
    Column(Modifier.fillMaxSize().background(MuralColors.cream).testTag("onboarding")) {
        BoxWithConstraints(Modifier.weight(1f)) {
            // On step 0 the greeting comes from the learning-language module, and on step 1 from
            // the chosen meaning language.
            OnboardingContent(
                current,
                if (current == 0) activeLanguage.greeting else MeaningLanguages.greeting(meaningLanguage.value),
                language,
                activeLanguage,
                meaningLanguage,
            )
        }
        Column(
            Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 28.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The pace note text follows the step, using a separate string resource for each.
            Text(
                stringResource(if (current == 0) R.string.onboarding_pace_note_step0 else R.string.onboarding_pace_note_step1),
                color = MuralColors.secondary,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
            )
            Button(
                onClick = { if (current == 0) current = 1 else onDone(language.value, meaningLanguage.value) },
                enabled = chosen,
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("onboarding-continue"),
            ) {
                Text(stringResource(if (chosen) R.string.onboarding_continue_button else R.string.onboarding_choose_continue_button))
            }
            if (current > 0) MuralTextButton({ current = 0 }) { Text(stringResource(R.string.onboarding_back)) }
        }
    }
}

@Composable
private fun LanguageStep(selected: String, compact: Boolean, onSelect: (String) -> Unit) {
    OnboardingStep(R.string.onboarding_language_title, R.string.onboarding_subtitle_language, compact) {
        // Each module appears as "endonym · name" with its variant as the detail line. The module
        // ID is what gets stored, and it also builds the test tag.
        LanguageRegistry.all.forEach { module ->
            OnboardingChoice("${module.endonym} · ${module.name}", module.variant, module.id == selected, "language-${module.id}") { onSelect(module.id) }
        }
    }
}

/** Meanings in the language being learned would not help, so it is not offered. */
private fun meaningChoices(activeLanguage: LanguageModule): List<String> =
    MeaningLanguages.all.filterNot { activeLanguage.name.contains(it.substringBefore(" (")) }

@Composable
private fun MeaningStep(activeLanguage: LanguageModule, selected: String, compact: Boolean, onSelect: (String) -> Unit) {
    OnboardingStep(R.string.onboarding_meaning_title, R.string.onboarding_meaning_subtitle, compact) {
        meaningChoices(activeLanguage).forEach { name ->
            OnboardingChoice(name, null, name == selected, "meaning-$name") { onSelect(name) }
        }
    }
}

/**
 * Title and subtitle are string resource IDs, and choices is drawn below them. Spacing tightens
 * from 10dp to 6dp when compact.
 */
@Composable
private fun OnboardingStep(title: Int, subtitle: Int, compact: Boolean, choices: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 10.dp)) {
        Text(stringResource(title), Modifier.fillMaxWidth(), style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
        Text(stringResource(subtitle), Modifier.fillMaxWidth(), color = MuralColors.secondary, textAlign = TextAlign.Center)
        choices()
    }
}

@Composable
private fun OnboardingChoice(label: String, detail: String?, selected: Boolean, tag: String, onClick: () -> Unit) {
    // The whole rounded row is the click target. Selection is shown three ways at once: the butter
    // background, the SemiBold label and the check icon.
    Surface(
        Modifier.fillMaxWidth().clickable(onClick = onClick).testTag(tag),
        shape = RoundedCornerShape(18.dp),
        color = if (selected) MuralColors.butter else MuralColors.surface,
    ) {
        Row(Modifier.padding(horizontal = 18.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(label, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
                // The detail line is drawn only when it is non-null. LanguageStep passes the
                // variant, and MeaningStep always passes null.
                detail?.let { Text(it, color = MuralColors.secondary, style = MaterialTheme.typography.bodySmall) }
            }
            if (selected) MuralIcon(MuralSymbol.Check, Modifier.size(17.dp))
        }
    }
}
