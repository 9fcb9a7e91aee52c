package chat.mural

import org.junit.Test

class DebugJobTest : JobTest() {
    @Test fun a() = show()
    @Test fun b() = show()
    private fun show() {
        rule.waitForIdle()
        val f = java.io.File(rule.activity.filesDir, "learning.json")
        println("DBG vm=${System.identityHashCode(vm)} app=${System.identityHashCode(rule.activity.application)} files=${rule.activity.filesDir} exists=${f.exists()} onboarded=${vm.archive.preferences.hasOnboarded}")
        vm.updatePreferences(vm.archive.preferences.copy(hasOnboarded = true))
        Thread.sleep(1000); rule.waitForIdle()
        println("DBG after exists=${f.exists()}")
    }
}
