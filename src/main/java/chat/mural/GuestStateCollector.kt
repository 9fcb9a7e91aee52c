/*
 * Forwards each guest minute state emitted by a flow into the view model.
 */
package chat.mural

import chat.mural.core.GuestMinuteState

import kotlinx.coroutines.flow.FlowCollector

internal class GuestStateCollector(
    private val model: MuralViewModel,
) : FlowCollector<GuestMinuteState> {
    override suspend fun emit(value: GuestMinuteState) {
        model.setGuestState(value)
    }
}
