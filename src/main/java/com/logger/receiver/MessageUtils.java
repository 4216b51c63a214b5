package com.logger.receiver;

import android.content.Context;
import android.content.Intent;

public class MessageUtils {

    /**
     * Sends a message to the app's own UI as a broadcast on AppActions.ACTION_MESSAGE_UI.
     */
    public static void sendMessageUI(Context context, int message, String text) {
        Intent intent = new Intent(AppActions.ACTION_MESSAGE_UI);
        intent.setPackage(context.getPackageName());
        intent.putExtra("message", message);
        intent.putExtra("text", text);
        context.sendBroadcast(intent);
    }
}
