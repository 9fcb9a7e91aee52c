package chat.mural.ui

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.State
import chat.mural.core.CaptionFollowing
import kotlinx.coroutines.flow.FlowCollector

/**
 * Interrupts caption following as soon as a drag starts.
 */
private class FollowCaptionCollector(
    private val onFollowingChanged: (CaptionFollowing) -> Unit,
    private val passageID: String,
    private val latestFollowing: State<CaptionFollowing>,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        // Only a drag start interrupts following. Stop and cancel are ignored, so ending the drag
        // does not resume following.
        if (value is DragInteraction.Start) {
            // The State itself is passed rather than its value, so the value can be read when the
            // drag happens.
            interruptFollowCaption(onFollowingChanged, passageID, latestFollowing)
        }
    }
}

/** Marks the latest following state of `passageID` as interrupted by the user. */
internal fun interruptFollowCaption(
    onFollowingChanged: (CaptionFollowing) -> Unit,
    passageID: String?,
    latestFollowing: State<CaptionFollowing>,
) = onFollowingChanged(latestFollowing.value.receive(passageID).interrupt())
