/*
 * Requests a final assessment and, under consent version 1, merges it into the stored session,
 * refreshes the open copy, and persists.
 */
package chat.mural

import chat.mural.core.FinalAssessmentResult
import chat.mural.core.Passage
import chat.mural.core.SessionRecord

internal suspend fun finishHostedAssessment(
    model: MuralViewModel,
    snapshot: SessionRecord,
    passage: Passage,
) {
    val result: FinalAssessmentResult = model.requestAssessment(snapshot, passage)
    if (model.archive.preferences.aiConsentVersion != 1) {
        return
    }
    val stored = model.archive.sessions.firstOrNull { it.id == result.sessionID }
    // A null merge result ends here without saving.
    val assessed = result.applying(stored) ?: return
    model.save(assessed)
    if (model.session?.id == assessed.id) {
        model.session = model.clone(assessed)
    }
    model.persistAndWait()
}
