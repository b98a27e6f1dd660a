/*
 * Wraps OkHttp so screens can call the backend with a relative path and get the result back as a
 * string on the main thread. Each of get, post, put and delete builds its request through
 * baseRequest, which prefixes BASE_URL and attaches the current token, then passes it to enqueue,
 * which runs it on OkHttp's threads and posts the outcome to the ApiCallback. absoluteUrl and
 * websocketUrl build full URLs from the same BASE_URL.
 */
package com.elveto.aisoulmate.network;

import android.os.Handler;
import android.os.Looper;

import com.elveto.aisoulmate.App;
import com.elveto.aisoulmate.BuildConfig;
import com.elveto.aisoulmate.util.BundledRoleMedia;
import com.elveto.aisoulmate.util.BundledStickers;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * API client — 使用 OkHttp 封装与后端的 HTTP 通信
 */
public class ApiClient {

    /**
     * Every request path is appended to this base, and websocketUrl derives its host from it. The
     * system property "api.base.url" points it at another server, such as a local stand-in.
     */
    private static final String BASE_URL = System.getProperty("api.base.url", BuildConfig.API_BASE_URL);
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * One shared client for every request: connecting may take up to 30 s, reading 60 s and
     * writing a body 120 s.
     */
    private static final OkHttpClient client;
    /**
     * Bound to the main looper, so every ApiCallback method runs on the UI thread and callers may
     * touch views directly.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    static {
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build();
    }

    private static Request.Builder baseRequest(String url) {
        Request.Builder builder = new Request.Builder().url(BASE_URL + url);
        // The token is read on each request, so a login or logout takes effect on the next call;
        // an empty token sends no Authorization header.
        String token = App.getInstance().getToken();
        if (!token.isEmpty()) {
            builder.addHeader("Authorization", "Bearer " + token);
        }
        return builder;
    }

    /**
     * Bundled sticker and role-media matches win first, full http(s) URLs pass through,
     * protocol-relative URLs get a scheme, and anything else is treated as a path on BASE_URL;
     * null or blank gives "".
     */
    public static String absoluteUrl(String value) {
        if (value == null || value.trim().isEmpty()) return "";
        String trimmed = value.trim();
        String bundledSticker = BundledStickers.resolve(trimmed);
        if (!bundledSticker.isEmpty()) return bundledSticker;
        String bundledRoleMedia = BundledRoleMedia.resolve(trimmed);
        if (!bundledRoleMedia.isEmpty()) return bundledRoleMedia;
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) return trimmed;
        // One fixed host is given plain http, while every other protocol-relative URL gets https.
        if (trimmed.startsWith("//cdn.companion.example/")) return "http:" + trimmed;
        if (trimmed.startsWith("//")) return "https:" + trimmed;
        // For example "uploads/a.png" and "/uploads/a.png" both become BASE_URL +
        // "/uploads/a.png".
        return BASE_URL + (trimmed.startsWith("/") ? trimmed : "/" + trimmed);
    }

    public static String websocketUrl(String path) {
        String base = BASE_URL;
        if (BASE_URL.startsWith("https://")) base = "wss://" + BASE_URL.substring("https://".length());
        else if (BASE_URL.startsWith("http://")) base = "ws://" + BASE_URL.substring("http://".length());
        String endpoint = path == null ? "" : path.trim();
        return base.replaceAll("/+$", "") + (endpoint.startsWith("/") ? endpoint : "/" + endpoint);
    }

    public static String token() {
        return App.getInstance().getToken();
    }

    /** GET 请求 */
    public static void get(String url, ApiCallback callback) {
        Request request = baseRequest(url).get().build();
        enqueue(request, callback);
    }

    /** POST 请求 (JSON body) */
    public static void post(String url, JSONObject body, ApiCallback callback) {
        RequestBody requestBody = RequestBody.create(body.toString(), JSON);
        Request request = baseRequest(url).post(requestBody).build();
        enqueue(request, callback);
    }

    /** PUT 请求 (JSON body) */
    public static void put(String url, JSONObject body, ApiCallback callback) {
        RequestBody requestBody = RequestBody.create(body.toString(), JSON);
        Request request = baseRequest(url).put(requestBody).build();
        enqueue(request, callback);
    }

    /** DELETE 请求 */
    public static void delete(String url, ApiCallback callback) {
        Request request = baseRequest(url).delete().build();
        enqueue(request, callback);
    }

    private static void enqueue(Request request, ApiCallback callback) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(() -> callback.onError("网络连接失败: " + e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on OkHttp's thread, because it can be read only once and
                // reading does network I/O; the lambda then captures the finished string.
                final String body = response.body() != null ? response.body().string() : "";
                mainHandler.post(() -> {
                    if (response.isSuccessful()) {
                        callback.onSuccess(body);
                    } else {
                        // An error body that is JSON yields its "error" field or a generic
                        // message; a body that is not JSON, including an empty one, yields the
                        // HTTP status code instead.
                        try {
                            JSONObject err = new JSONObject(body);
                            callback.onError(err.optString("error", "请求失败"));
                        } catch (Exception e) {
                            callback.onError("请求失败 (" + response.code() + ")");
                        }
                    }
                });
            }
        });
    }

    public interface ApiCallback {
        void onSuccess(String responseBody);
        void onError(String error);
    }
}
