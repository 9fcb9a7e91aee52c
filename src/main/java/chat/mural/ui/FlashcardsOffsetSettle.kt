/*
 * Settles a swipe offset at zero using a spring with damping ratio 0.82, and suspends until that
 * animation ends.
 */
package chat.mural.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import kotlinx.coroutines.CoroutineScope

internal class FlashcardsOffsetSettle(
    private val offset: Animatable<Float, AnimationVector1D>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        offset.animateTo(0f, spring(0.82f))
    }
}
