/*
 * Holds process-wide static state that the lifecycle callbacks, registered on itself in onCreate,
 * keep current: the Application instance, the number of started activities and the resumed
 * activity. Until onCreate runs, getAppInstance returns null. notify posts a plain notification
 * with a stock warning icon under the given id, reusing one channel.
 */
package com.renvanor;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

public class AppGLTunnel extends Application implements Application.ActivityLifecycleCallbacks {
    private static final String CHANNEL_ID = "messages";
    private static AppGLTunnel appInstance;
    private static Activity activity;
    /**
     * Starts add one and stops remove one, so it reads 0 only once every started activity has
     * stopped; a hand-over between two activities briefly reads 2.
     */
    private static int startedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        appInstance = this;
        registerActivityLifecycleCallbacks(this);
    }

    public static AppGLTunnel getAppInstance() {
        return appInstance;
    }

    public static boolean isAppInBackground() {
        return startedActivities == 0;
    }

    /**
     * The activity now in front, or null.
     */
    public static Activity getActivity() {
        return activity;
    }

    public static void notify(Context context, String title, String message, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist from API 26; creating one whose id already exists keeps it and at
            // most updates its name, so this can run on every call.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        manager.notify(id, builder.setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle(title).setContentText(message).build());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        AppGLTunnel.activity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Clears only when the stored activity is the one pausing, so a pause from another
        // activity keeps the current reference.
        if (AppGLTunnel.activity == activity)
            AppGLTunnel.activity = null;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
