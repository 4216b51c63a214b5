/*
 * Loads the app settings from the JSON asset into one static AppConfig on first use and caches it;
 * the asset is read again only while the cache is still null.
 */
package com.config.helper;

import com.config.models.AppConfig;
import com.google.gson.Gson;
import com.renvanor.AppGLTunnel;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public class AppConfigHelper {
    private static AppConfig appConfig;

    public static void init() {
        try (Reader reader = new InputStreamReader(AppGLTunnel.getAppInstance().getAssets()
                .open("app_config.json"), StandardCharsets.UTF_8)) {
            appConfig = new Gson().fromJson(reader, AppConfig.class);
        } catch (IOException e) {
            // A missing or unreadable asset becomes an unchecked exception instead of leaving the
            // cache null.
            throw new IllegalStateException("assets/app_config.json can't be read", e);
        }
    }

    public static AppConfig getAppConfig() {
        if (appConfig == null)
            init();
        return appConfig;
    }
}
