package chat.mural.core

import kotlinx.serialization.Serializable

/** The learner's settings, stored in the learning snapshot and its backups. */
@Serializable
data class Preferences(
    val hasOnboarded: Boolean = false,
    val learningLanguageID: String = LanguageRegistry.defaultID,
    val meaningLanguage: String = MeaningLanguages.all.first(),
    val interests: String? = null,
    val sessionMinutes: Int = 15,
    // Only version 1 counts as consent to the AI processing.
    val aiConsentVersion: Int? = null,
    val muralShowMinuteAccessNotice: Boolean = false,
    val backgroundNoticePending: Boolean = false,
    val providerIssue: ProviderFailureKind? = null,
)
