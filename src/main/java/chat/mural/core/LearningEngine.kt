/*
 * Checks assessment proposals against the session they cite, then replays the valid ones in order
 * to build a learner's level, goal, capabilities and per-word review state. validate returns null
 * to reject a whole proposal, drops single words whose quotes cannot be found in their cited
 * fragments, and marks independent evidence as assisted when help was close by. project sorts
 * sessions and assessments by time, keeps the first valid assessment for each passage, and gathers
 * level changes, capability contributors and word evidence. It then turns each word's evidence
 * into a review index and a due time, using dayKey to group timestamps into local calendar days.
 */
package chat.mural.core

import java.time.Instant
import java.time.ZoneId
import kotlin.math.max
import kotlin.math.min

object LearningEngine {
    fun validate(proposal: Assessment, session: SessionRecord): Assessment? {
        LanguageRegistry.get(session.languageID) ?: return null
        val passage = session.passages.firstOrNull {
            it.id == proposal.passageID && it.speaker == Speaker.user
        } ?: return null
        // The proposal must carry the passage's current revision key, so an assessment made before
        // the passage changed is rejected.
        if (passage.revisionKey != proposal.revisionKey) return null
        // More than 12 words rejects the whole proposal; it is not cut down to 12.
        if (proposal.suggestedLevel !in 0..5 || proposal.words.size > 12) return null

        val sourceIDs = passage.fragments.map { it.id }.toSet()
        // Proposals without a text assembly version were made against the legacy joining of fragments.
        val join: (List<String>) -> String = if (proposal.textAssemblyVersion == null) {
            Passage.Companion::legacyJoin
        } else {
            Passage.Companion::join
        }
        val source = join(passage.fragments.map { it.text })
        val words = proposal.words.mapNotNull { word ->
            if (word.language != session.languageID || word.sourceIDs.isEmpty()) return@mapNotNull null
            if (!sourceIDs.containsAll(word.sourceIDs)) return@mapNotNull null
            if (word.confidence.isNaN() || word.confidence.isInfinite() || word.confidence !in 0.8..1.0) return@mapNotNull null
            if (word.lemma.isEmpty() || word.lemma.length >= 100) return@mapNotNull null
            if (word.meaning.isEmpty() || word.meaning.length >= 180) return@mapNotNull null
            // The quote must occur in the whole joined passage, and the form must occur inside the
            // quote.
            if (word.form.isEmpty() || word.quote.isEmpty() || !source.containsCanonical(word.quote) || !word.quote.containsCanonical(word.form)) return@mapNotNull null
            val sourceForWord = passage.fragments.filter { word.sourceIDs.contains(it.id) }.map { it.text }
            // The quote must also occur in the joined text of only the cited fragments, which are
            // kept in passage order.
            if (!join(sourceForWord).containsCanonical(word.quote)) return@mapNotNull null

            var output = word
            if (word.kind == EvidenceKind.independent) {
                // Downgrade when the assistant recently said the form or the learner had help in this passage.
                val assisted = session.passages.any { context ->
                    context.speaker == Speaker.assistant && context.startMS <= passage.startMS && passage.startMS - context.endMS < 90_000 &&
                        join(context.fragments.map { it.text }).containsCanonical(word.form)
                } || passage.fragments.any { it.meaningVisible || it.typed }
                if (assisted) output = output.copy(kind = EvidenceKind.assisted)
            }
            output
        }
        // A proposal whose words were all dropped is still returned; the goal and capability texts
        // are cut to 300 and 160 characters.
        return proposal.copy(nextGoal = proposal.nextGoal.take(300), capability = proposal.capability.take(160), words = words)
    }

