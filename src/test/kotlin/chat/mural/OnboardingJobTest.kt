/*
 * Walks through first-run onboarding by choosing French, then German meanings. It then checks what
 * is stored and that AI consent is asked for but not yet given.
 */
package chat.mural

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** First run shows onboarding; the chosen languages are stored, then AI consent is asked. */
class OnboardingJobTest : JobTest() {
    @Test
    fun onboardingStoresLanguagesAndAsksConsent() {
        await("onboarding")
        await("language-fr").performScrollTo().performClick()
        tag("onboarding-continue").performClick()
        // French meanings would not help a learner of French.
        assertTrue(!shown("meaning-French") && shown("meaning-German"))
        tag("meaning-German").performScrollTo().performClick()
        tag("onboarding-continue").performClick()
        // The agree button starts disabled.
        await("consent-agree").assertIsNotEnabled()
        // Preferences are read once the stored onboarding flag is set.
        val preferences = stored { it.preferences.hasOnboarded }.preferences
        assertEquals("fr", preferences.learningLanguageID)
        assertEquals("German", preferences.meaningLanguage)
        // No consent version has been stored at this point.
        assertNull(preferences.aiConsentVersion)
        // The view model's language follows the stored learning language.
        assertEquals("French", vm.language.name)
    }
}
