/*
 * Wraps vm.toggleMeaning as a no-argument function object for callbacks.
 */
package chat.mural.ui

import chat.mural.MuralViewModel

internal class ToggleMeaningAction(private val vm: MuralViewModel) : () -> Unit {
    override fun invoke() = vm.toggleMeaning()
}
