/*
 * Under Robolectric, checks that notify posts a notification readable back by its id from the
 * shadow NotificationManager, that two tile clicks start and then stop an SSH tunnel, and that
 * DialogSuccess shows its title, message and asset icon and then closes.
 */
package com.renvanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ImageView;

import com.logger.VPNMode;
import com.logger.VpnStatus;
import com.renvanor.dialogs.DialogSuccess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class AppGLTunnelTest {

    @Test
    public void appNotifies() {
        Context app = RuntimeEnvironment.getApplication();
        // Robolectric builds the application named in the manifest, so this confirms AppGLTunnel
        // is that class and its static state is live.
        assertTrue(app instanceof AppGLTunnel);
        AppGLTunnel.notify(app, "Title", "Text", 7);
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(7);
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void tileStartsAndStops() throws InterruptedException {
        VpnStatus.updateState(VPNMode.NONE, "DISCONNECTED");
        ShadowVpnService.setPrepareResult(null);
        // The stored default config's mode picks the tunnel the tile starts; SSH_DIRECT leads to
        // the SSH mode asserted below.
        TestSupport.setMode("SSH_DIRECT");
        AppTileService tile = Robolectric.setupService(AppTileService.class);
        tile.onClick();
        TestSupport.idleUntil(VpnStatus::isVPNActive);
        assertEquals(VPNMode.SSH, VpnStatus.getVpnMode());
        // Now isVPNActive is true, so this click takes the stop branch.
        tile.onClick();
        TestSupport.idleUntil(() -> VpnStatus.getLastState().equals("DISCONNECTED"));
    }

    @Test
    public void dialogShowsAndCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DialogSuccess dialog = new DialogSuccess(activity, "dialog_validate.png");
        dialog.create("Title", "Message");
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(shown).getTitle().toString());
        assertEquals("Message", shadowOf(shown).getMessage().toString());
        // A drawable here shows the named asset was opened and decoded; loadImage gives null on an
        // IOException, which would leave the icon empty.
        assertNotNull(((ImageView) shown.findViewById(android.R.id.icon)).getDrawable());
        dialog.close();
        assertFalse(shown.isShowing());
    }
}
