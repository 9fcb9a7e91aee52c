/*
 * Shows one of two consent buttons on the settings screen, chosen from the stored AI consent
 * version. Either button first hides the permission details. The review button then calls
 * onReviewConsent, and the revoke button sets the revokeConsent state to true. Both buttons are
 * disabled while the view model is running, and each has its own test tag.
 */
package chat.mural.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource

import chat.mural.MuralViewModel
import chat.mural.R
import chat.mural.core.Preferences

internal class SettingsScreenAiConsentButton(
  private val prefs: Preferences,
  private val vm: MuralViewModel,
  private val permissionDetails: MutableState<Boolean>,
  private val revokeConsent: MutableState<Boolean>,
  private val onReviewConsent: () -> Unit,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    val aiConsentVersion = prefs.aiConsentVersion
    // Without consent to version 1, offer a review; otherwise offer revocation
    if (aiConsentVersion == null || aiConsentVersion != 1) {
      val review = remember(permissionDetails, onReviewConsent) {
        {
          permissionDetails.value = false
          onReviewConsent()
        }
      }
      MuralTextButton(
        onClick = review,
        modifier = Modifier.testTag("review-ai-consent"),
        enabled = !vm.isRunning,
      ) {
        Text(stringResource(R.string.settings_review_ai_consent))
      }
    } else {
      // Keyed on both state holders, so the click lambda is rebuilt only if either one is
      // replaced.
      val revoke = remember(permissionDetails, revokeConsent) {
        {
          permissionDetails.value = false
          revokeConsent.value = true
        }
      }
      MuralTextButton(
        onClick = revoke,
        modifier = Modifier.testTag("revoke-ai-consent"),
        enabled = !vm.isRunning,
      ) {
        Text(stringResource(R.string.settings_revoke_ai_consent))
      }
    }
  }
}
