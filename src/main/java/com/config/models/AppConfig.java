/*
 * Four settings that Gson fills by matching JSON keys to these field names, so renaming a field
 * stops its key from loading; an absent key leaves false or null.
 */
package com.config.models;

/**
 * The app's settings, loaded from assets/app_config.json.
 */
public class AppConfig {
    private boolean app_limiter_is_active;
    private String app_text_check_user;
    private String app_dialog_image_validate;
    private String app_dialog_image_limit_exceeded;

    public boolean getApp_limiter_is_active() {
        return app_limiter_is_active;
    }

    public String getApp_text_check_user() {
        return app_text_check_user;
    }

    public String getApp_dialog_image_validate() {
        return app_dialog_image_validate;
    }

    public String getApp_dialog_image_limit_exceeded() {
        return app_dialog_image_limit_exceeded;
    }
}
