package com.fenvotra.baizechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ApiClient's event-stream parsing and error messages, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public final class ApiClientTest {
    private static final String STREAM = "/api/chat/stream";

    @Rule
    public final TestServer server = new TestServer();
    private final ApiClient client = new ApiClient();

    @Test
    public void eachDoneMarkerCompletesAfterStatusAndContent() throws Exception {
        for (String done : new String[] {"[DONE]", "{\"done\":true}", "{\"status\":\"DONE\"}"}) {
            server.answer(STREAM, 200, "event: ping\ndata: {\"status_message\":\"s\",\"content\":\"a\"}\n\n"
                    + "data: \ndata: {\"content\":\"b\"}\ndata: " + done + "\ndata: {\"content\":\"late\"}\n");
            assertEquals("[status:s, content:a, content:b, done]", stream("token"));
        }
    }

    @Test
    public void errorFieldsAndErrorStatusEndTheStream() throws Exception {
        server.answer(STREAM, 200, "data: {\"error\":false,\"content\":\"a\"}\ndata: {\"error\":null}\n"
                + "data: {\"error\":\" \"}\ndata: {\"content\":\"b\",\"error\":\"boom\"}\ndata: [DONE]\n");
        assertEquals("[content:a, content:b, error:boom]", stream("token"));
        server.answer(STREAM, 200, "data: {\"error\":true}\n");
        assertEquals("[error:true]", stream("token"));
        server.answer(STREAM, 200, "data: {\"status\":\"error\"}\n");
        assertEquals("[error:服务器生成回答失败]", stream("token"));
    }

    @Test
    public void brokenStreamsReportErrors() throws Exception {
        server.answer(STREAM, 200, "data: {\"content\":\"a\"}\n");
        assertEquals("[content:a, error:聊天流意外结束，请重试]", stream("token"));
        server.answer(STREAM, 200, "data: {not json\n");
        assertEquals("[error:连接中断，请保持网络连接后重试]", stream("token"));
        server.answer(STREAM, 200, "data: " + repeat('x', 128 * 1024 + 1) + "\n");
        assertEquals("[error:连接中断，请保持网络连接后重试]", stream("token"));
    }

    @Test
    public void httpCodesMapToMessages() throws Exception {
        String[][] cases = {{"401", "登录状态已失效，请重新登录"}, {"429", "请求过于频繁，请稍后重试"},
                {"502", "服务器暂时不可用，请稍后重试"}, {"404", "请求失败（404）"}};
        for (String[] item : cases) {
            server.answer(STREAM, Integer.parseInt(item[0]), "");
            assertEquals("[error:" + item[1] + "]", stream("token"));
        }
    }

    @Test
    public void invalidTokenAndLongPromptNeverReachTheServer() throws Exception {
        assertEquals("[error:登录状态无效，请重新登录]", stream(" "));
        Recorder recorder = new Recorder();
        client.streamChat("token", repeat('x', ChatMessage.MAX_PROMPT_CHARS + 1), "m", null, false, null, recorder);
        assertEquals("[error:聊天内容过长，请缩短后重试]", recorder.await());
        assertNull(server.next());
    }

    @Test
    public void jsonRepliesAreCheckedForSizeAndForm() throws Exception {
        server.answer("/api/re-auth", 200, "{\"success\":\"" + repeat('x', 64 * 1024) + "\"}");
        assertEquals("error:服务器响应过大", checkLogin());
        server.answer("/api/re-auth", 200, "[]");
        assertEquals("error:服务器响应格式错误", checkLogin());
        server.answer("/api/re-auth", 200, "{\"success\":true}");
        assertEquals("true", checkLogin());
    }

    private String stream(String token) throws InterruptedException {
        Recorder recorder = new Recorder();
        client.streamChat(token, "hello", "m", null, false, null, recorder);
        return recorder.await();
    }

    private String checkLogin() throws InterruptedException {
        List<String> result = new ArrayList<>();
        CountDownLatch latch = new CountDownLatch(1);
        client.checkLogin("token", new ApiClient.ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean value) {
                result.add(String.valueOf(value));
                latch.countDown();
            }

            @Override
            public void onError(String error) {
                result.add("error:" + error);
                latch.countDown();
            }
        });
        latch.await(10, TimeUnit.SECONDS);
        return String.join(",", result);
    }

    private static String repeat(char value, int count) {
        return new String(new char[count]).replace('\0', value);
    }

    /** Collects the callbacks in order; the stream ends with exactly one done or error. */
    private static final class Recorder implements ApiClient.StreamCallback {
        private final List<String> events = new ArrayList<>();
        private final CountDownLatch ended = new CountDownLatch(1);

        @Override
        public synchronized void onStatus(String status) { events.add("status:" + status); }
        @Override
        public synchronized void onContent(String content) { events.add("content:" + content); }
        @Override
        public synchronized void onDone() { events.add("done"); ended.countDown(); }
        @Override
        public synchronized void onError(String error) { events.add("error:" + error); ended.countDown(); }

        String await() throws InterruptedException {
            ended.await(10, TimeUnit.SECONDS);
            // A second terminal callback would arrive right after the first.
            Thread.sleep(50);
            synchronized (this) {
                return events.toString();
            }
        }
    }
}
