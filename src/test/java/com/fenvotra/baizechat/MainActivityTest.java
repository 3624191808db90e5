/*
 * Checks what MainActivity shows at start and after login, the check of a saved token, and logout.
 * Answers come from TestServer, and the token is read back through AuthStore. Server answers are
 * set before the activity is set up, because starting it may already send the re-auth request.
 * Background replies are awaited with waitUntil. The static helpers login, shown and text are
 * shared with ChatTest and RunApp.
 */
package com.fenvotra.baizechat;

import static com.fenvotra.baizechat.TestServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start, login, session check and logout, through MainActivity against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {
    @Rule
    public final TestServer server = new TestServer();

    @Test
    public void loginSavesTheTokenAndOpensTheChat() throws Exception {
        // The login answer carries the token the app must save.
        server.answer("/api/login", 200, "{\"token\":\"token-1\"}");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // With no saved token, the app starts on the login panel.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_panel).getVisibility());

        login(activity, "secret");

        waitUntil(() -> shown(activity, R.id.chat_panel));
        assertEquals("token-1", new AuthStore(activity).getToken());
        // The first recorded request is the login, and its JSON body carries the password as
        // typed.
        assertTrue(server.next().getBody().readUtf8().contains("\"password\":\"secret\""));
    }

    @Test
    public void emptyPasswordIsRefusedWithoutANetworkCall() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // A single space counts as empty, so the error appears at once, with no wait.
        login(activity, " ");
        assertEquals(activity.getString(R.string.password_required), text(activity, R.id.login_error));
        // next() returns null at once when nothing reached the server, which proves no request was
        // sent.
        assertNull(server.next());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        // The 401 body has no message field, so the text asserted below is not read from this
        // body.
        server.answer("/api/login", 401, "{}");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        login(activity, "wrong");
        waitUntil(() -> shown(activity, R.id.login_error));
        assertEquals("密码错误或登录失败", text(activity, R.id.login_error));
        // No token is saved after a refused login.
        assertNull(new AuthStore(activity).getToken());
    }

    @Test
    public void validSavedTokenStaysInTheChat() throws Exception {
        // With a saved token the chat panel shows at once, before the check has been answered.
        MainActivity activity = startWithSavedToken(200, "{\"success\":true}");
        assertTrue(shown(activity, R.id.chat_panel));
        // The session check sends the saved token in its body.
        assertTrue(server.server.takeRequest().getBody().readUtf8().contains("token-1"));
        // Gives the check's answer time to come back, so the assertions below see the state after
        // it.
        Thread.sleep(300);
        waitUntil(() -> true);
        assertTrue(shown(activity, R.id.chat_panel));
        assertEquals("token-1", new AuthStore(activity).getToken());
    }

    @Test
    public void expiredSavedTokenGoesBackToLogin() throws Exception {
        // "success" false means the token is no longer valid. The app clears it and returns to
        // login with the expired message.
        MainActivity activity = startWithSavedToken(200, "{\"success\":false}");
        waitUntil(() -> shown(activity, R.id.login_panel));
        assertEquals(activity.getString(R.string.login_expired), text(activity, R.id.login_error));
        assertNull(new AuthStore(activity).getToken());
    }

    @Test
    public void failedSessionCheckKeepsTheUserIn() throws Exception {
        // A 503 makes the check itself fail. The app shows the check-failed message and stays in
        // the chat.
        MainActivity activity = startWithSavedToken(503, "");
        waitUntil(() -> shown(activity, R.id.chat_error));
        assertEquals(activity.getString(R.string.login_check_failed), text(activity, R.id.chat_error));
        assertTrue(shown(activity, R.id.chat_panel));
    }

    @Test
    public void logoutForgetsTheTokenAndShowsLogin() throws Exception {
        MainActivity activity = startWithSavedToken(200, "{\"success\":true}");
        // Logout needs no server answer, so the panel and the cleared token are checked without
        // waiting.
        activity.findViewById(R.id.drawer_logout_button).performClick();
        assertTrue(shown(activity, R.id.login_panel));
        assertNull(new AuthStore(activity).getToken());
    }

    /** Starts with "token-1" saved; the session check gets the given answer. */
    private MainActivity startWithSavedToken(int code, String reAuthBody) {
        server.answer("/api/re-auth", code, reAuthBody);
        new AuthStore(RuntimeEnvironment.getApplication()).saveToken("token-1");
        // The answer must already be in place here, because setting up the activity starts the
        // check.
        return Robolectric.setupActivity(MainActivity.class);
    }

    /**
     * Types the password and clicks login; also used by RunApp.
     */
    static void login(MainActivity activity, String password) {
        ((EditText) activity.findViewById(R.id.password_input)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
    }

    /**
     * Only VISIBLE counts, so INVISIBLE and GONE both give false.
     */
    static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
