/*
 * Runs one account check 200 ms after start and shows its results as dialogs or notifications. The
 * expiry text becomes a notification when the app is in the background or the context is not an
 * Activity, and a success dialog otherwise. When the count exceeds a non-negative limit and a
 * StopVpn is set, it asks the server to kill the user, stops the VPN if that kill succeeds, and
 * shows a limit notification or error dialog. The two static references are shared by all
 * instances, so each new dialog closes the one it replaces.
 */
package com.renvanor.utilities.checker;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.config.helper.AppConfigHelper;
import com.config.models.AppConfig;
import com.renvanor.AppGLTunnel;
import com.renvanor.R;
import com.renvanor.dialogs.DialogError;
import com.renvanor.dialogs.DialogSuccess;

import java.util.concurrent.atomic.AtomicReference;

public class ManagerCheckUser {

    private final Handler handler;
    private final String url;
    private final String username;
    private StopVpn stopVpn;
    private Context context;
    private final static AtomicReference<DialogSuccess> dialogSuccessAtomicReference = new AtomicReference<>();
    private final static AtomicReference<DialogError> dialogErrorAtomicReference = new AtomicReference<>();


    public ManagerCheckUser(Context context, String url, String username) {
        this.context = context;
        this.url = url;
        this.username = username;
        handler = new Handler(Looper.getMainLooper());
    }

    public void start() {
        AppConfigHelper.init();
        AppConfig appConfig = AppConfigHelper.getAppConfig();
        String image_validate = appConfig.getApp_dialog_image_validate();
        String image_limit = appConfig.getApp_dialog_image_limit_exceeded();
        CheckUser checkUser = new CheckUser(context, url, username);
        checkUser.setOnExpirationDate(message -> {
            if (AppGLTunnel.isAppInBackground() || !(context instanceof Activity)){
                AppGLTunnel.notify(context, context.getString(R.string.validate), message, 5);
            }else {
                // A finishing Activity is swapped for the app's current one, so the getString
                // calls and later checks use a live context.
                if (((Activity)context).isFinishing())
                    context = AppGLTunnel.getActivity();
                handler.post(() -> {
                    DialogSuccess success = new DialogSuccess(AppGLTunnel.getActivity(), image_validate);
                    success.create(context.getString(R.string.validate), message);
                    // getAndSet then close keeps one success dialog open; a later check's dialog
                    // closes the earlier one.
                    DialogSuccess old = dialogSuccessAtomicReference.getAndSet(success);
                    if (old != null){
                        old.close();
                    }
                });
            }
        });
        checkUser.setOnLimitAccess((limit, count) -> {

            if (context instanceof Activity && ((Activity)context).isFinishing())
                context = AppGLTunnel.getActivity();

            // Example: limit 2 with count 3 triggers the kill; limit 2 with count 2, or limit -1
            // with any count, does nothing.
            if (limit > -1 && limit < count && stopVpn != null) {
                // The kill callback is set only now, just before killUser, which requires it.
                checkUser.setOnKillUser(success -> {
                    if (success)
                        stopVpn.stop();
                });
                checkUser.killUser();
                handler.post(() -> {
                    // Any open success dialog is closed before the limit warning is shown.
                    DialogSuccess old = dialogSuccessAtomicReference.get();
                    if (old != null)
                        old.close();
                    if (AppGLTunnel.isAppInBackground() || !(context instanceof Activity)){
                        AppGLTunnel.notify(context, context.getString(R.string.limit_connection),
                                context.getString(R.string.limit_connection_exceeded), 10);
                    }else {
                        DialogError dialogError = new DialogError(context, image_limit);
                        dialogError.create(context.getString(R.string.limit_connection),
                                context.getString(R.string.limit_connection_exceeded));
                        DialogError oldError = dialogErrorAtomicReference.getAndSet(dialogError);
                        if (oldError != null)
                            oldError.close();
                    }
                });
            }

        });
        // The check starts through the main-looper handler after 200 ms rather than at once.
        handler.postDelayed(checkUser::start, 200);
    }


    /**
     * Convenience entry that sets the StopVpn before starting, which the limit path needs in order
     * to act.
     */
    public static void start(Context context, String url, String username, StopVpn stopVpn) {
        ManagerCheckUser checkUser = new ManagerCheckUser(context, url, username);
        checkUser.setStopVpn(stopVpn);
        checkUser.start();
    }

    public void setStopVpn(StopVpn stopVpn) {
        this.stopVpn = stopVpn;
    }

    public interface StopVpn {
        void stop();
    }
}
