/*
 * Collects the controller's guest state, handing each value to the view model.
 */
package chat.mural

import chat.mural.core.GuestMinuteController

internal suspend fun watchGuestState(controller: GuestMinuteController, model: MuralViewModel) {
    controller.state.collect(GuestStateCollector(model))
}
