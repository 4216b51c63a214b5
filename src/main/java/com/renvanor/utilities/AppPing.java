package com.renvanor.utilities;

import android.os.SystemClock;

import com.logger.VpnStatus;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Measures how long an HTTPS request to /generate_204 on the given host takes, repeating every
 * interval seconds for as long as VpnStatus reports the VPN active.
 */
public class AppPing {
    private final int interval;
    private Thread thread;
    private Runnable runnable;
    private final String host;
    private volatile long lastPing = -1;

    public AppPing(int interval, String host) {
        this.interval = interval;
        this.host = host;
    }

    private void testConnection() {
        try {
            // Only the host is given; the scheme and path are fixed here.
            URL url = new URL("https", host, "/generate_204");
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(30000);
            httpURLConnection.setReadTimeout(30000);
            httpURLConnection.setRequestProperty("Connection", "close");
            httpURLConnection.setInstanceFollowRedirects(true);
            httpURLConnection.setUseCaches(true);

            // elapsedRealtime is monotonic, so the measured time is not affected by wall-clock
            // changes.
            long startTime = SystemClock.elapsedRealtime();
            int response = httpURLConnection.getResponseCode();
            long stopTime = SystemClock.elapsedRealtime();

            // Only an empty success counts. Any other reply, such as a page with content, leaves
            // lastPing unchanged (-1 until the first success).
            if (response == HttpURLConnection.HTTP_NO_CONTENT
                    || (response == HttpURLConnection.HTTP_OK && httpURLConnection.getContentLength() == 0)
            ) {
                this.lastPing = stopTime - startTime;
            }
            httpURLConnection.disconnect();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void start() {
        if (runnable == null)
            runnable = () -> {
                try {
                    while (VpnStatus.isVPNActive()) {
                        testConnection();
                        // interval is in seconds; for example, 5 sleeps 5000 ms.
                        Thread.sleep(interval * 1000L);
                    }
                } catch (InterruptedException ignored) {

                }
            };
        // At most one thread runs per instance. After stop(), or once the loop has ended, a later
        // start() builds a new thread around the same runnable.
        if (thread == null || !thread.isAlive()) {
            thread = new Thread(runnable);
            thread.start();
        }
    }

    /**
     * The last measured time in ms, or -1 until the first empty success.
     */
    public long getLastPing() {
        return lastPing;
    }

    public void stop() {
        if (thread != null) {
            // Interrupting the sleep throws InterruptedException, which ends the loop. The loop
            // also ends by itself once the VPN is inactive.
            thread.interrupt();
            thread = null;
        }
    }
}
