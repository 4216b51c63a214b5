/*
 * Asks a server about a user's account and passes the results to optional callbacks. URLs are the
 * base url followed by "/check/" or "/kill/" and the username; one that does not parse as a URL is
 * never requested. start sends the check request, and onResponseListener parses the JSON reply
 * into a toast on error, or a limit report and a filled-in message text. killUser sends the kill
 * request and reports its outcome through onKillUser, which has to be set first because the reply
 * handler calls it without a null check.
 */
package com.renvanor.utilities.checker;

import android.content.Context;
import android.text.Html;

import androidx.collection.ArrayMap;

import com.config.APIService;
import com.config.helper.AppConfigHelper;
import com.config.helper.ConfigHelper;
import com.config.models.Config;
import com.config.utilities.JsonParser;
import com.renvanor.R;
import com.google.gson.JsonObject;
import com.logger.VpnStatus;

import es.dmoral.toasty.Toasty;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class CheckUser {
    protected final String url;
    protected OnExpirationDate onExpirationDate;
    protected OnLimitAccess onLimitAccess;
    protected OnKillUser onKillUser;
    protected final Context context;
    protected String username;
    private static final String PATH_CHECK = "/check/";
    private static final String PATH_KILL = "/kill/";
    private int currentRetry = 0;


    public CheckUser(Context context, String url, String username) {
        this.context = context;
        this.url = url;
        this.username = username;
    }

    /**
     * Plain concatenation: base "B", "/check/" and user "ana" give "B/check/ana"; a base ending in
     * "/" yields a double slash.
     */
    private String buildUrl(String checker, String username) {
        return this.url + checker + username;
    }
    private String validateUrl(String url) {
        try {
            // A "#" in the username would start a URL fragment, so it is escaped to keep it in the
            // path; new URL then checks only that the string parses.
            String encodedURL = url.replace("#", "%23");
            return new URL(encodedURL).toString();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public void killUser() {
        String killUrl = validateUrl(buildUrl(PATH_KILL, this.username));
        if (killUrl != null && context != null) {
            // result is never set to true, so the fallback report below always sends false.
            AtomicBoolean result = new AtomicBoolean(false);
            AtomicInteger requests = new AtomicInteger(1);
            final APIService apiService = new APIService(context);
            apiService.setOnResponseDataListener(res -> {
                // Each reply is handled once. A reply with neither success nor error asks again, at
                // most 10 requests in all, and then false is reported.
                // An empty response while not CONNECTED is reported as a successful kill.
                if (res.isEmpty() && !VpnStatus.getLastState().equals("CONNECTED")){
                    onKillUser.onKill(true);
                    return;
                }
                JsonObject object = JsonParser.jsonObject(res);
                if (object != null && object.get("success") != null){
                    onKillUser.onKill(object.get("success").getAsBoolean());
                    return;
                }
                if ((object == null || object.get("error") == null) && requests.incrementAndGet() <= 10) {
                    apiService.executeGet(killUrl);
                    return;
                }
                onKillUser.onKill(result.get());
            });
            apiService.executeGet(killUrl);
        }
    }

    public void start() {
        Config configDefault = ConfigHelper.getConfigDefault();
        // V2Ray configs skip the check entirely, so no callback fires for them.
        if (configDefault.getConfig_mode().equals(Config.V2RAY) ||
                configDefault.getConfig_mode().equals(Config.V2RAY_PROXY) ||
                configDefault.getConfig_mode().equals(Config.V2RAY_SSL_PROXY)){
            return;
        }
        String checkUrl = validateUrl(buildUrl(PATH_CHECK, this.username));
        // currentRetry caps requests at 10 per instance, counting the first. A response that is
        // not JSON calls start() again.
        if (checkUrl!= null && context != null && currentRetry < 10){
            final APIService apiService = new APIService(context);
            apiService.setOnResponseDataListener(this::onResponseListener);
            apiService.executeGet(checkUrl);
            currentRetry++;
        }
    }

    /**
     * Handles a check reply: a non-JSON reply asks again through start, under the same cap of 10
     * requests; an "error" field shows a toast and stops.
     */
    public void onResponseListener(String data) {
        JsonObject object = JsonParser.jsonObject(data);
        if (object == null) {
            start();
            return;
        }
        String error = null;
        if (object.get("error") != null)
            error = object.get("error").getAsString();
        if (error != null){
            Toasty.error(context, context.getString(R.string.error_chk_user, error),
                    Toasty.LENGTH_SHORT).show();
            return;
        }

        int limit_connection = JsonParser.getInteger("limit_connection", object);
        int count_connection = JsonParser.getInteger("count_connection", object);
        int expiration_days = JsonParser.getInteger("expiration_days", object);
        String expiration_date = JsonParser.getString("expiration_date", object);

        // The limit callback fires only when the app config has the limiter switched on.
        if (onLimitAccess != null && AppConfigHelper.getAppConfig().getApp_limiter_is_active()){
            onLimitAccess.onLimit(limit_connection, count_connection);
        }

        Map<String, String> variables = new ArrayMap<>();
        variables.put("{username}", this.username);
        variables.put("{validate}", expiration_date);
        // Counts are padded to two digits: 5 becomes "05", 123 stays "123", -1 becomes "-1".
        variables.put("{days}", String.format(Locale.ENGLISH, "%02d", expiration_days));
        variables.put("{connections}", String.format(Locale.ENGLISH, "%02d", count_connection));
        variables.put("{limit_connections}", String.format(Locale.ENGLISH, "%02d", limit_connection));

        // The template is HTML; String.valueOf keeps only the plain text of the styled result
        // before placeholders are filled.
        String text = String.valueOf(Html.fromHtml(AppConfigHelper.getAppConfig().getApp_text_check_user()));

        for (Map.Entry<String, String> v : variables.entrySet()) {
            // replace swaps every occurrence of a placeholder, so "{days}" appearing twice with 5
            // days gives "05" in both places.
            if (text.contains(v.getKey())) text = text.replace(v.getKey(), v.getValue());
        }

        if (onExpirationDate != null)
            onExpirationDate.onDate(text);
    }

    public interface OnExpirationDate {
        void onDate(String text);
    }

    public interface OnLimitAccess {
        void onLimit(int limit, int count);
    }

    public interface OnKillUser {
        void onKill(boolean success);
    }

    public void setOnExpirationDate(OnExpirationDate onExpirationDate) {
        this.onExpirationDate = onExpirationDate;
    }

    public void setOnLimitAccess(OnLimitAccess onLimitAccess) {
        this.onLimitAccess = onLimitAccess;
    }

    public void setOnKillUser(OnKillUser onKillUser) {
        this.onKillUser = onKillUser;
    }
}
