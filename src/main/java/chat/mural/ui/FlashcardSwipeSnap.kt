/*
 * Applies one drag step to a flashcard swipe offset, snapping it without animation and damping it
 * when the deck has no other card that way.
 */
package chat.mural.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState

import chat.mural.core.FlashcardDeck

import kotlinx.coroutines.CoroutineScope

internal class FlashcardSwipeSnap(
    private val offset: Animatable<Float, AnimationVector1D>,
    private val amount: Float,
    private val deck: FlashcardDeck,
    private val selection: MutableState<Int>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        val dragged = offset.value + amount
        // A negative total asks for the next card (+1), otherwise the previous (-1); offset -30
        // plus amount -10 gives -40, or -8 if damped.
        val target = deck.destination(selection.value, if (dragged < 0f) 1 else -1)
        // Dampen the drag when the swipe would not move to another card.
        offset.snapTo(
          if (target == selection.value) dragged * 0.2f else dragged
        )
    }
}
