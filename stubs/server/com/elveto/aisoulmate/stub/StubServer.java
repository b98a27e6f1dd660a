// Stand-in for the app's backend, which cannot be had: an in-process HTTP and websocket server on
// 127.0.0.1 (okhttp's MockWebServer with a Dispatcher) serving every call the app makes, with real
// in-memory state (Store), composed replies (Chat), the AI call socket (AiCall) and generated media
// (Media). Its seed data is seed.json beside it. Started by tests and by the start runner.
package com.elveto.aisoulmate.stub;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONObject;

public final class StubServer {
    private static final Pattern VOICE = Pattern.compile("^/media/voice/.*_(\\d+)s\\.wav$");
    private static StubServer instance;

    private final MockWebServer server = new MockWebServer();
    private final Store store;
    private final ScheduledExecutorService timer;

    private StubServer() {
        try (InputStream in = StubServer.class.getResourceAsStream("seed.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            store = new Store(new JSONObject(out.toString(StandardCharsets.UTF_8)));
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    return handle(request);
                }
            });
            server.start(InetAddress.getByName("127.0.0.1"), 0);
        } catch (Exception e) {
            throw new IllegalStateException("stub server did not start", e);
        }
        System.setProperty("api.base.url", baseUrl());
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "stub-server-proactive");
            t.setDaemon(true);
            return t;
        });
        timer.scheduleWithFixedDelay(() -> {
            synchronized (store) {
                try {
                    store.proactiveTick();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1, 1, TimeUnit.SECONDS);
        System.out.println("[StubServer] listening at " + baseUrl());
    }

    /** The one server of this class loader, started on first use; sets the "api.base.url" property. */
    public static synchronized StubServer get() {
        if (instance == null) instance = new StubServer();
        return instance;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getPort();
    }

    // ---------- test hooks ----------

    /** The last SMS code sent to the phone, or null. */
    public String lastCode(String phone) {
        return locked(() -> store.lastCodes.get(phone));
    }

    /** Registers a user the way /api/auth/register does (no code) and returns its token. */
    public String createUser(String phone, String password) {
        return locked(() -> store.createUser(phone, password, "").getString("token"));
    }

    public void setVip(String phone, boolean vip) {
        locked(() -> {
            store.setVip(known(phone), vip);
            return null;
        });
    }

    public void setPoints(String phone, int points) {
        locked(() -> known(phone).put("points", points));
    }

    public int points(String phone) {
        return locked(() -> known(phone).getInt("points"));
    }

    /** The user as GET /api/me shows it. */
    public JSONObject user(String phone) {
        return locked(() -> store.view(known(phone)));
    }

    public void setProactiveIdleSeconds(int seconds) {
        locked(() -> store.proactiveIdleSeconds = seconds);
    }

    /** Sets a top-level key of GET /api/config (null removes it); returns the value it had. */
    public Object setConfig(String key, Object value) {
        return locked(() -> {
            JSONObject config = store.seed.getJSONObject("config");
            Object old = config.opt(key);
            if (value == null) config.remove(key);
            else config.put(key, value);
            return old;
        });
    }

    /** What the payment service's notice does: the order is paid and its points or VIP days credited. */
    public void markOrderPaid(String orderId) {
        locked(() -> {
            store.markOrderPaid(orderId);
            return null;
        });
    }

    public void shutdown() {
        synchronized (StubServer.class) {
            if (instance == this) instance = null;
        }
        timer.shutdownNow();
        try {
            server.shutdown();
        } catch (Exception ignored) {
        }
    }

    private interface Work<T> {
        T run() throws Exception;
    }

    private <T> T locked(Work<T> work) {
        synchronized (store) {
            try {
                return work.run();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private JSONObject known(String phone) {
        JSONObject u = store.userByPhone(phone);
        if (u == null) throw new IllegalArgumentException("no user " + phone);
        return u;
    }

    // ---------- HTTP ----------

    private MockResponse handle(RecordedRequest request) {
        try {
            while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) {
                // recorded requests are not kept: uploads can be large
            }
        } catch (InterruptedException ignored) {
        }
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        String method = request.getMethod();
        try {
            if (path.equals("/api/ai-call")) {
                String token = url.queryParameter("token");
                if (token == null) token = bearer(request);
                return new MockResponse().withWebSocketUpgrade(new AiCall(store, token, url.queryParameter("sessionId")));
            }
            if (method.equals("GET") && !path.startsWith("/api/")) return file(path);
            String text = request.getBody().readUtf8().trim();
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            Object result;
            synchronized (store) {
                result = route(method + " " + path, url, body, store.userByToken(bearer(request)));
            }
            return json(200, result);
        } catch (Store.Fail f) {
            System.out.println("[StubServer] " + f.status + " " + method + " " + path + ": " + f.getMessage());
            return error(f.status, f.getMessage());
        } catch (org.json.JSONException e) {
            return error(400, "请求格式错误");
        } catch (Exception e) {
            e.printStackTrace();
            return error(500, "服务器错误");
        }
    }

    private static String bearer(RecordedRequest request) {
        String header = request.getHeader("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : null;
    }

    private Object route(String route, HttpUrl url, JSONObject body, JSONObject user) throws Exception {
        switch (route) {
            case "POST /api/auth/send-code": return store.sendCode(body);
            case "POST /api/auth/login": return store.login(body);
            case "POST /api/auth/register": return store.register(body);
            case "POST /api/auth/forgot-password": return store.forgotPassword(body);
            case "GET /api/config": return store.config();
            case "GET /api/plans": return store.seed.getJSONObject("plans");
            case "GET /api/music": return store.seed.getJSONArray("music");
            default: break;
        }
        if (user == null) throw new Store.Fail(401, "未登录");
        switch (route) {
            case "GET /api/me": return store.view(user);
            case "PUT /api/me": return store.updateMe(user, body);
            case "POST /api/me/avatar": return store.uploadAvatar(user, body);
            case "POST /api/me/change-password": return store.changePassword(user, body);
            case "GET /api/sessions": return store.sessions(user);
            case "POST /api/sessions": return store.createSession(user, body);
            case "GET /api/characters/recommended": return store.recommended(url.queryParameter("gender"));
            case "GET /api/mobile/bootstrap": return store.bootstrap(user);
            case "GET /api/discover/system-roles": return store.systemRoles();
            case "GET /api/discover/user-shares": return store.userShares(user);
            case "GET /api/discover/gift-ranking": return store.giftRanking();
            case "GET /api/my/characters": return store.myCharacters(user);
            case "POST /api/my/characters": return store.saveCharacter(user, null, body);
            case "GET /api/sign-in/status": return store.signInStatus(user);
            case "POST /api/sign-in": return store.signIn(user);
            case "GET /api/daily-tasks": return store.dailyTasks(user);
            case "POST /api/daily-tasks/claim": return store.claimTask(user, body);
            case "POST /api/daily-tasks/claim-all": return store.claimAll(user);
            case "GET /api/achievements": return store.achievements(user);
            case "GET /api/app/init": return store.appInit(user);
            case "GET /api/me/gifts": return store.backpack(user);
            case "POST /api/gifts/purchase": return store.purchaseGift(user, body);
            case "POST /api/gifts/send": return store.sendGift(user, body);
            case "GET /api/gifts/history": return store.giftHistory(user);
            case "GET /api/community/posts": return store.posts(user);
            case "POST /api/community/posts": return store.createPost(user, body);
            case "GET /api/ranking": return store.ranking(user);
            case "POST /api/pay/create": return store.createOrder(user, body);
            case "GET /api/me/orders": return store.orders(user);
            case "GET /api/invite": return store.invite(user);
            default: break;
        }
        String[] a;
        if ((a = match(route, "GET /api/sessions/*/messages")) != null) return store.messages(user, a[0]);
        if ((a = match(route, "POST /api/sessions/*/messages")) != null) return store.postMessage(user, a[0], body);
        if ((a = match(route, "DELETE /api/sessions/*")) != null) return store.deleteSession(user, a[0]);
        if ((a = match(route, "POST /api/discover/user-shares/*/like")) != null) return store.likeShare(user, a[0]);
        if ((a = match(route, "POST /api/discover/user-shares/*/comment")) != null) return store.commentShare(user, a[0], body);
        if ((a = match(route, "GET /api/discover/user-shares/*/comments")) != null) return store.shareComments(a[0]);
        if ((a = match(route, "GET /api/me/settings/*")) != null) return store.getSettings(user, a[0]);
        if ((a = match(route, "POST /api/me/settings/*")) != null) return store.saveSettings(user, a[0], body);
        if ((a = match(route, "DELETE /api/me/settings/*")) != null) return store.resetSettings(user, a[0]);
        if ((a = match(route, "PUT /api/my/characters/*")) != null) return store.saveCharacter(user, a[0], body);
        if ((a = match(route, "DELETE /api/my/characters/*")) != null) return store.deleteCharacter(user, a[0]);
        if ((a = match(route, "POST /api/community/posts/*/like")) != null) return store.likePost(user, a[0]);
        if ((a = match(route, "POST /api/community/posts/*/comments")) != null) return store.commentPost(user, a[0], body);
        if ((a = match(route, "GET /api/users/*/profile")) != null) return store.profile(a[0]);
        throw new Store.Fail(404, "接口不存在");
    }

    /** The "*" parts of the pattern as found in the route, or null when it does not match. */
    private static String[] match(String route, String pattern) {
        String[] have = route.split("/");
        String[] want = pattern.split("/");
        if (have.length != want.length) return null;
        List<String> found = new ArrayList<>();
        for (int i = 0; i < want.length; i++) {
            if (want[i].equals("*")) found.add(have[i]);
            else if (!want[i].equals(have[i])) return null;
        }
        return found.toArray(new String[0]);
    }

    private MockResponse file(String path) {
        byte[] data;
        synchronized (store) {
            data = store.files.get(path);
            if (data == null && path.equals(store.seed.optJSONObject("config").optString("downloadUrl"))) data = store.apk;
        }
        Matcher voice = VOICE.matcher(path);
        if (data == null && voice.matches()) data = Media.wav(Integer.parseInt(voice.group(1)), 320 + Math.abs(path.hashCode() % 160));
        if (data == null && path.startsWith("/music/") && path.endsWith(".wav")) data = Media.wav(6, 220 + Math.abs(path.hashCode() % 220));
        if (data == null && path.startsWith("/uploads/music/") && path.endsWith(".mp3")) data = Media.mp3(3);
        if (data == null && path.startsWith("/media/")) data = Media.png(path);
        if (data == null) return error(404, "文件不存在");
        return new MockResponse().setHeader("Content-Type", Media.mimeOf(path)).setBody(new Buffer().write(data));
    }

    private static MockResponse json(int status, Object body) {
        return new MockResponse().setResponseCode(status)
                .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString());
    }

    private static MockResponse error(int status, String message) {
        try {
            return json(status, new JSONObject().put("error", message));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
