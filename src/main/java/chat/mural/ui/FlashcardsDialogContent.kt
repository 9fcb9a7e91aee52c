/*
 * Renders the flashcard dialog: a title row with a close button, then either an empty-deck message
 * or a stacked card pager. The selected word is drawn on top, shifted and tilted by the shared
 * offset animatable, while the neighbour in the drag direction sits beneath it and grows as the
 * drag proceeds. Drags go through FlashcardDragHandler and accessibility actions through
 * moveFlashcard, both handed the same scope, offset, selection, advancing, deck and cardWidth, so
 * gestures and screen-reader actions move the same card. The pager stores its measured width in
 * cardWidth, which the scaling and tilt math divide by.
 */
package chat.mural.ui

import android.animation.ValueAnimator
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import chat.mural.R
import chat.mural.core.FlashcardDeck
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope

@Composable
fun FlashcardsDialogContent(
    deck: FlashcardDeck,
    position: String,
    previous: String,
    scope: CoroutineScope,
    offset: Animatable<Float, AnimationVector1D>,
    next: String,
    onDismiss: () -> Unit,
    cardWidth: MutableState<Float>,
    selection: MutableState<Int>,
    advancing: MutableState<Boolean>,
    density: Float,
) {
    Column(
        modifier = Modifier.padding(vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The title takes weight 1f so it fills all the space left of the close button.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(R.string.words_title),
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.weight(1f),
            )
            SoftRoundButton(
                MuralSymbol.Close,
                stringResource(R.string.common_close),
                onDismiss,
                modifier = Modifier.testTag("close-flashcards"),
            )
        }
        // With no words there is no valid index, so the pager and every deck.words lookup below
        // are skipped.
        if (deck.words.isEmpty()) {
            Text(stringResource(R.string.flashcards_empty), modifier = Modifier.padding(24.dp))
        } else {
            // The pager's width is stored in pixels on each size change, so drag offsets, which
            // are also pixels, can be compared with it.
            val pagerModifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .testTag("flashcard-pager")
                .onSizeChanged { setCardWidth(cardWidth, it.width) }
            Box(
                modifier = pagerModifier
                    .semantics {
                        // Screen readers hear the position text as the pager's state, and the
                        // action list is rebuilt from the current index each time this block runs.
                        stateDescription = position
                        val actions = mutableListOf<CustomAccessibilityAction>()
                        // Previous is offered only after the first word and next only before the
                        // last, so a one-word deck exposes no actions; each lambda returns true to
                        // report the action as handled.
                        if (selectedIndex(selection) > 0) {
                            actions += CustomAccessibilityAction(previous) {
                                moveFlashcard(scope, advancing, deck, offset, selection, cardWidth, -1)
                                true
                            }
                        }
                        if (selectedIndex(selection) < deck.words.lastIndex) {
                            actions += CustomAccessibilityAction(next) {
                                moveFlashcard(scope, advancing, deck, offset, selection, cardWidth, 1)
                                true
                            }
                        }
                        customActions = actions
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                // The neighbour follows the drag sign: a positive offset asks destination for
                // direction -1, while zero or a negative offset asks for 1.
                val transitionIndex = deck.destination(
                    selectedIndex(selection),
                    if (offset.value > 0f) -1 else 1,
                )
                // When destination returns the current index there is no card that way, so only
                // the top card is drawn.
                if (transitionIndex != selectedIndex(selection)) {
                    val transitionWord = deck.words[transitionIndex]
                    // The card underneath only counts as shown once the drag passes 6 dp.
                    val pastThreshold = abs(offset.value) > 6 * density
                    // Its semantics are cleared so accessibility reads only the top card, and its
                    // text stays hidden until the drag passes the threshold, which is 12 px at
                    // density 2.
                    Flashcard(
                        transitionWord,
                        reveal = false,
                        modifier = Modifier
                            .graphicsLayer {
                                // Example: a 150 px drag on a 300 px card gives revealFraction 0.5
                                // and scale 0.97; it reaches full size 1.0 once the drag covers
                                // the card width.
                                val revealFraction = (abs(offset.value) / cardWidthOf(cardWidth)).coerceIn(0f, 1f)
                                val scale = 0.94f + revealFraction * 0.06f
                                scaleX = scale
                                scaleY = scale
                                translationY = 12.dp.toPx()
                                alpha = 0.7f
                            }
                            .clearAndSetSemantics { },
                        underneath = true,
                        textVisible = pastThreshold,
                    )
                }

                // The top card is always the selected word, whatever the drag state.
                val word = deck.words[selectedIndex(selection)]
                // pointerInput is keyed on the selected index, so gesture handling restarts with a
                // fresh FlashcardDragHandler each time the card changes.
                Flashcard(
                    word,
                    reveal = true,
                    modifier = Modifier
                        .graphicsLayer {
                            translationX = offset.value
                            // Tilt grows with the drag: 150 px on a 300 px card gives 6 degrees;
                            // when system animations are turned off, areAnimatorsEnabled returns
                            // false and the card only slides.
                            rotationZ = if (ValueAnimator.areAnimatorsEnabled()) offset.value / cardWidthOf(cardWidth) * 12f else 0f
                        }
                        .pointerInput(
                            selectedIndex(selection),
                            FlashcardDragHandler(
                                offset,
                                scope,
                                cardWidth,
                                advancing,
                                deck,
                                selection,
                            ),
                        ),
                )
            }
        }
    }
}
