/*
 * Starts or stops the V2Ray service according to the launching intent's action, then closes
 * itself. For START_V2RAY, a pending VPN consent intent is shown first, and onResult starts the
 * service only if the user accepts.
 */
package com.belvetec.ang

import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.belvetec.ang.service.V2RayServiceManager
import com.belvetec.ang.util.Utils

class MainActivity : AppCompatActivity() {
    /**
     * Registered in a property initializer because AndroidX requires registration before the
     * activity reaches STARTED.
     */
    var vpnActivityResultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            onResult(it.resultCode)
        }

    private fun onResult(result: Int) {
        if (result == RESULT_OK) {
            startVpn()
        }
        // The launcher is used once, so it is released before the activity closes.
        vpnActivityResultLauncher.unregister()
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // VpnService.prepare returns null when this app already holds VPN permission.
        val consentIntent = VpnService.prepare(this)
        if (intent.action == "START_V2RAY") {
            if (consentIntent != null) {
                // Stay open until the VPN permission result arrives; onResult finishes the activity
                vpnActivityResultLauncher.launch(consentIntent)
                return
            } else {
                startVpn()
            }
        }
        if (intent.action == "STOP_V2RAY") {
            // Stopping happens only when no consent is pending; otherwise the activity just
            // finishes.
            if (consentIntent == null)
                Utils.stopVService(this)

        }
        finish()
    }

    private fun startVpn() {
        V2RayServiceManager.startV2Ray(this)
    }
}
