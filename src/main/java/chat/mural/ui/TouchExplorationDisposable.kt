/*
 * Returned from a DisposableEffect so that leaving composition unregisters the touch-exploration
 * listener from the accessibility manager.
 */
package chat.mural.ui

import android.view.accessibility.AccessibilityManager
import androidx.compose.runtime.DisposableEffectResult

class TouchExplorationDisposable(
    private val accessibility: AccessibilityManager,
    private val listener: AccessibilityManager.TouchExplorationStateChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        // Removes the exact listener object passed in.
        accessibility.removeTouchExplorationStateChangeListener(listener)
    }
}
