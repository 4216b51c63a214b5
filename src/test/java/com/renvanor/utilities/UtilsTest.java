/*
 * Tests the toggle helpers in com.renvanor.utilities.Utils: how a start chooses by the stored
 * config mode, how a stop depends on the recorded mode and state, and how isServiceRunning matches
 * the ActivityManager's running services. VpnStatus is static and shared, so each test starts from
 * NONE and DISCONNECTED.
 */
package com.renvanor.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.belvetec.ang.MainActivity;
import com.logger.VPNMode;
import com.logger.VpnStatus;
import com.logger.receiver.AppActions;
import com.renvanor.AppTileService;
import com.renvanor.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void disconnected() {
        VpnStatus.updateState(VPNMode.NONE, "DISCONNECTED");
    }

    @Test
    public void toggleStartsByMode() throws InterruptedException {
        TestSupport.setMode("SSH_DIRECT");
        // Without setPrepareResult(null) consent isn't held, so a start from the tile shows a
        // toast and leaves the state disconnected.
        Utils.startVpnTunnelFromToggle(app);
        assertEquals("Open the app once to allow the VPN before using this tile", ShadowToast.getTextOfLatestToast());
        assertEquals("DISCONNECTED", VpnStatus.getLastState());

        ShadowVpnService.setPrepareResult(null);
        Utils.startVpnTunnelFromToggle(app);
        TestSupport.idleUntil(VpnStatus::isVPNActive);
        assertEquals(VPNMode.SSH, VpnStatus.getVpnMode());

        TestSupport.setMode("OVPN_SSL");
        Utils.startVpnTunnelFromToggle(app);
        // For an OpenVPN mode the state reads CONNECTING as soon as the call returns, and the test
        // then waits for CONNECTED.
        assertEquals("CONNECTING", VpnStatus.getLastState());
        TestSupport.idleUntil(VpnStatus::isVPNActive);
        assertEquals(VPNMode.OPENVPN, VpnStatus.getVpnMode());

        TestSupport.setMode("V2RAY");
        // For V2RAY the call launches MainActivity with the START_V2RAY action, as the started
        // intent shows.
        Utils.startVpnTunnelFromToggle(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("START_V2RAY", started.getAction());
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

        TestSupport.setMode("WIREGUARD");
        // A name that isn't a mode, which Config numbers 0, ends in the unsupported-config toast.
        Utils.startVpnTunnelFromToggle(app);
        assertEquals("This config is not supported", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void toggleStopsByMode() throws InterruptedException {
        VpnStatus.updateState(VPNMode.OPENVPN, "CONNECTED");
        Utils.stopVpnTunnel(app);
        TestSupport.idleUntil(() -> VpnStatus.getLastState().equals("DISCONNECTED"));

        VpnStatus.updateState(VPNMode.V2RAY, "CONNECTED");
        Utils.stopVpnTunnel(app);
        TestSupport.idleUntil(() -> VpnStatus.getLastState().equals("DISCONNECTED"));
        // Stopping a connected v2ray tunnel sends no UI broadcast.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        VpnStatus.updateState(VPNMode.V2RAY, "CONNECTING");
        Utils.stopVpnTunnel(app);
        // While v2ray is still connecting, stop broadcasts MSG_STATE_STOP_SUCCESS to the app's UI,
        // and the state still reaches DISCONNECTED.
        Intent message = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(AppActions.ACTION_MESSAGE_UI, message.getAction());
        assertEquals(AppActions.MSG_STATE_STOP_SUCCESS, message.getIntExtra("message", 0));
        TestSupport.idleUntil(() -> VpnStatus.getLastState().equals("DISCONNECTED"));
    }

    @Test
    public void serviceRunningIsSeen() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        // Only the tile service is listed as running, so asking for MainActivity must return
        // false.
        info.service = new ComponentName(app, AppTileService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(info));
        assertTrue(Utils.isServiceRunning(app, AppTileService.class));
        assertFalse(Utils.isServiceRunning(app, MainActivity.class));
    }
}
