/*
 * Runs the app end to end for a person to read, with no assertions: after each step, the visible
 * screen text is printed as an indented tree. It logs in only when the login panel shows, and
 * stops when the chat panel does not show afterwards. It then sends one message and waits for the
 * send button to come back. No TestServer rule is used, so requests go to whatever server the
 * property names.
 */
package com.fenvotra.baizechat;

import static com.fenvotra.baizechat.TestServer.waitUntil;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on its host here, Robolectric, against the server that -Dbaizechat.server names:
 * logs in with -Dapp.password, sends -Dapp.message and prints what the screen shows after each
 * step. Surefire runs it only when it is named: see the README.
 */
@RunWith(RobolectricTestRunner.class)
public final class RunApp {
    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        print(activity, "start");
        if (MainActivityTest.shown(activity, R.id.login_panel)) {
            MainActivityTest.login(activity, System.getProperty("app.password", ""));
            // Waits until the login button is enabled again, taken as the end of the login
            // request. waitUntil fails the run after its 500 rounds.
            waitUntil(() -> activity.findViewById(R.id.login_button).isEnabled());
            print(activity, "login");
        }
        // Ends quietly when the chat was not reached, for example after a refused login.
        if (!MainActivityTest.shown(activity, R.id.chat_panel)) return;
        ((EditText) activity.findViewById(R.id.message_input)).setText(System.getProperty("app.message", "你好"));
        activity.findViewById(R.id.send_button).performClick();
        waitUntil(() -> activity.findViewById(R.id.send_button).isEnabled());
        print(activity, "send");
    }

    private static void print(MainActivity activity, String step) {
        System.out.println("==== screen after " + step);
        print(activity.findViewById(R.id.drawer_layout), "");
    }

    /** Visible text, and every row of a list, whether or not it has been laid out. */
    private static void print(View view, String indent) {
        // A hidden view's whole subtree is skipped, whether the view is GONE or INVISIBLE.
        if (view.getVisibility() != View.VISIBLE) return;
        // Text views with no text print nothing. An EditText is a TextView, so typed input prints
        // too.
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ListView) {
            ListView list = (ListView) view;
            // Rows come from the adapter rather than from the children, so rows not yet laid out
            // still print. Each row is built fresh, with no recycled view, and indented two more
            // spaces.
            for (int index = 0; index < list.getAdapter().getCount(); index++) {
                print(list.getAdapter().getView(index, null, list), indent + "  ");
            }
        } else if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                print(((ViewGroup) view).getChildAt(index), indent);
            }
        }
    }
}
