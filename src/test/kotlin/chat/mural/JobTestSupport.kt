package chat.mural

import android.Manifest
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import chat.mural.core.ConversationProvider
import chat.mural.core.Speaker
import chat.mural.stubs.StandIns
import java.io.File
import java.time.Duration
import kotlinx.serialization.json.Json
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The job tests' shared set-up: the stand-ins, MainActivity, and the UI steps that bring the app to a state. */
@RunWith(RobolectricTestRunner::class)
// At most 320dp wide: a wider dialog window holding a text field is measured at two widths in turn under Robolectric,
// and never settles.
@Config(qualifiers = "w320dp-h891dp")
abstract class JobTest {
    @get:Rule(order = 0) val standIns = StandIns()
    // Android's view model factory is a static singleton that keeps the first test's Application (and so its
    // files) for every later test of the run; each test here is a new installation.
    @get:Rule(order = 1) val freshInstall = object : ExternalResource() {
        // The private static _instance field is cleared by reflection; set(null, null) works
        // because a static field takes no receiver.
        override fun before() = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .run { isAccessible = true; set(null, null) }
    }
    /**
     * The activity rule is last, so it launches only after the factory is reset.
     */
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    /** The activity's own view model. */
    val vm: MuralViewModel get() = ViewModelProvider(rule.activity)[MuralViewModel::class.java]

    fun str(id: Int, vararg args: Any): String = rule.activity.getString(id, *args)
    /**
     * The unmerged tree is searched so that tags on children merged into a parent node are still
     * found.
     */
    fun tag(tag: String): SemanticsNodeInteraction = rule.onNodeWithTag(tag, useUnmergedTree = true)
    fun text(id: Int): SemanticsNodeInteraction = rule.onNodeWithText(str(id))
    /**
     * The second argument selects the unmerged tree; fetchSemanticsNodes does not assert, so no
     * match gives false instead of a failure.
     */
    fun shown(matcher: SemanticsMatcher) = rule.onAllNodes(matcher, true).fetchSemanticsNodes().isNotEmpty()
    fun shown(tag: String) = shown(hasTestTag(tag))
    /**
     * The default of 20 seconds becomes 20,000 ms for waitUntil.
     */
    fun until(seconds: Long = 20, condition: () -> Boolean) = try {
        // Idling runs the main looper too, where the view models' coroutines resume.
        rule.waitUntil(seconds * 1000) { rule.waitForIdle(); condition() }
    } catch (e: ComposeTimeoutException) {
        // On a timeout, every text node on screen is collected into the error, along with vm.state
        // and vm.error, to show where the flow stopped.
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), true).fetchSemanticsNodes()
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        throw AssertionError("${e.message}; state ${vm.state}, error ${vm.error}; the screen shows $texts", e)
    }
    /**
     * This waits until the tag is shown, then returns a fresh interaction for that tag.
     */
    fun await(tag: String): SemanticsNodeInteraction = until { shown(tag) }.let { tag(tag) }

    /** The learning data as stored on the device, once [condition] holds for it (waits up to 20 s). */
    fun stored(condition: (LearningSnapshot) -> Boolean = { true }): LearningSnapshot {
        // This file under the activity's files directory is read on each poll.
        val file = File(rule.activity.filesDir, "learning.json")
        var snapshot: LearningSnapshot? = null
        // A missing file or a false condition keeps the poll going; a decode exception is not
        // caught here.
        until { snapshot = file.takeIf { it.exists() }?.let { json.decodeFromString(LearningSnapshot.serializer(), it.readText()) }; snapshot?.let(condition) == true }
        // This is non-null once until returns, because until only returns after the condition
        // accepted a decoded snapshot.
        return snapshot!!
    }

    /** Onboards through the UI (learning [language] id, [meaning] language), then agrees to or declines AI consent. */
    fun onboard(language: String = "es", meaning: String = "English", consent: Boolean = true) {
        await("language-$language").performScrollTo().performClick()
        tag("onboarding-continue").performClick()
        await("meaning-$meaning").performScrollTo().performClick()
        tag("onboarding-continue").performClick()
        // Both branches wait for the consent screen; agreeing ticks the adult box before tapping
        // agree.
        await("consent-adult")
        if (consent) {
            tag("consent-adult").performClick()
            tag("consent-agree").performClick()
        } else {
            text(R.string.consent_decline_button).performClick()
        }
        // This returns only once the talk screen is shown, so the next steps start from it.
        await("talk-screen")
    }

    /** Saves a personal OpenAI key through Settings' conversation source, which then uses it. */
    fun saveKey(key: String = "sk-test-0123456789abcdefXYZ") {
        tag("open-settings").performClick()
        await("settings-screen").performScrollToNode(hasText(str(R.string.settings_my_openai_key)))
        text(R.string.settings_my_openai_key).performClick()
        await("openai-key-field").performTextInput(key)
        text(R.string.common_save).performClick()
        // Both the stored key and the switch of source are awaited before leaving Settings.
        until { vm.hasKey && vm.conversationProvider == ConversationProvider.PERSONAL_KEY }
        text(R.string.settings_done).performClick()
        // This waits for Settings to close, so the next tap reaches the talk screen.
        until { !shown("settings-screen") }
    }

    /** Taps the microphone (RECORD_AUDIO granted) and waits for the live session. */
    fun startTalk() {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        rule.onNodeWithContentDescription(str(R.string.talk_mic_start_desc)).performClick()
        until { vm.state == "active" }
    }

    /** Taps the microphone as a guest of hosted minutes and goes on from the minute-access sheet to the live session. */
    fun startGuestTalk() {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        rule.onNodeWithContentDescription(str(R.string.talk_mic_start_desc)).performClick()
        // The wait is for the ready title and not just the sheet, so continue is tapped once the
        // guest's minutes show as ready.
        until { shown(hasText(str(R.string.guest_ready_title))) }
        tag("guest-continue").performClick()
        until { vm.state == "active" }
    }

    /** Onboarded with consent, a personal key saved, and a live session running. */
    fun talking(language: String = "es") {
        onboard(language)
        saveKey()
        startTalk()
    }

    /** Sends [reply] through the typed-reply sheet and waits for the tutor's answer to it. */
    fun sendTyped(reply: String) {
        tag("talk-type").performClick()
        until { shown(hasSetTextAction()) }
        // onNode fails unless exactly one node has a set-text action, so the sheet's field must be
        // the only one on screen.
        rule.onNode(hasSetTextAction()).performTextInput(reply)
        // Robolectric's clock stands still unless moved: the learner takes a few seconds to type.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        tag("typed-reply-send").performScrollTo().performClick()
        // The stand-in tutor asks back what it was told.
        val answer = reply.trim().trimEnd('.', '!', '?') + "?"
        // Only the last passage is compared, so an earlier assistant passage with the same text
        // cannot satisfy the wait.
        until { vm.session?.passages?.lastOrNull()?.let { it.speaker == Speaker.assistant && it.text == answer } == true }
    }

    private companion object {
        /**
         * Keys in the file that LearningSnapshot lacks are skipped instead of failing the decode.
         */
        val json = Json { ignoreUnknownKeys = true }
    }
}
