// Stand-in for the VPN engines (SSH tunnel, OpenVPN, the v2ray core) and the tun device, which can't be had here.
package com.service.engine;

import android.os.Handler;
import android.os.Looper;

import com.logger.VPNMode;
import com.logger.VpnStatus;

/**
 * Reports what a real engine would: CONNECTED after a start and DISCONNECTED after a stop, each
 * posted on the main looper as an engine's callback would come, so a stop that comes while
 * connecting wins.
 */
public class VpnEngine {

    public static void start(VPNMode mode) {
        new Handler(Looper.getMainLooper()).post(() -> VpnStatus.updateState(mode, "CONNECTED"));
    }

    public static void stop() {
        new Handler(Looper.getMainLooper()).post(() -> VpnStatus.updateState(VPNMode.NONE, "DISCONNECTED"));
    }
}
