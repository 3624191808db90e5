/*
 * Sends login, token-check and streamed chat requests to a chat server with OkHttp and reports
 * each result through a callback. login and checkLogin build a JSON body with jsonRequest and hand
 * it to enqueueJson, which reads one size-capped JSON reply. streamChat posts on a client with
 * longer timeouts and feeds the reply line by line to parseEventStream. Each enqueued call stays
 * in activeCalls until its callback finishes, so cancel can abort whatever is in flight. For a
 * stream, a shared AtomicBoolean lets only the first done or error outcome reach the caller.
 */
package com.fenvotra.baizechat;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiClient {
    /**
     * Checks that fail before any request is sent call back at once on the caller's thread.
     * Network results arrive later on an OkHttp worker thread.
     */
    public interface ResultCallback<T> {
        void onSuccess(T value);
        void onError(String error);
    }

    /**
     * onStatus and onContent may fire many times per stream. At most one of onDone or onError
     * fires, because each of those calls is guarded by the stream's terminal flag or ends the
     * method right away.
     */
    public interface StreamCallback {
        void onStatus(String status);
        void onContent(String content);
        void onDone();
        void onError(String error);
    }

    private interface JsonCallback {
        void onSuccess(JSONObject data);
        void onError(String error);
    }

    public static final String BASE_URL = "https://chat-api.example";
    /** A run or a test points the app at another server, such as the stand-in, with this property. */
    static final String SERVER_PROPERTY = "baizechat.server";
    public static final String TOKEN_HEADER = "X-PWA-Token";

    /**
     * Compared in jsonRequest against the UTF-8 byte length of the body, not its character count.
     */
    private static final int MAX_REQUEST_BYTES = 1024 * 1024;
    /**
     * Applied twice in enqueueJson: once to the declared Content-Length and once to the bytes
     * actually buffered.
     */
    private static final int MAX_JSON_RESPONSE_BYTES = 64 * 1024;
    private static final int MAX_SSE_LINE_CHARS = 128 * 1024;
    /**
     * Counted in parseEventStream as line bytes plus one per line break, across the whole
     * response.
     */
    private static final long MAX_SSE_RESPONSE_BYTES = 4L * 1024L * 1024L;
    private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

    private final OkHttpClient client;
    private final OkHttpClient streamClient;
    /**
     * Iterating a synchronized set needs its lock, so cancel takes a snapshot inside synchronized
     * (activeCalls).
     */
    private final Set<Call> activeCalls = Collections.synchronizedSet(new HashSet<>());

    public ApiClient() {
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .callTimeout(10, TimeUnit.MINUTES)
                .retryOnConnectionFailure(true)
                .build();
        // newBuilder keeps the first client's pool and settings. The 330-second read timeout
        // allows long gaps between streamed events, and the whole stream may last up to 15
        // minutes.
        streamClient = client.newBuilder()
                .readTimeout(330, TimeUnit.SECONDS)
                .callTimeout(15, TimeUnit.MINUTES)
                .build();
    }

    public void login(String password, ResultCallback<String> callback) {
        JSONObject data = new JSONObject();
        try {
            // A null password is sent as an empty string, so the server, not this client, rejects
            // it.
            data.put("password", password == null ? "" : password);
            data.put("remember", true);
        } catch (JSONException error) {
            callback.onError("无法创建登录请求");
            return;
        }
        final Request request;
        try {
            request = jsonRequest("/api/login", data, null);
        } catch (IOException error) {
            callback.onError("登录信息过长");
            return;
        }
        enqueueJson(request, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject body) {
                // Success needs a non-blank token after trimming; a reply without one counts as a
                // failed login.
                String token = body.optString("token", "").trim();
                if (!token.isEmpty()) {
                    callback.onSuccess(token);
                } else {
                    callback.onError("密码错误或登录失败");
                }
            }

            @Override
            public void onError(String error) {
                // At login, a 401 or 403 (whose httpErrorMessage text mentions login state) means
                // the password was refused, so the generic wrong-password message replaces it. A
                // null error is passed on unchanged.
                callback.onError(error == null || !error.contains("登录状态") ? error : "密码错误或登录失败");
            }
        });
    }

    public void checkLogin(String token, ResultCallback<Boolean> callback) {
        // A missing, blank or oversized token reports false without any network call.
        if (!isValidToken(token)) { callback.onSuccess(false); return; }
        JSONObject data = new JSONObject();
        try { data.put("token", token); } catch (JSONException error) { callback.onError("无法创建登录校验请求"); return; }
        final Request request;
        try {
            request = jsonRequest("/api/re-auth", data, null);
        } catch (IOException error) {
            callback.onError("登录信息无效");
            return;
        }
        enqueueJson(request, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject body) { callback.onSuccess(body.optBoolean("success", false)); }
            @Override
            public void onError(String error) { callback.onError(error); }
        });
    }

    public void streamChat(
            String token,
            String prompt,
            String model,
            JSONArray history,
            boolean search,
            String literatureMode,
            StreamCallback callback) {
        // The checks run in order: token, then prompt length, then JSON build, then encoded size.
        // Each one reports a single error and stops before a call is made.
        if (!isValidToken(token)) {
            callback.onError("登录状态无效，请重新登录");
            return;
        }
        if (!ChatMessage.isPromptWithinLimit(prompt)) {
            callback.onError("聊天内容过长，请缩短后重试");
            return;
        }
        JSONObject data = new JSONObject();
        try {
            data.put("prompt", ChatMessage.boundedPrompt(prompt));
            data.put("model", model == null ? "" : model.trim());
            data.put("history", history == null ? new JSONArray() : history);
            data.put("search", search);
            // Any value other than the two known modes, including null, is sent as concise.
            data.put("literature_mode", normalizeLiteratureMode(literatureMode));
        } catch (JSONException error) {
            callback.onError("无法创建聊天请求");
            return;
        }
        final Request request;
        try {
            request = jsonRequest("/api/chat/stream", data, token);
        } catch (IOException error) {
            callback.onError("聊天内容过长，请缩短后重试");
            return;
        }
        Call call = streamClient.newCall(request);
        // Registered before enqueue so that a cancel arriving before the callback still finds the
        // call.
        activeCalls.add(call);
        final AtomicBoolean terminal = new AtomicBoolean(false);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call finishedCall, IOException error) {
                activeCalls.remove(finishedCall);
                // A call aborted by cancel reports nothing, so the caller sees no error for a stop
                // it asked for.
                if (terminal.compareAndSet(false, true) && !finishedCall.isCanceled()) {
                    callback.onError(streamFailureMessage(error));
                }
            }

            @Override
            public void onResponse(Call finishedCall, Response response) {
                // try-with-resources closes the response on every path, including early returns
                // and exceptions.
                try (Response safeResponse = response) {
                    if (!safeResponse.isSuccessful()) {
                        if (terminal.compareAndSet(false, true)) {
                            callback.onError(httpErrorMessage(safeResponse.code()));
                        }
                        return;
                    }
                    ResponseBody body = safeResponse.body();
                    if (body == null) {
                        if (terminal.compareAndSet(false, true)) callback.onError("服务器未返回聊天内容");
                        return;
                    }
                    // parseEventStream returns once the flag is set or the body ends. If it ends
                    // without a done or error event, the flag is still false, so the next line
                    // reports an unexpected end.
                    parseEventStream(body.source(), callback, terminal);
                    if (terminal.compareAndSet(false, true)) callback.onError("聊天流意外结束，请重试");
                } catch (IOException | RuntimeException error) {
                    // Size-limit breaches and malformed event JSON come here as IOException and
                    // get the generic stream-failure text.
                    if (terminal.compareAndSet(false, true) && !finishedCall.isCanceled()) {
                        callback.onError(streamFailureMessage(error));
                    }
                } finally {
                    activeCalls.remove(finishedCall);
                }
            }
        });
    }

    public void cancel() {
        Call[] calls;
        synchronized (activeCalls) {
            calls = activeCalls.toArray(new Call[0]);
            activeCalls.clear();
        }
        // The calls are cancelled outside the lock; their callbacks then remove them from a set
        // that is already empty.
        for (Call call : calls) call.cancel();
    }

    private Request jsonRequest(String path, JSONObject body, String token) throws IOException {
        String payload = body.toString();
        // Chinese text is about three UTF-8 bytes per character, so a prompt far under one million
        // characters can still exceed this cap.
        if (payload.getBytes(StandardCharsets.UTF_8).length > MAX_REQUEST_BYTES) {
            throw new IOException("JSON request is too large");
        }
        Request.Builder builder = new Request.Builder()
                .url(serverUrl() + path)
                .post(RequestBody.create(JSON_MEDIA_TYPE, payload))
                .header("Accept", "application/json, text/event-stream");
        // login passes a null token, so its request carries no token header.
        if (isValidToken(token)) builder.header(TOKEN_HEADER, token);
        return builder.build();
    }

    static String serverUrl() {
        // The property is read on every request, so it must be set before the request is built.
        return System.getProperty(SERVER_PROPERTY, BASE_URL);
    }

    private void enqueueJson(Request request, JsonCallback callback) {
        Call call = client.newCall(request);
        activeCalls.add(call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call finishedCall, IOException error) {
                activeCalls.remove(finishedCall);
                if (!finishedCall.isCanceled()) callback.onError("网络连接失败，请稍后重试");
            }

            @Override
            public void onResponse(Call finishedCall, Response response) {
                try (Response safeResponse = response) {
                    if (!safeResponse.isSuccessful()) {
                        callback.onError(httpErrorMessage(safeResponse.code()));
                        return;
                    }
                    ResponseBody body = safeResponse.body();
                    if (body == null) { callback.onError("服务器响应为空"); return; }
                    // contentLength is -1 when the length is unknown, which passes this check. The
                    // buffered-size check below catches such bodies.
                    if (body.contentLength() > MAX_JSON_RESPONSE_BYTES) {
                        callback.onError("服务器响应过大");
                        return;
                    }
                    BufferedSource source = body.source();
                    // Asks for one byte past the cap. For example, a 70000-byte body without a
                    // length header buffers 65537 bytes and is rejected. A body of 65536 bytes or
                    // less is fully buffered here, so readUtf8 reads only what is already in
                    // memory.
                    source.request(MAX_JSON_RESPONSE_BYTES + 1L);
                    if (source.buffer().size() > MAX_JSON_RESPONSE_BYTES) {
                        callback.onError("服务器响应过大");
                        return;
                    }
                    callback.onSuccess(new JSONObject(source.readUtf8()));
                } catch (JSONException error) {
                    // A body that is not a JSON object, such as an HTML error page, is reported as
                    // a format error.
                    callback.onError("服务器响应格式错误");
                } catch (IOException | RuntimeException error) {
                    if (!finishedCall.isCanceled()) callback.onError("读取服务器响应失败");
                } finally {
                    activeCalls.remove(finishedCall);
                }
            }
        });
    }

    private void parseEventStream(BufferedSource source, StreamCallback callback, AtomicBoolean terminal)
            throws IOException {
        long consumed = 0L;
        while (!terminal.get()) {
            String line = source.readUtf8Line();
            if (line == null) return;
            // Adds one byte for the line break, so "data: {}" (8 bytes) adds 9. CRLF endings are
            // also counted as one.
            consumed += line.getBytes(StandardCharsets.UTF_8).length + 1L;
            // The line-length check runs after the line has been read into memory.
            if (consumed > MAX_SSE_RESPONSE_BYTES || line.length() > MAX_SSE_LINE_CHARS) {
                throw new IOException("SSE response is too large");
            }
            // Lines that are not data lines, such as event:, id:, comments and blank separators,
            // are skipped.
            if (!line.startsWith("data:")) continue;
            String payload = line.substring("data:".length()).trim();
            if (payload.isEmpty() || "[DONE]".equals(payload)) {
                // A blank data line is ignored. "[DONE]" ends the stream; the loop then exits
                // because the flag is now set.
                if ("[DONE]".equals(payload) && terminal.compareAndSet(false, true)) callback.onDone();
                continue;
            }
            JSONObject event;
            try {
                event = new JSONObject(payload);
            } catch (JSONException error) {
                // Wrapped as IOException so that onResponse reports it as a stream failure.
                throw new IOException("Invalid SSE JSON", error);
            }
            String statusMessage = event.optString("status_message", "");
            // Status and content from an event are delivered before the error and done checks, so
            // content in a final event is not lost.
            if (!statusMessage.isEmpty()) callback.onStatus(statusMessage);
            String content = event.optString("content", "");
            if (!content.isEmpty()) callback.onContent(content);
            Object errorValue = event.opt("error");
            // {"error": false}, null and blank values are ignored. {"error": "quota"} reports
            // "quota", and {"error": true} reports the text "true".
            if (errorValue != null
                    && errorValue != JSONObject.NULL
                    && (!(errorValue instanceof Boolean) || (Boolean) errorValue)
                    && !String.valueOf(errorValue).trim().isEmpty()) {
                if (terminal.compareAndSet(false, true)) {
                    callback.onError(boundedError(String.valueOf(errorValue)));
                }
                return;
            }
            String status = event.optString("status", "");
            if ("error".equalsIgnoreCase(status)) {
                if (terminal.compareAndSet(false, true)) callback.onError("服务器生成回答失败");
                return;
            }
            if (event.optBoolean("done", false) || "done".equalsIgnoreCase(status)) {
                if (terminal.compareAndSet(false, true)) callback.onDone();
                return;
            }
        }
    }

    private static String streamFailureMessage(Throwable error) {
        Throwable cursor = error;
        while (cursor != null) {
            // The whole cause chain is walked, so a timeout wrapped inside another exception still
            // gets the timeout message.
            if (cursor instanceof SocketTimeoutException) return "文献检索或回答等待超时，请保持网络连接后重试";
            cursor = cursor.getCause();
        }
        return "连接中断，请保持网络连接后重试";
    }

    private static String normalizeLiteratureMode(String value) {
        return "enhanced".equals(value) || "concise".equals(value) ? value : "concise";
    }

    private static boolean isValidToken(String token) {
        // The same check both skips requests and decides whether the token header is added.
        return token != null
                && !token.trim().isEmpty()
                && token.getBytes(StandardCharsets.UTF_8).length <= 16384;
    }

    private static String httpErrorMessage(int code) {
        if (code == 401 || code == 403) return "登录状态已失效，请重新登录";
        if (code == 408 || code == 429) return "请求过于频繁，请稍后重试";
        // For example, 404 gets the generic text with the code appended, while 502 gets the
        // server-unavailable text.
        if (code >= 500) return "服务器暂时不可用，请稍后重试";
        return "请求失败（" + code + "）";
    }

    private static String boundedError(String value) {
        String cleaned = value == null ? "" : value.trim();
        if (cleaned.isEmpty()) return "服务器生成回答失败";
        // Caps the server's error text at 240 chars before it is shown to the user.
        return cleaned.length() > 240
                ? cleaned.substring(0, 240)
                : cleaned;
    }
}
