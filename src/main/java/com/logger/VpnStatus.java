package com.logger;

/**
 * The VPN's mode and last state, as the managers and the engines report them.
 */
public class VpnStatus {
    private static VPNMode vpnMode = VPNMode.NONE;
    private static String lastState = "DISCONNECTED";

    public static synchronized void updateState(VPNMode mode, String state) {
        vpnMode = mode;
        lastState = state;
    }

    public static synchronized VPNMode getVpnMode() {
        return vpnMode;
    }

    public static synchronized String getLastState() {
        return lastState;
    }

    public static boolean isVPNActive() {
        return getLastState().equals("CONNECTED");
    }
}
