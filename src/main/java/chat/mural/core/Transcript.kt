/*
 * Groups fragments by speaker into passages, walking them in start order and extending that
 * speaker's latest passage across short untyped gaps.
 */
package chat.mural.core

/** Turns fragments into readable, continuous passages. */
object Transcript {
    private const val GAP_MS = 2200

    fun passages(fragments: List<Fragment>): List<Passage> {
        val out = mutableListOf<Passage>()
        val sorted = fragments.withIndex()
            .sortedWith(compareBy({ it.value.startMS }, { it.index }))
            .map { it.value }
        for (fragment in sorted) {
            val i = out.indexOfLast { it.speaker == fragment.speaker }
            // A fragment starting at 5000 after a passage ending at 3000 merges, since 2000 ≤
            // 2200; a typed fragment on either side never merges.
            val merge = i >= 0 && fragment.startMS - out[i].endMS <= GAP_MS &&
                    !fragment.typed && !out[i].fragments.last().typed
            if (merge) out[i] = out[i].copy(fragments = out[i].fragments + fragment)
            else out.add(Passage(fragment.id, fragment.speaker, listOf(fragment)))
        }
        return out.sortedBy { it.startMS }
    }
}
