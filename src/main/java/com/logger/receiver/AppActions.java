/*
 * Action name and message code for the app's UI broadcast.
 */
package com.logger.receiver;

public class AppActions {
    public static final String ACTION_MESSAGE_UI = "com.renvanor.MESSAGE_UI";
    public static final int MSG_STATE_STOP_SUCCESS = 1;
}
