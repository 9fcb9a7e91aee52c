/*
 * Holds back app content behind a completion flag that only ever moves from false to true.
 */
package chat.mural.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/** Render a loading placeholder until loading has finished once, then the content. */
@Composable
fun MuralStartup(loading: Boolean, content: @Composable () -> Unit) {
    // The flag starts true when loading is already false, so no placeholder frame is drawn. Saving
    // it means a recreated screen shows content again, even if loading is true by then.
    var complete by rememberSaveable { mutableStateOf(!loading) }
    // The effect reruns each time loading changes and only ever sets the flag, so loading turning
    // true again never brings back the placeholder.
    LaunchedEffect(loading) { if (!loading) complete = true }
    if (complete) content() else Box(
        Modifier
            .fillMaxSize()
            .background(MuralColors.cream)
            .testTag("startup-loading")
    )
}
