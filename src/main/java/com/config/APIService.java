/*
 * Each executeGet starts a new thread that reads the whole body, then posts the result to the main
 * looper's handler for the one stored listener. The listener is read only when the posted task
 * runs, so it must be set before the reply arrives.
 */
package com.config;

import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends GET requests off the main thread and hands each reply's body to the listener on the main
 * thread: the body of any reply, error statuses included, and "" when no reply comes.
 */
public class APIService {
    private final Handler handler;
    private OnResponseDataListener onResponseDataListener;

    public APIService(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    public void setOnResponseDataListener(OnResponseDataListener onResponseDataListener) {
        this.onResponseDataListener = onResponseDataListener;
    }

    public void executeGet(String url) {
        new Thread(() -> {
            String body = read(url);
            handler.post(() -> onResponseDataListener.onResponse(body));
        }).start();
    }

    private static String read(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Statuses of 400 and above keep their body in the error stream, which can be null;
            // the loop below then reads nothing and the result is an empty string.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
                    : connection.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; in != null && (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            connection.disconnect();
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A bad URL, a timeout or a refused connection each end here as an IOException.
            return "";
        }
    }

    public interface OnResponseDataListener {
        void onResponse(String data);
    }
}
