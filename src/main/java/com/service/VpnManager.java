/*
 * Starts the SSH tunnel by recording a connecting SSH state before asking the engine to start;
 * stopping only asks the engine.
 */
package com.service;

import android.content.Context;

import com.logger.VPNMode;
import com.logger.VpnStatus;
import com.service.engine.VpnEngine;

/**
 * Starts and stops the SSH tunnel.
 */
public class VpnManager {

    public static void start(Context context) {
        VpnStatus.updateState(VPNMode.SSH, "CONNECTING");
        VpnEngine.start(VPNMode.SSH);
    }

    public static void stop(Context context) {
        VpnEngine.stop();
    }
}