    fun project(
        sessions: List<SessionRecord>,
        languageID: String = "nb",
        hiddenWords: List<String> = emptyList(),
        now: Double = nowSeconds(),
    ): LearnerState {
        val hiddenKeys = hiddenWords.map { it.canonical() }.toSet()
        var level = 0
        var streak = 0
        var attempts = 0
        var goal = "Start with a greeting and one small question. Adjust from what the learner actually says."
        val contextContributors = mutableMapOf<String, MutableSet<String>>()
        val evidenceByWord = mutableMapOf<String, MutableList<Triple<WordProposal, Double, String>>>()

        // Sorting by start time makes level and streak build up in session order.
        for (session in sessions.filter { it.languageID == languageID }.sortedBy { it.startedAt }) {
            val validatedPassages = mutableSetOf<String>()
            for (proposal in session.assessments.sortedBy { it.createdAt }) {
                // Only the first valid assessment per passage counts; a rejected one does not
                // claim the passage, so a later one can.
                if (proposal.passageID in validatedPassages) continue
                val assessment = validate(proposal, session) ?: continue
                validatedPassages.add(proposal.passageID)
                attempts += 1
                when (assessment.outcome) {
                    Outcome.success -> {
                        streak += 1
                        if (streak >= 2) {
                            // Two successes in a row raise the level by at most one and never
                            // above the suggestion or lower it: level 2 with suggestion 4 gives 3,
                            // and with suggestion 1 stays 2.
                            level = min(5, max(level, min(level + 1, assessment.suggestedLevel)))
                            streak = 0
                        }
                    }
                    Outcome.breakdown -> {
                        level = (level - 1).coerceAtLeast(0)
                        streak = 0
                    }
                    else -> streak = 0
                }
                if (assessment.nextGoal.isNotEmpty()) goal = assessment.nextGoal
                if (assessment.outcome == Outcome.success && assessment.capability.isNotEmpty()) {
                    // The day and context key means repeats on the same day in the same context
                    // count once; capabilities need three distinct keys.
                    contextContributors.getOrPut(assessment.capability) { mutableSetOf() }.add("${dayKey(assessment.createdAt)}|${assessment.context}")
                }
                val seenInTurn = mutableSetOf<String>()
                for (word in assessment.words) {
                    if (word.key in hiddenKeys) continue
                    // A word repeated within one assessment adds evidence only once.
                    if (seenInTurn.add(word.key)) {
                        evidenceByWord.getOrPut(word.key) { mutableListOf() }.add(Triple(word, assessment.createdAt, assessment.context))
                    }
                }
            }
        }

        val words = evidenceByWord.mapNotNull { (key, evidence) ->
            val latest = evidence.lastOrNull() ?: return@mapNotNull null
            val independent = evidence.filter { it.first.kind == EvidenceKind.independent }
            val spans = independent.map { dayKey(it.second) }.toSet().size
            val contexts = independent.map { it.third }.toSet().size
            val last = independent.lastOrNull()?.second
            var index = if (independent.isNotEmpty()) 1 else 0
            if (spans >= 2) index = 2
            // Index 3 needs independent use on three days, in two contexts, with the first and
            // last at least seven days apart.
            if (spans >= 3 && contexts >= 2 && (independent.last().second - independent.first().second) >= 7.0 * 86_400.0) index = 3
            val intervalDays = listOf(1.0, 1.0, 4.0, 14.0)
            // The review interval starts from the last independent use, or from the latest
            // evidence if there is none; index 2 with a last use at T is due at T plus 345_600
            // seconds.
            val due = (last ?: latest.second) + intervalDays[index] * 86_400.0
            // Being overdue lowers the index by one step, but never below 1.
            if (now > due && index > 1) index -= 1
            val lapse = evidence.lastOrNull { it.first.kind == EvidenceKind.lapse }
            // A lapse newer than the last independent use caps the index at 1; with no independent
            // use, any lapse does.
            if (lapse != null && lapse.second > (last ?: Double.NEGATIVE_INFINITY)) index = min(index, 1)
            WordState(key, latest.first.lemma, latest.first.meaning, latest.first.form, latest.first.quote, index, evidence.count { it.first.kind == EvidenceKind.understanding }, independent.size, latest.second, due)
        }.sortedByDescending { it.lastSeen }

        val capabilities = contextContributors.filterValues { it.size >= 3 }.keys.sorted()
        return LearnerState(level, attempts, goal, capabilities, words)
    }

    // Timestamps are seconds since 2001-01-01 UTC; the offset converts them to Unix seconds.
    private fun dayKey(seconds: Double): String =
        Instant.ofEpochSecond((seconds + 978_307_200.0).toLong()).atZone(ZoneId.systemDefault()).toLocalDate().toString()
}
