// The start (stands in for a device's launcher): MainActivity under Robolectric with the stand-ins of stubs/,
// the first screen's texts printed and, where native graphics loads, drawn to target/screens/start.png.
package chat.mural.stubs

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.view.captureToBitmapAsync
import chat.mural.MainActivity
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.junit.runner.notification.RunNotifier
import org.robolectric.RobolectricTestRunner

/** Robolectric with native graphics where its native runtime exists (x86_64), else its default graphics. */
class StartRunner(testClass: Class<*>) : RobolectricTestRunner(testClass.also {
    if (System.getProperty("os.arch") in setOf("amd64", "x86_64")) System.setProperty("robolectric.graphicsMode", "NATIVE")
}) {
    override fun run(notifier: RunNotifier) = try {
        super.run(notifier)
    } finally {
        System.clearProperty("robolectric.graphicsMode")
    }
}

/** A JUnit rule: the stand-ins run for one test. Order it before the activity's rule. */
class StandIns : ExternalResource() {
    override fun before() = StandInServer.start()

    override fun after() = StandInServer.stop()
}

@RunWith(StartRunner::class)
class MuralStart {
    @get:Rule(order = 0) val standIns = StandIns()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun texts() = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /**
     * Unlike a launcher, which starts the app and hands it to the user, this start only waits for
     * the first screen to settle, prints its texts and tries to save a picture of it.
     */
    @Test
    fun start() {
        // Settled: the texts stayed the same for a second (at most 20 s).
        var shown = texts()
        var since = System.currentTimeMillis()
        val until = since + 20_000
        while (System.currentTimeMillis() - since < 1_000 && System.currentTimeMillis() < until) {
            rule.mainClock.advanceTimeBy(100)
            Thread.sleep(50)
            texts().takeIf { it != shown }?.let { shown = it; since = System.currentTimeMillis() }
        }
        println("MuralStart: the screen shows")
        shown.forEach { println("  $it") }
        try {
            val bitmap = rule.activity.window.decorView.captureToBitmapAsync().get(10, TimeUnit.SECONDS)
            val file = File("target/screens/start.png").apply { parentFile!!.mkdirs() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("MuralStart: screen drawn to ${file.absolutePath}")
        } catch (e: Throwable) {
            println("MuralStart: no picture of the screen here ($e)")
        }
    }
}
