/*
 * Starts and stops the tunnel by handing off to one of three engines, and tells whether a given
 * service class is running. Starting needs the VPN permission already granted, which
 * VpnService.prepare shows by returning null; otherwise a toast is shown and nothing starts. The
 * engine for starting is chosen by the default config's numeric mode, while stopping goes by the
 * mode VpnStatus reports.
 */
package com.renvanor.utilities;

import android.app.ActivityManager;
import android.content.Context;
import android.net.VpnService;
import android.widget.Toast;

import com.config.helper.ConfigHelper;
import com.config.models.Config;
import com.renvanor.R;
import com.logger.VPNMode;
import com.logger.VpnStatus;
import com.logger.receiver.AppActions;
import com.logger.receiver.MessageUtils;
import com.service.VpnManager;

import de.blinkt.openvpn.utils.OVPNManager;

import es.dmoral.toasty.Toasty;

public class Utils {

    public static void startVpnTunnelFromToggle(Context context){
        Config configDefault = ConfigHelper.getConfigDefault();
        if (VpnService.prepare(context) != null) {
            Toast.makeText(context, R.string.app_tile_first_use, Toast.LENGTH_SHORT).show();
            return;
        }
        // Mode ranges: 1 to 4 go to VpnManager, 5 to 7 to OVPNManager, 8 and above to the ang
        // Utils. For example mode 6 starts OpenVPN; mode 0 or below gets the error toast.
        if (configDefault.getConfigMode() > 0 && configDefault.getConfigMode() <= 4){
            VpnManager.start(context);
        }else if (configDefault.getConfigMode() > 4 && configDefault.getConfigMode() <= 7){
            OVPNManager.start(context);
        }else if (configDefault.getConfigMode() > 7){
            com.belvetec.ang.util.Utils.INSTANCE.startVServiceFromToggle(context);

        }else {
            Toasty.error(context, R.string.config_not_supported,Toasty.LENGTH_SHORT).show();
        }
    }

    public static void stopVpnTunnel(Context context) {
        if (VpnStatus.getVpnMode().equals(VPNMode.OPENVPN)){
            OVPNManager.stop(context);
        }else if (VpnStatus.getVpnMode().equals(VPNMode.V2RAY)){
            com.belvetec.ang.util.Utils.INSTANCE.stopVService(context);
            // A V2Ray tunnel stopped while still CONNECTING also sends a stop-success message to
            // the UI.
            if (VpnStatus.getLastState().equals("CONNECTING")){
                MessageUtils.sendMessageUI(context, AppActions.MSG_STATE_STOP_SUCCESS,"");
            }
        }else if (VpnStatus.getVpnMode().equals(VPNMode.SSH)){
            VpnManager.stop(context);
        }else {
            Toasty.error(context, R.string.config_not_supported,Toasty.LENGTH_SHORT).show();
        }
    }

    /**
     * Compares full class names against the services ActivityManager lists; on newer Android that
     * list holds only the caller's own services.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.service.getClassName().equals(serviceClass.getName())) return true;
        }
        return false;
    }

}
