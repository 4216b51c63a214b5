package com.renvanor;

import android.service.quicksettings.TileService;

import com.logger.VpnStatus;
import com.renvanor.utilities.Utils;

/**
 * The quick-settings tile: a click stops the VPN when it is active and starts it otherwise.
 */
public class AppTileService extends TileService {

    @Override
    public void onClick() {
        if (VpnStatus.isVPNActive())
            Utils.stopVpnTunnel(this);
        else
            Utils.startVpnTunnelFromToggle(this);
    }
}
