package com.belvetec.ang.util

import android.content.Context
import android.content.Intent
import com.belvetec.ang.MainActivity
import com.service.engine.VpnEngine

object Utils {
    /**
     * Starts v2ray through MainActivity, which asks for VPN consent first.
     */
    fun startVServiceFromToggle(context: Context) {
        context.startActivity(
            Intent(context, MainActivity::class.java).setAction("START_V2RAY")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /**
     * Asks the v2ray core to stop; the state changes when the core reports it.
     */
    fun stopVService(context: Context) {
        VpnEngine.stop()
    }
}
