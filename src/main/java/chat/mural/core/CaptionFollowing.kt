/*
 * Immutable state that advances a caption scroll offset toward a maximum, for a single passage at
 * a time.
 */
package chat.mural.core

data class CaptionFollowing(
    val passageID: String? = null,
    val interrupted: Boolean = false,
) {
    /**
     * Receiving the current passage ID keeps this state, including any interruption; a different
     * ID starts fresh and uninterrupted.
     */
    fun receive(id: String?): CaptionFollowing =
        if (id == passageID) this else CaptionFollowing(id)

    fun interrupt(): CaptionFollowing = copy(interrupted = true)

    fun nextOffset(
        current: Double,
        maximum: Double,
        elapsed: Double,
        reducedMotion: Boolean = false,
    ): Double {
        if (passageID == null || interrupted) return current
        val clampedMaximum = maximum.coerceAtLeast(0.0)
        if (reducedMotion) return clampedMaximum
        // Clamping elapsed to 0.1 caps the step after a long frame gap at 2.4.
        val clampedElapsed = elapsed.coerceIn(0.0, 0.1)
        val clampedCurrent = current.coerceAtLeast(0.0)
        // For example, current 10 with elapsed 0.05 gives 11.2, unless the maximum is lower.
        return minOf(clampedMaximum, clampedCurrent + 24.0 * clampedElapsed)
    }
}
