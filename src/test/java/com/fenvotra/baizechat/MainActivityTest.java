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
        server.answer("/api/login", 200, "{\"token\":\"token-1\"}");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_panel).getVisibility());

        ((EditText) activity.findViewById(R.id.password_input)).setText("secret");
        activity.findViewById(R.id.login_button).performClick();

        waitUntil(() -> activity.findViewById(R.id.chat_panel).getVisibility() == View.VISIBLE);
        assertEquals("token-1", new AuthStore(activity).getToken());
        assertTrue(server.next().getBody().readUtf8().contains("\"password\":\"secret\""));
    }
}
