package chat.mural.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import chat.mural.AccountViewModel
import chat.mural.MuralViewModel
import chat.mural.core.CloudAction

/** The shell body: selected page + floating navigation. */
internal class MuralAppContent(
    private val tab: MutableIntState,
    private val vm: MuralViewModel,
    private val focusAdvanced: MutableState<Boolean>,
    private val showSettings: MutableState<Boolean>,
    private val account: AccountViewModel?,
    private val showAccount: MutableState<Boolean>,
    private val microphoneMessage: String?,
    private val onRequestMicrophone: () -> Unit,
    private val showConsent: MutableState<Boolean>,
    private val onOpenAppSettings: () -> Unit,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Only tab 0 reserves 90dp plus the navigation-bar inset at the bottom, so its content
            // ends above the floating bar. Tabs 1 and 2 get no such padding and run under the fade
            // and the bar.
            Column(
                modifier = Modifier.fillMaxSize()
                    .then(if (tab.intValue == 0) Modifier.padding(bottom = 90.dp + WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()) else Modifier),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A tab value outside 0..2 leaves the page empty while the navigation still shows.
                when (tab.intValue) {
                    // Every cloud action goes through withConsent with the shared showConsent
                    // state instead of running directly. The microphone request is passed along
                    // even for typed, lookup and help actions.
                    0 ->
                        TalkScreen(
                            vm = vm,
                            onOpenSettings = {
                                focusAdvanced.value = true
                                showSettings.value = true
                            },
                            onOpenAccount = { account?.refresh(); showAccount.value = true },
                            microphoneMessage = microphoneMessage,
                            onRequestMicrophone = { withConsent(vm, onRequestMicrophone, showConsent, CloudAction.StartVoice) },
                            onOpenMicrophoneSettings = onOpenAppSettings,
                            onToText = { sig -> withConsent(vm, onRequestMicrophone, showConsent, CloudAction.SendTyped(sig)) },
                            onLookup = { q, ctx -> withConsent(vm, onRequestMicrophone, showConsent, CloudAction.Lookup(q, ctx)) },
                            onHelp = { withConsent(vm, onRequestMicrophone, showConsent, CloudAction.Help) },
                        )
                    // onTalk writes the shared tab state, so the page and the bar's selection
                    // switch together.
                    1 ->
                        TopicsScreen(
                            vm = vm,
                            onTalk = { tab.intValue = 0 },
                            onTrySay = { phrase ->
                                withConsent(vm, onRequestMicrophone, showConsent, CloudAction.CurrentTopic(phrase))
                            },
                        )
                    2 -> WordsScreen(vm = vm)
                }
            }

            // Soft fade so content melts under the floating bar.
            Box(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(108.dp)
                    .background(Brush.verticalGradient(listOf(Color.Transparent, MuralColors.Cream.copy(alpha = 0.92f)))),
            )
            // Box draws its children in order, so the navigation comes after the fade to sit on
            // top of it.
            Box(Modifier.align(Alignment.BottomCenter)) {
                FloatingNavigation(tab.intValue) { tab.intValue = it }
            }
        }
    }
}
