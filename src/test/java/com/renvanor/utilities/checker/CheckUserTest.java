/*
 * Tests CheckUser and ManagerCheckUser against a TestSupport Server that answers each request path
 * with a fixed JSON body and records the paths it was asked for. Each test sets the connection
 * mode, registers callbacks that append to results, and starts a check or kill. It then idles
 * until a condition holds before asserting on the callback values, toasts, dialogs, notifications
 * and request paths.
 */
package com.renvanor.utilities.checker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.renvanor.TestSupport;
import com.renvanor.TestSupport.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CheckUserTest {
    /**
     * One connection open out of two allowed. TEXT is the expected rendering: 5 days shows as "05"
     * and 1/2 connections as "01/02".
     */
    private static final String WITHIN_LIMIT =
            "{\"limit_connection\":2,\"count_connection\":1,\"expiration_days\":5,\"expiration_date\":\"2027-01-31\"}";
    private static final String TEXT = "User: alice\nValid until: 2027-01-31 (05 days)\nConnections: 01/02";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects callback values in arrival order. JUnit builds a new instance per test, so the list
     * starts empty each time.
     */
    private final List<Object> results = new ArrayList<>();

    @Test
    public void checkFillsTextAndLimit() throws Exception {
        TestSupport.setMode("SSH_DIRECT");
        try (Server server = new Server(path -> WITHIN_LIMIT)) {
            CheckUser checkUser = new CheckUser(app, server.url(), "alice");
            checkUser.setOnExpirationDate(results::add);
            // Joins limit and count as "2/1". The assertion below expects this entry before the
            // text, so it also checks callback order.
            checkUser.setOnLimitAccess((limit, count) -> results.add(limit + "/" + count));
            checkUser.start();
            // The requests run asynchronously, so this waits until both callbacks have fired.
            TestSupport.idleUntil(() -> results.size() == 2);
            assertEquals(List.of("2/1", TEXT), results);
            // A check sends exactly one request, to /check/ followed by the user name.
            assertEquals(List.of("/check/alice"), server.paths);
        }
    }

    @Test
    public void checkErrorToastsAndV2raySkips() throws Exception {
        TestSupport.setMode("SSH_DIRECT");
        try (Server server = new Server(path -> "{\"error\":\"no such user\"}")) {
            CheckUser checkUser = new CheckUser(app, server.url(), "bob");
            checkUser.setOnExpirationDate(results::add);
            checkUser.start();
            TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);
            // The server's error string follows a fixed prefix in the toast, and no expiration
            // text is delivered.
            assertEquals("User check failed: no such user", ShadowToast.getTextOfLatestToast());
            assertTrue(results.isEmpty());

            // In V2RAY_PROXY mode a second start sends no request. The sleep gives any stray
            // request time to arrive before the path count is checked.
            TestSupport.setMode("V2RAY_PROXY");
            checkUser.start();
            Thread.sleep(200);
            assertEquals(1, server.paths.size());
        }
    }

    @Test
    public void killReportsSuccessOrGivesUpAfterTenRequests() throws Exception {
        try (Server server = new Server(path -> "{\"success\":true}")) {
            CheckUser checkUser = new CheckUser(app, server.url(), "alice");
            checkUser.setOnKillUser(results::add);
            checkUser.killUser();
            TestSupport.idleUntil(() -> !results.isEmpty());
            assertEquals(List.of(true), results);
        }
        results.clear();
        // "{}" has no success field, so the kill is retried until ten requests have been made, and
        // then false is reported.
        try (Server server = new Server(path -> "{}")) {
            CheckUser checkUser = new CheckUser(app, server.url(), "alice");
            checkUser.setOnKillUser(results::add);
            checkUser.killUser();
            TestSupport.idleUntil(() -> !results.isEmpty());
            // Waits and then drains the main looper, so any late extra result or request would
            // show up in the assertions.
            Thread.sleep(300);
            shadowOf(app.getMainLooper()).idle();
            assertEquals(List.of(false), results);
            assertEquals(10, server.paths.size());
            assertEquals("/kill/alice", server.paths.get(9));
        }
    }

    @Test
    public void managerShowsDialogOrNotification() throws Exception {
        TestSupport.setMode("SSH_DIRECT");
        try (Server server = new Server(path -> WITHIN_LIMIT)) {
            // An Activity context gets the result as a dialog. The application context below gets
            // notification id 5 instead.
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            ManagerCheckUser.start(activity, server.url(), "alice", null);
            TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals(TEXT, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

            ManagerCheckUser.start(app, server.url(), "alice", null);
            TestSupport.idleUntil(() -> notification(5) != null);
            assertEquals(TEXT, notification(5).extras.getString(Notification.EXTRA_TEXT));
        }
    }

    @Test
    public void managerOverLimitKillsAndStops() throws Exception {
        TestSupport.setMode("SSH_DIRECT");
        // Count 2 exceeds limit 1, so the manager is expected to check, kill, show notification 10
        // and then run the stop callback.
        try (Server server = new Server(path -> path.startsWith("/kill/") ? "{\"success\":true}"
                : "{\"limit_connection\":1,\"count_connection\":2,\"expiration_days\":5,\"expiration_date\":\"x\"}")) {
            ManagerCheckUser.start(app, server.url(), "carol", () -> results.add("stopped"));
            TestSupport.idleUntil(() -> !results.isEmpty());
            assertEquals(List.of("/check/carol", "/kill/carol"), server.paths);
            assertEquals("This account has more connections open than it allows",
                    notification(10).extras.getString(Notification.EXTRA_TEXT));
        }
    }

    /**
     * Returns the notification posted under the given id, as recorded by the Robolectric shadow,
     * or null if none has been posted.
     */
    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }
}
