/*
 * Hosts the single screen: it obtains the three view models, links the account model to
 * MuralViewModel, and hands MuralApp their state and callbacks. It owns the steps that need an
 * activity: the microphone permission request, the system pickers for backup export and import,
 * and opening the app's settings page. Voice starts only once the permission is known to be
 * granted, either already or from the request's result.
 */
package chat.mural

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import chat.mural.ui.MuralApp
import chat.mural.ui.MuralStartup

class MainActivity : ComponentActivity() {
    /**
     * Activity-scoped view models outlive configuration changes, so rotating keeps the
     * conversation and account state.
     */
    private val vm: MuralViewModel by viewModels()
    private val account: AccountViewModel by viewModels()
    private val minutes: MinutePurchaseViewModel by viewModels()
    private var microphoneMessage by mutableStateOf<String?>(null)

    /**
     * Result launchers have to be registered before the activity starts, hence field initializers
     * instead of registration inside a click handler.
     */
    private val microphone = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startVoice() else microphoneMessage = getString(
            // Without a rationale to show, the system no longer asks: only the app settings can grant it.
            if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) R.string.notice_microphone_permission_needed
            else R.string.notice_microphone_blocked,
        )
    }
    /**
     * A null uri means the picker was cancelled and nothing is exported; the stream is opened
     * inside exportBackup, on its IO dispatcher.
     */
    private val exporter = registerForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        uri?.let { vm.exportBackup { contentResolver.openOutputStream(it) } }
    }
    private val importer = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { vm.importBackup { contentResolver.openInputStream(it) } }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A sign-in reloads the minute packs and balance, in the purchase sheet too.
        vm.attachAccount(account, minutes::refresh)
        setContent {
            val refreshing by account.refreshing.collectAsStateWithLifecycle()
            // MuralStartup is given loadingHistory, which stays true until the stored snapshot has
            // been read or has failed to load.
            MuralStartup(vm.loadingHistory) {
                MuralApp(
                    vm = vm,
                    microphoneMessage = microphoneMessage,
                    onRequestMicrophone = {
                        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) startVoice()
                        else microphone.launch(Manifest.permission.RECORD_AUDIO)
                    },
                    onOpenAppSettings = {
                        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
                    },
                    onExport = { exporter.launch("mural-backup.json") },
                    onImport = { importer.launch(arrayOf("application/json")) },
                    account = account,
                    onGoogleSignIn = account::signIn,
                    onSignOut = account::signOut,
                    onDeleteAccount = account::delete,
                    accountTransitionBusy = refreshing,
                    minutes = minutes,
                    onBuyMinutes = minutes::buy,
                )
            }
        }
    }

    private fun startVoice() {
        // Clears an earlier permission notice before the conversation starts.
        microphoneMessage = null
        vm.startVoice()
    }
}
