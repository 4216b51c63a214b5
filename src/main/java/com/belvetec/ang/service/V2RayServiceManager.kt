/*
 * Marks the VPN as connecting in v2ray mode, then has the engine start that mode.
 */
package com.belvetec.ang.service

import android.content.Context
import com.logger.VPNMode
import com.logger.VpnStatus
import com.service.engine.VpnEngine

object V2RayServiceManager {
    fun startV2Ray(context: Context) {
        VpnStatus.updateState(VPNMode.V2RAY, "CONNECTING")
        VpnEngine.start(VPNMode.V2RAY)
    }
}
