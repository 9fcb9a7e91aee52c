/*
 * Adds an end-of-session assessment to its stored session, at most once.
 */
package chat.mural.core

/** The assessment of an ended session's last learner passage. */
data class FinalAssessmentResult(
    val sessionID: String,
    val languageID: String,
    val assessment: Assessment,
) {
    /**
     * The session with the assessment added, or null when the session is not the assessed one or
     * already holds an assessment of that passage revision.
     */
    fun applying(session: SessionRecord?): SessionRecord? {
        // The language must match too, so a result is never added to a session that has the same
        // id but another language.
        if (session == null || session.id != sessionID || session.languageID != languageID) return null
        // The same passage id and revision key means this revision was already assessed; a
        // repeated delivery returns null, not a duplicate.
        if (session.assessments.any {
                it.passageID == assessment.passageID && it.revisionKey == assessment.revisionKey
            }) return null
        // Builds a new list, so the assessments list of the original session is not changed.
        return session.copy(assessments = (session.assessments + assessment).toMutableList())
    }
}
