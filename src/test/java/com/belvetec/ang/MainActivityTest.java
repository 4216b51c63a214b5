/*
 * Drives MainActivity through its START_V2RAY and STOP_V2RAY actions under Robolectric, where
 * ShadowVpnService's prepare result decides whether VPN consent is already held (null) or must be
 * asked for (an intent). VpnStatus is static and outlives single tests, so each test starts from
 * NONE and DISCONNECTED and waits on the main looper for the state the engine reports.
 */
package com.belvetec.ang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.logger.VPNMode;
import com.logger.VpnStatus;
import com.renvanor.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Set as prepare's result to make consent pending; the test checks that the activity
     * MainActivity starts for a result carries this action.
     */
    private static final Intent CONSENT = new Intent("android.net.vpn.CONSENT");

    @Before
    public void disconnected() {
        VpnStatus.updateState(VPNMode.NONE, "DISCONNECTED");
    }

    private MainActivity launch(String action) {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction(action)).setup().get();
    }

    @Test
    public void startV2rayWithConsentHeld() throws InterruptedException {
        ShadowVpnService.setPrepareResult(null);
        // With consent held the activity finishes at once, while the connected state may come
        // later through the looper, hence the wait.
        assertTrue(launch("START_V2RAY").isFinishing());
        TestSupport.idleUntil(VpnStatus::isVPNActive);
        assertEquals(VPNMode.V2RAY, VpnStatus.getVpnMode());
    }

    @Test
    public void startV2rayAsksConsentFirst() throws InterruptedException {
        ShadowVpnService.setPrepareResult(CONSENT);
        MainActivity activity = launch("START_V2RAY");
        ShadowActivity shadow = shadowOf(activity);
        Intent asked = shadow.getNextStartedActivityForResult().intent;
        assertEquals(CONSENT.getAction(), asked.getAction());
        assertFalse(activity.isFinishing());
        // Granting consent lets the activity finish and the v2ray start go ahead.
        shadow.receiveResult(asked, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        TestSupport.idleUntil(VpnStatus::isVPNActive);
        assertEquals(VPNMode.V2RAY, VpnStatus.getVpnMode());

        VpnStatus.updateState(VPNMode.NONE, "DISCONNECTED");
        activity = launch("START_V2RAY");
        shadow = shadowOf(activity);
        // Refused consent still finishes the activity but leaves the mode at NONE.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertEquals(VPNMode.NONE, VpnStatus.getVpnMode());
    }

    @Test
    public void stopV2ray() throws InterruptedException {
        ShadowVpnService.setPrepareResult(null);
        VpnStatus.updateState(VPNMode.V2RAY, "CONNECTED");
        assertTrue(launch("STOP_V2RAY").isFinishing());
        TestSupport.idleUntil(() -> VpnStatus.getLastState().equals("DISCONNECTED"));
    }
}
