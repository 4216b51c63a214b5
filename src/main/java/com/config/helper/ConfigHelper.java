package com.config.helper;

import android.content.Context;

import com.config.models.Config;
import com.google.gson.Gson;
import com.renvanor.AppGLTunnel;

public class ConfigHelper {
    /**
     * The default config is kept as JSON, such as {"config_mode":"SSH_DIRECT"}, under KEY_DEFAULT
     * in the SharedPreferences file PREFS (shared_prefs/config.xml).
     */
    public static final String PREFS = "config";
    public static final String KEY_DEFAULT = "config_default";

    public static Config getConfigDefault() {
        String json = AppGLTunnel.getAppInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_DEFAULT, "{}");
        return new Gson().fromJson(json, Config.class);
    }
}
