/*
 * Wraps vm.retryMeaning as a no-argument function object for callbacks.
 */
package chat.mural.ui

import chat.mural.MuralViewModel

internal class RetryMeaningAction(private val vm: MuralViewModel) : () -> Unit {
    override fun invoke() = vm.retryMeaning()
}
