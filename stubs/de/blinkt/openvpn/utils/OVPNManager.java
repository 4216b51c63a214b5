// Stand-in for the OpenVPN library's manager, which can't be had here: it hands on to the engine stand-in.
package de.blinkt.openvpn.utils;

import android.content.Context;

import com.logger.VPNMode;
import com.logger.VpnStatus;
import com.service.engine.VpnEngine;

public class OVPNManager {

    public static void start(Context context) {
        VpnStatus.updateState(VPNMode.OPENVPN, "CONNECTING");
        VpnEngine.start(VPNMode.OPENVPN);
    }

    public static void stop(Context context) {
        VpnEngine.stop();
    }
}
